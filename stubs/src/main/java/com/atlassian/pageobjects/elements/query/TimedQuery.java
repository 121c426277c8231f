// Stand-in for the maker's page-objects library: a value that changes over time, which Poller waits on.
package com.atlassian.pageobjects.elements.query;

/**
 * The library's TimedQuery also has by and byDefaultTimeout, which this stub lacks.
 */
public interface TimedQuery<T>
{
    /**
     * The value now.
     */
    T now();

    /**
     * How long, in milliseconds, Poller waits on this query.
     */
    long defaultTimeout();

    /**
     * How long, in milliseconds, Poller sleeps between two reads.
     */
    long interval();
}
