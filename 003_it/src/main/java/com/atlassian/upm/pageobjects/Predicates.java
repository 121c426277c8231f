package com.atlassian.upm.pageobjects;

import com.google.common.base.Predicate;

import java.util.Locale;

/**
 * Predicates on the texts that the pages show.
 */
public final class Predicates
{
    private Predicates()
    {
    }

    public static Predicate<String> containsStringCaseInsensitive(String substring)
    {
        String lower = substring.toLowerCase(Locale.ROOT);
        return text -> text != null && text.toLowerCase(Locale.ROOT).contains(lower);
    }
}
