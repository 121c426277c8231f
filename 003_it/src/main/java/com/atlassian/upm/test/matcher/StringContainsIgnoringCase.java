/*
 * Hamcrest substring matcher that lower-cases both sides before testing containment.
 */
package com.atlassian.upm.test.matcher;

import java.util.Locale;

import org.hamcrest.Factory;
import org.hamcrest.Matcher;
import org.hamcrest.core.SubstringMatcher;

/**
 * Matches a string that contains the substring, whatever the case of either.
 */
public class StringContainsIgnoringCase extends SubstringMatcher
{
    public StringContainsIgnoringCase(String substring)
    {
        super(substring);
    }

    @Override
    protected boolean evalSubstringOf(String s)
    {
        // Locale.ROOT keeps the lower-casing independent of the default locale; under a Turkish
        // locale, for example, "I" would become a dotless i and a match would be missed.
        return s.toLowerCase(Locale.ROOT).contains(substring.toLowerCase(Locale.ROOT));
    }

    @Override
    protected String relationship()
    {
        return "containing (ignoring case)";
    }

    @Factory
    public static Matcher<String> containsStringIgnoringCase(String substring)
    {
        return new StringContainsIgnoringCase(substring);
    }
}
