package com.atlassian.upm.mail;

import com.atlassian.sal.usercompatibility.UserKey;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.mail.UpmEmail.Format;

/**
 * The host product's mail service, as the plugin manager hands mail to it.
 */
public interface ProductMailService
{
    boolean isConfigured();

    boolean isDisabled();

    void sendMail(UpmEmail email);

    Format getUserEmailFormatPreference(UserKey user);

    /**
     * An Option rather than a nullable String, so callers must handle an absent name.
     */
    Option<String> getInstanceName();
}
