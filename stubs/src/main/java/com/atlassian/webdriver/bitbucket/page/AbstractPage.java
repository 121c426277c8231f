// Stand-in for Bitbucket's page objects' base: a page with a fixed URL, and whether the browser is on a page.
package com.atlassian.webdriver.bitbucket.page;

import com.atlassian.pageobjects.Page;
import com.atlassian.webdriver.pageobjects.page.WebDriverPage;

import java.net.URI;

import org.openqa.selenium.WebDriver;

public abstract class AbstractPage extends WebDriverPage
{
    protected AbstractPage(String url)
    {
        super(url);
    }

    /**
     * Whether the browser's address ends in the page's path (the base URL's context path goes before it).
     */
    public static boolean isOnPage(WebDriver driver, Page page)
    {
        String current = URI.create(driver.getCurrentUrl()).getPath();
        return current != null && current.endsWith(URI.create(page.getUrl()).getPath());
    }
}
