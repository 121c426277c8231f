package com.atlassian.upm.mail;

import com.atlassian.sal.usercompatibility.UserKey;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

/**
 * An email that the plugin manager sends through the product's mail service.
 */
public class UpmEmail
{
    /**
     * The formats a user can choose to receive mail in.
     */
    public enum Format
    {
        TEXT,
        HTML
    }

    private final Set<UserKey> recipients;
    private final String subject;
    private final String body;

    public UpmEmail(Set<UserKey> recipients, String subject, String body)
    {
        // The copy keeps later changes to the caller's set out of the email. ImmutableSet.copyOf
        // throws on a null set or a null element.
        this.recipients = ImmutableSet.copyOf(recipients);
        this.subject = subject;
        this.body = body;
    }

    @Override
    public String toString()
    {
        // The subject and body are split by a newline, so a multi-line body stays below the header
        // line.
        return "to " + recipients + ": " + subject + "\n" + body;
    }
}
