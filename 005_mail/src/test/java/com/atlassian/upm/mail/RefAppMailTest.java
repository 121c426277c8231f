/*
 * Checks what the reference app's mail service and user lists report. The service is unconfigured
 * and disabled, prefers text for admin, names its instance "RefImpl App" and accepts a send
 * without throwing; both admin lists are empty.
 */
package com.atlassian.upm.mail;

import com.atlassian.sal.usercompatibility.UserKey;
import com.atlassian.upm.api.util.Option;

import com.google.common.collect.ImmutableSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RefAppMailTest
{
    @Test
    public void mailServiceAnswersTheHostAsAnUnconfiguredTextOnlyService()
    {
        ProductMailService mailService = new RefAppMailService();
        UserKey admin = new UserKey("admin");

        assertFalse(mailService.isConfigured());
        assertTrue(mailService.isDisabled());
        assertEquals(UpmEmail.Format.TEXT, mailService.getUserEmailFormatPreference(admin));
        assertEquals(Option.some("RefImpl App"), mailService.getInstanceName());
        // There is no assertion here: the test passes as long as sendMail returns without
        // throwing.
        mailService.sendMail(new UpmEmail(ImmutableSet.of(admin), "subject", "body"));
    }

    @Test
    public void userListsHaveNoAdmins()
    {
        ProductUserLists userLists = new RefAppUserLists();

        assertTrue(userLists.getSystemAdmins().isEmpty());
        assertTrue(userLists.getAdminsAndSystemAdmins().isEmpty());
    }
}
