// Stand-in for the maker's page-objects library: a timed condition whose subclass reads the current truth value.
package com.atlassian.pageobjects.elements.query;

public abstract class AbstractTimedCondition extends AbstractTimedQuery<Boolean> implements TimedCondition
{
    protected AbstractTimedCondition(long defaultTimeout, long interval)
    {
        super(defaultTimeout, interval);
    }
}
