// Stand-in for the maker's test toolkit: general-purpose Hamcrest matchers.
package com.atlassian.utt.matchers;

import java.util.Arrays;

import org.hamcrest.CoreMatchers;
import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

public final class GeneralMatchers
{
    private GeneralMatchers()
    {
    }

    /**
     * Every item of the iterable matches (an empty one does too).
     */
    public static <T> Matcher<Iterable<T>> everyItemIs(final Matcher<? super T> itemMatcher)
    {
        return new TypeSafeDiagnosingMatcher<Iterable<T>>(Iterable.class)
        {
            @Override
            protected boolean matchesSafely(Iterable<T> items, Description mismatch)
            {
                for (T item : items)
                {
                    if (!itemMatcher.matches(item))
                    {
                        mismatch.appendText("an item ");
                        itemMatcher.describeMismatch(item, mismatch);
                        return false;
                    }
                }
                return true;
            }

            @Override
            public void describeTo(Description description)
            {
                description.appendText("every item is ").appendDescriptionOf(itemMatcher);
            }
        };
    }

    /**
     * Matches what the condition does not match, and otherwise what the matcher matches.
     */
    public static <T> Matcher<T> testOnlyIf(final Matcher<? super T> condition, final Matcher<? super T> matcher)
    {
        return new TypeSafeDiagnosingMatcher<T>(Object.class)
        {
            @Override
            protected boolean matchesSafely(T item, Description mismatch)
            {
                if (!condition.matches(item) || matcher.matches(item))
                {
                    return true;
                }
                matcher.describeMismatch(item, mismatch);
                return false;
            }

            @Override
            public void describeTo(Description description)
            {
                description.appendDescriptionOf(matcher).appendText(" if ").appendDescriptionOf(condition);
            }
        };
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
