package com.atlassian.upm.pageobjects.applications;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.upm.pageobjects.UpmComponent;

import org.openqa.selenium.By;

/**
 * An application that the page offers to try, in its side bar.
 */
public class AvailableApplication extends UpmComponent
{
    private final String applicationKey;

    public AvailableApplication(String applicationKey)
    {
        this.applicationKey = applicationKey;
    }

    static String selector(String applicationKey)
    {
        return "#upm-available-applications .upm-application[data-key='" + applicationKey + "']";
    }

    @WaitUntil
    protected void waitForApplication()
    {
        Poller.waitUntilTrue(root().timed().isVisible());
    }

    @Override
    protected PageElement root()
    {
        return elementFinder.find(By.cssSelector(selector(applicationKey)));
    }

    public String getApplicationName()
    {
        return text(By.className("upm-application-name"));
    }

    public String getApplicationTitleLogoUrl()
    {
        return find(By.cssSelector("img.upm-application-logo")).getAttribute("src");
    }

    public String getApplicationDescription()
    {
        return text(By.className("upm-application-description"));
    }

    public String getLearnMoreUri()
    {
        return find(By.className("upm-learn-more")).getAttribute("href");
    }

    public boolean hasTryButton()
    {
        return isVisible(By.cssSelector("[data-action='try']"));
    }

    public void clickTryButton()
    {
        find(By.cssSelector("[data-action='try']")).click();
    }
}
