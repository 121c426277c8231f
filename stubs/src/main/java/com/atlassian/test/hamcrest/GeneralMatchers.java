// Stand-in for the maker's Hamcrest helpers: matchers made of other matchers.
package com.atlassian.test.hamcrest;

import java.util.Arrays;

import org.hamcrest.CoreMatchers;
import org.hamcrest.Matcher;

public final class GeneralMatchers
{
    private GeneralMatchers()
    {
    }

    /**
     * Matches what all the matchers match, whatever their number.
     */
    @SafeVarargs
    public static <T> Matcher<T> testAllOf(Matcher<? super T>... matchers)
    {
        return CoreMatchers.<T>allOf(Arrays.asList(matchers));
    }
}
