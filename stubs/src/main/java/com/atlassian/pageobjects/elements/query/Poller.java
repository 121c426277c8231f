// Stand-in for the maker's page-objects library: waits until a timed query's value matches, reading it
// every interval, and fails with an AssertionError when the query's timeout runs out first.
package com.atlassian.pageobjects.elements.query;

import org.hamcrest.Matcher;
import org.hamcrest.StringDescription;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.is;

public final class Poller
{
    private Poller()
    {
    }

    public static void waitUntilTrue(TimedQuery<Boolean> condition)
    {
        waitUntil(condition, is(true));
    }

    public static void waitUntilFalse(TimedQuery<Boolean> condition)
    {
        waitUntil(condition, is(false));
    }

    public static <T> T waitUntilEquals(T expected, TimedQuery<T> query)
    {
        return waitUntil(query, equalTo(expected));
    }

    /**
     * Returns the first value that matches.
     */
    public static <T> T waitUntil(TimedQuery<T> query, Matcher<? super T> matcher)
    {
        long deadline = System.currentTimeMillis() + query.defaultTimeout();
        while (true)
        {
            T value = query.now();
            if (matcher.matches(value))
            {
                return value;
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0)
            {
                StringDescription expected = new StringDescription();
                matcher.describeTo(expected);
                throw new AssertionError("Waited " + query.defaultTimeout() + " ms on " + query + " for " + expected
                        + ", last value: " + value);
            }
            try
            {
                Thread.sleep(Math.min(query.interval(), left));
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new AssertionError("Interrupted while waiting on " + query, e);
            }
        }
    }
}
