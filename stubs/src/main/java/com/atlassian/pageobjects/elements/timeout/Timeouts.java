// Stand-in for the maker's page-objects library: how long timed queries wait and how often they poll.
// Defaults come from the system properties pageobjects.timeout (ms, default 10000) and
// pageobjects.interval (ms, default 100).
package com.atlassian.pageobjects.elements.timeout;

public class Timeouts
{
    private final long defaultTimeout;
    private final long interval;

    public Timeouts()
    {
        this(Long.getLong("pageobjects.timeout", 10000), Long.getLong("pageobjects.interval", 100));
    }

    public Timeouts(long defaultTimeout, long interval)
    {
        this.defaultTimeout = defaultTimeout;
        this.interval = interval;
    }

    public long getDefaultTimeout()
    {
        return defaultTimeout;
    }

    public long getInterval()
    {
        return interval;
    }
}
