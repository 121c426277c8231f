/*
 * Reads and clicks one application offered in the side bar, found by its data-key within the
 * available-applications list. The static selector is shared with ManageApplicationsPage, which
 * uses it to test presence without binding, because binding waits for the entry to show.
 */
package com.atlassian.upm.pageobjects.applications;

import com.atlassian.upm.pageobjects.UpmComponent;

import org.openqa.selenium.By;

/**
 * An application that the page offers to try, in its side bar.
 */
public class AvailableApplication extends UpmComponent
{
    public AvailableApplication(String applicationKey)
    {
        super(By.cssSelector(selector(applicationKey)));
    }

    static String selector(String applicationKey)
    {
        return "#upm-available-applications .upm-application[data-key='" + applicationKey + "']";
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
        // Checks that the entry's root is present before looking for the button, so a missing
        // entry reads as false rather than failing.
        return isVisible(By.cssSelector("[data-action='try']"));
    }

    public void clickTryButton()
    {
        find(By.cssSelector("[data-action='try']")).click();
    }
}
