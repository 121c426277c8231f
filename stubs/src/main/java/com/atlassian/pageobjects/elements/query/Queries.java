// Stand-in for the maker's page-objects library: timed queries made from suppliers.
package com.atlassian.pageobjects.elements.query;

import com.atlassian.pageobjects.elements.timeout.Timeouts;

import java.util.function.Supplier;

public final class Queries
{
    private Queries()
    {
    }

    public static <T> TimedQuery<T> forSupplier(Timeouts timeouts, Supplier<T> supplier)
    {
        return new AbstractTimedQuery<T>(timeouts.getDefaultTimeout(), timeouts.getInterval())
        {
            @Override
            protected T currentValue()
            {
                return supplier.get();
            }
        };
    }
}
