// Stand-in for the maker's WebDriver library: what the products' page objects have in common, a fixed URL
// and the injected binder, element finder, WebDriver and timeouts.
package com.atlassian.webdriver.pageobjects.page;

import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.timeout.Timeouts;

import javax.inject.Inject;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;

public abstract class WebDriverPage implements Page
{
    @Inject
    protected PageBinder pageBinder;
    @Inject
    protected PageElementFinder elementFinder;
    @Inject
    protected WebDriver driver;
    @Inject
    protected Timeouts timeouts;

    private final String url;

    protected WebDriverPage(String url)
    {
        this.url = url;
    }

    @Override
    public String getUrl()
    {
        return url;
    }

    /**
     * Fills in the form field named userField (when there is one) and the page's password field, sends the
     * form, then goes on to the next page.
     */
    protected <M extends Page> M submitPassword(String userField, String username, String password, Class<M> nextPage, Object... args)
    {
        if (userField != null)
        {
            elementFinder.find(By.name(userField)).clear().type(username);
        }
        elementFinder.find(By.cssSelector("input[type=password]")).clear().type(password, Keys.ENTER);
        return pageBinder.navigateToAndBind(nextPage, args);
    }
}
