// Stand-in for the maker's page-objects library: a timed query whose subclass reads the current value.
package com.atlassian.pageobjects.elements.query;

public abstract class AbstractTimedQuery<T> implements TimedQuery<T>
{
    private final long defaultTimeout;
    private final long interval;

    protected AbstractTimedQuery(long defaultTimeout, long interval)
    {
        this.defaultTimeout = defaultTimeout;
        this.interval = interval;
    }

    protected abstract T currentValue();

    @Override
    public T now()
    {
        return currentValue();
    }

    @Override
    public long defaultTimeout()
    {
        return defaultTimeout;
    }

    @Override
    public long interval()
    {
        return interval;
    }
}
