package com.atlassian.upm.pageobjects;

import java.util.Locale;

import com.google.common.base.Predicate;

/**
 * Conditions on the texts that the plugin manager shows.
 */
public final class Predicates
{
    private Predicates()
    {
    }

    public static Predicate<String> containsStringCaseInsensitive(String part)
    {
        // Lowercased once, with Locale.ROOT, when the predicate is built.
        String lowerPart = part.toLowerCase(Locale.ROOT);
        // A null text is false rather than an error; e.g. "foo" matches "xFOOy".
        return text -> text != null && text.toLowerCase(Locale.ROOT).contains(lowerPart);
    }
}
