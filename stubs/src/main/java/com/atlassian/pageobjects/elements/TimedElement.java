// Stand-in for the maker's page-objects library: a page element's state as timed queries, for Poller.
package com.atlassian.pageobjects.elements;

import com.atlassian.pageobjects.elements.query.AbstractTimedCondition;
import com.atlassian.pageobjects.elements.query.AbstractTimedQuery;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.atlassian.pageobjects.elements.timeout.Timeouts;

import java.util.function.Function;
import java.util.function.Supplier;

public class TimedElement
{
    private final PageElement element;
    private final Timeouts timeouts;

    TimedElement(PageElement element, Timeouts timeouts)
    {
        this.element = element;
        this.timeouts = timeouts;
    }

    public TimedCondition isPresent()
    {
        return condition("isPresent", element::isPresent);
    }

    public TimedCondition isVisible()
    {
        return condition("isVisible", element::isVisible);
    }

    public TimedCondition isEnabled()
    {
        return condition("isEnabled", () -> element.isPresent() && element.isEnabled());
    }

    public TimedCondition hasClass(String className)
    {
        return condition("hasClass " + className, () -> element.isPresent() && element.hasClass(className));
    }

    /**
     * Null while the element is absent.
     */
    public TimedQuery<String> getText()
    {
        return ifPresent("getText", PageElement::getText);
    }

    public TimedQuery<String> getValue()
    {
        return ifPresent("getValue", PageElement::getValue);
    }

    public TimedQuery<String> getAttribute(String name)
    {
        return ifPresent("getAttribute " + name, e -> e.getAttribute(name));
    }

    private TimedCondition condition(String what, Supplier<Boolean> value)
    {
        return new AbstractTimedCondition(timeouts.getDefaultTimeout(), timeouts.getInterval())
        {
            @Override
            protected Boolean currentValue()
            {
                return value.get();
            }

            @Override
            public String toString()
            {
                return element + " " + what;
            }
        };
    }

    private TimedQuery<String> ifPresent(String what, Function<PageElement, String> read)
    {
        return new AbstractTimedQuery<String>(timeouts.getDefaultTimeout(), timeouts.getInterval())
        {
            @Override
            protected String currentValue()
            {
                return element.isPresent() ? read.apply(element) : null;
            }

            @Override
            public String toString()
            {
                return element + " " + what;
            }
        };
    }
}
