// Stand-in for the maker's page-objects library: finds page elements in the browser's current page.
package com.atlassian.pageobjects.elements;

import com.atlassian.pageobjects.elements.timeout.Timeouts;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

public class PageElementFinder
{
    private final Provider<WebDriver> driver;
    private final Timeouts timeouts;

    @Inject
    public PageElementFinder(Provider<WebDriver> driver, Timeouts timeouts)
    {
        this.driver = driver;
        this.timeouts = timeouts;
    }

    public PageElement find(By by)
    {
        return new PageElement(driver::get, by, 0, timeouts);
    }

    public List<PageElement> findAll(By by)
    {
        return PageElement.findAll(driver::get, by, timeouts);
    }
}
