package com.atlassian.upm.pageobjects;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;

import org.openqa.selenium.By;

/**
 * A dialog of the plugin manager, bound once it shows.
 */
public abstract class UpmDialog extends UpmComponent
{
    private final By locator;

    protected UpmDialog(By locator)
    {
        this.locator = locator;
    }

    @WaitUntil
    protected void waitForDialog()
    {
        Poller.waitUntilTrue(root().timed().isVisible());
    }

    @Override
    protected PageElement root()
    {
        return elementFinder.find(locator);
    }

    public boolean isVisible()
    {
        return root().isVisible();
    }

    protected void clickAndWaitUntilClosed(By by)
    {
        find(by).click();
        Poller.waitUntilFalse(root().timed().isVisible());
    }
}
