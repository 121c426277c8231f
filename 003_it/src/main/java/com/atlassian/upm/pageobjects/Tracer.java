package com.atlassian.upm.pageobjects;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;

import org.openqa.selenium.By;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.not;

/**
 * A mark of how many times the page has loaded its list so far, to wait for the next load.
 */
public class Tracer
{
    // The page counts its list loads in this attribute of its container.
    private static final String LOAD_COUNT = "data-load-count";

    private final PageElement container;
    private final String count;

    private Tracer(PageElement container)
    {
        this.container = container;
        // The count is read when marking, which must come before the action that reloads the list.
        // A mark taken afterwards may already hold the new count, and the wait then runs until the
        // poller times out.
        this.count = container.getAttribute(LOAD_COUNT);
    }

    static Tracer mark(PageElementFinder finder)
    {
        return new Tracer(finder.find(By.id("upm-container")));
    }

    void waitForNextLoad()
    {
        // Any value other than the marked one ends the wait, for example 3 then 4. A mark of null
        // waits for the attribute to appear.
        Poller.waitUntil(container.timed().getAttribute(LOAD_COUNT), not(equalTo(count)));
    }
}
