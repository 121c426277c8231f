// Stand-in for the maker's page-objects library: an element of the browser's page, looked up again by its
// locator each time it is used. Reads (isPresent, getText ...) look at the page now; actions and reads of
// an element's content first wait, up to the element's timeout, for it to be present.
package com.atlassian.pageobjects.elements;

import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.timeout.Timeouts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.openqa.selenium.By;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebElement;

/**
 * A class here, whereas in the library PageElement is an interface.
 */
public class PageElement
{
    private final Supplier<? extends SearchContext> parent;
    private final By by;
    private final int index;
    private final Timeouts timeouts;

    PageElement(Supplier<? extends SearchContext> parent, By by, int index, Timeouts timeouts)
    {
        this.parent = parent;
        this.by = by;
        this.index = index;
        this.timeouts = timeouts;
    }

    static List<PageElement> findAll(Supplier<? extends SearchContext> parent, By by, Timeouts timeouts)
    {
        SearchContext context = parent.get();
        int count = context == null ? 0 : context.findElements(by).size();
        List<PageElement> elements = new ArrayList<>();
        for (int i = 0; i < count; i++)
        {
            elements.add(new PageElement(parent, by, i, timeouts));
        }
        return elements;
    }

    /**
     * The element inside this one.
     */
    public PageElement find(By childBy)
    {
        return new PageElement(this::locate, childBy, 0, timeouts);
    }

    public List<PageElement> findAll(By childBy)
    {
        return findAll(this::locate, childBy, timeouts);
    }

    /**
     * The same element, whose waits last timeoutMillis.
     */
    public PageElement withTimeout(long timeoutMillis)
    {
        // This stub takes milliseconds, while the library's PageElement.withTimeout takes a
        // TimeoutType.
        return new PageElement(parent, by, index, new Timeouts(timeoutMillis, timeouts.getInterval()));
    }

    public TimedElement timed()
    {
        return new TimedElement(this, timeouts);
    }

    public boolean isPresent()
    {
        return locate() != null;
    }

    public boolean isVisible()
    {
        WebElement element = locate();
        try
        {
            return element != null && element.isDisplayed();
        }
        catch (StaleElementReferenceException e)
        {
            return false;
        }
    }

    public boolean isEnabled()
    {
        return present().isEnabled();
    }

    public boolean isSelected()
    {
        return present().isSelected();
    }

    public String getText()
    {
        return present().getText();
    }

    public String getValue()
    {
        return present().getAttribute("value");
    }

    public String getAttribute(String name)
    {
        return present().getAttribute(name);
    }

    public boolean hasClass(String className)
    {
        String classes = getAttribute("class");
        return classes != null && Arrays.asList(classes.trim().split("\\s+")).contains(className);
    }

    public String getTagName()
    {
        return present().getTagName();
    }

    public PageElement click()
    {
        present().click();
        return this;
    }

    public PageElement type(CharSequence... text)
    {
        present().sendKeys(text);
        return this;
    }

    public PageElement clear()
    {
        present().clear();
        return this;
    }

    /**
     * The element as Selenium sees it now; waits for it to be present.
     */
    public WebElement asWebElement()
    {
        return present();
    }

    @Override
    public String toString()
    {
        return "PageElement[" + by + (index > 0 ? " #" + index : "") + "]";
    }

    /**
     * The element now, or null when the page does not hold it.
     */
    WebElement locate()
    {
        try
        {
            SearchContext context = parent.get();
            List<WebElement> found = context == null ? List.of() : context.findElements(by);
            return index < found.size() ? found.get(index) : null;
        }
        catch (StaleElementReferenceException e)
        {
            return null;
        }
    }

    private WebElement present()
    {
        Poller.waitUntilTrue(timed().isPresent());
        return locate();
    }
}
