// Stand-in for the maker's page-objects library: timed conditions made from suppliers.
package com.atlassian.pageobjects.elements.query;

import com.atlassian.pageobjects.elements.timeout.Timeouts;

import java.util.function.Supplier;

public final class Conditions
{
    private Conditions()
    {
    }

    public static TimedCondition forSupplier(Timeouts timeouts, Supplier<Boolean> supplier)
    {
        return new AbstractTimedCondition(timeouts.getDefaultTimeout(), timeouts.getInterval())
        {
            @Override
            protected Boolean currentValue()
            {
                return supplier.get();
            }
        };
    }
}
