package com.atlassian.upm.mail;

import com.atlassian.sal.usercompatibility.UserKey;

import java.util.Set;

/**
 * The host product's administrators, whom the plugin manager mails.
 */
public interface ProductUserLists
{
    /**
     * The reference app returns both sets empty, as RefAppMailTest checks.
     */
    Set<UserKey> getSystemAdmins();

    Set<UserKey> getAdminsAndSystemAdmins();
}
