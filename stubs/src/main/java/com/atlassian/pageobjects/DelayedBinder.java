// Stand-in for the maker's page-objects library: a page object that is built only when asked for.
package com.atlassian.pageobjects;

import java.util.function.Supplier;

public class DelayedBinder<P>
{
    private final Supplier<P> builder;
    private P page;

    DelayedBinder(Supplier<P> builder)
    {
        this.builder = builder;
    }

    /**
     * Builds and injects the page object once, without running its lifecycle methods: the callers
     * read what the page object knows (its URL), not what the browser shows.
     */
    public synchronized P get()
    {
        if (page == null)
        {
            page = builder.get();
        }
        return page;
    }
}
