/*
 * Reports itself as never configured, which also makes it disabled, and drops every email passed
 * to sendMail. It gives text as each user's format and a fixed instance name.
 */
package com.atlassian.upm.mail;

import com.atlassian.sal.usercompatibility.UserKey;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.mail.UpmEmail.Format;

import static com.atlassian.upm.api.util.Option.some;
import static com.atlassian.upm.mail.UpmEmail.Format.TEXT;

public class RefAppMailService implements ProductMailService
{
    public boolean isConfigured()
    {
        return false;
    }

    public boolean isDisabled()
    {
        // Derived from isConfigured, so this always returns true.
        return !isConfigured();
    }

    public void sendMail(UpmEmail email)
    {

    }

    public Format getUserEmailFormatPreference(UserKey user)
    {
        return TEXT;
    }

    public Option<String> getInstanceName()
    {
        return some("RefImpl App");
    }
}
