package com.atlassian.upm.notification;

import java.util.Locale;

/**
 * The kinds of notification the plugin manager shows a user.
 */
public enum NotificationType
{
    AUTO_UPDATED_PLUGIN;

    public String getKey()
    {
        // AUTO_UPDATED_PLUGIN gives "auto-updated-plugin". Locale.ROOT keeps the lowercasing the
        // same under every default locale.
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
