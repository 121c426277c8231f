// Stand-in for the maker's page-objects library: a page element's state as timed queries, for Poller.
package com.atlassian.pageobjects.elements;

import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Queries;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.atlassian.pageobjects.elements.timeout.Timeouts;

import java.util.function.Function;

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
        return Conditions.forSupplier(timeouts, element::isPresent);
    }

    public TimedCondition isVisible()
    {
        return Conditions.forSupplier(timeouts, element::isVisible);
    }

    public TimedCondition isEnabled()
    {
        return Conditions.forSupplier(timeouts, () -> element.isPresent() && element.isEnabled());
    }

    public TimedCondition hasClass(String className)
    {
        return Conditions.forSupplier(timeouts, () -> element.isPresent() && element.hasClass(className));
    }

    /**
     * Null while the element is absent.
     */
    public TimedQuery<String> getText()
    {
        return ifPresent(PageElement::getText);
    }

    public TimedQuery<String> getValue()
    {
        return ifPresent(PageElement::getValue);
    }

    public TimedQuery<String> getAttribute(String name)
    {
        return ifPresent(e -> e.getAttribute(name));
    }

    private TimedQuery<String> ifPresent(Function<PageElement, String> read)
    {
        return Queries.forSupplier(timeouts, () -> element.isPresent() ? read.apply(element) : null);
    }
}
