package com.atlassian.upm.pageobjects;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;

import org.openqa.selenium.By;

/**
 * The test plugin's page that its "next steps" after an installation or update lead to.
 */
public class FakePostActionPage extends UpmComponent
{
    @WaitUntil
    protected void waitForPage()
    {
        Poller.waitUntilTrue(root().timed().isVisible());
    }

    @Override
    protected PageElement root()
    {
        return elementFinder.find(By.id("fake-post-action"));
    }

    public String getMessage()
    {
        return text(By.id("fake-post-action-message"));
    }
}
