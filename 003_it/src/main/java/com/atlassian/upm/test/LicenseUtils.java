package com.atlassian.upm.test;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/**
 * Compares licence texts as the product stores them: the same text, whatever line breaks and
 * other white space it was given with.
 */
public abstract class LicenseUtils
{
    public static boolean equalsLicense(String license, String other)
    {
        // Null equals only null. Otherwise the texts match once all white space is removed, so
        // "AB\nCD" equals "AB CD".
        return license == null ? other == null : other != null && strip(license).equals(strip(other));
    }

    public static Matcher<String> equalsLicense(final String license)
    {
        return new TypeSafeMatcher<String>()
        {
            @Override
            protected boolean matchesSafely(String item)
            {
                return equalsLicense(license, item);
            }

            @Override
            public void describeTo(Description description)
            {
                description.appendText("the licence ").appendValue(license);
            }
        };
    }

    private static String strip(String license)
    {
        // \s covers spaces, tabs and line breaks, inside the text as well as at its ends.
        return license.replaceAll("\\s", "");
    }
}
