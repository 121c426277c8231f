package com.atlassian.upm.test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plugin version strings, such as "5.1.3-SNAPSHOT".
 */
public final class PluginVersion
{
    /**
     * The numbers at the start of a version and the last of them.
     */
    private static final Pattern NUMBERS = Pattern.compile("^((?:\\d+\\.)*)(\\d+)");

    private PluginVersion()
    {
    }

    /**
     * The version just above the given one: the last of its leading numbers plus one, the rest
     * unchanged ("5.1.3-SNAPSHOT" gives "5.1.4-SNAPSHOT").
     */
    public static String bumpVersion(String version)
    {
        Matcher numbers = NUMBERS.matcher(version);
        if (!numbers.find())
        {
            throw new IllegalArgumentException("not a version: " + version);
        }
        // Parsed as a number, so "1.09" becomes "1.10" and "1.007" becomes "1.8". A last number
        // too large for a long throws.
        long last = Long.parseLong(numbers.group(2)) + 1;
        return numbers.group(1) + last + version.substring(numbers.end());
    }
}
