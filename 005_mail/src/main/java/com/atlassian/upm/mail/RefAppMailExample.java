package com.atlassian.upm.mail;

import com.atlassian.sal.usercompatibility.UserKey;

import com.google.common.collect.ImmutableSet;

/**
 * Plays the plugin manager's part with the reference app's mail service and admin lists: asks
 * them what they report through their interfaces and hands them one email.
 */
public final class RefAppMailExample
{
    private RefAppMailExample()
    {
    }

    public static void main(String[] args)
    {
        ProductMailService mailService = new RefAppMailService();
        ProductUserLists userLists = new RefAppUserLists();
        UserKey admin = new UserKey("admin");

        System.out.println("configured:    " + mailService.isConfigured());
        System.out.println("disabled:      " + mailService.isDisabled());
        System.out.println("format for " + admin + ": " + mailService.getUserEmailFormatPreference(admin));
        System.out.println("instance name: " + mailService.getInstanceName());
        System.out.println("system admins: " + userLists.getSystemAdmins());
        System.out.println("all admins:    " + userLists.getAdminsAndSystemAdmins());

        // UpmEmail copies the recipient set, so later changes to a set passed in would not reach
        // the email.
        UpmEmail email = new UpmEmail(ImmutableSet.of(admin), "Plugin updates available", "Two plugins can be updated.");
        // The reference service reports itself unconfigured and disabled, yet the mail is still
        // handed to it.
        mailService.sendMail(email);
        // Printed through UpmEmail.toString: the recipients and subject on one line, then the
        // body.
        System.out.println("sent:          " + email);
    }
}
