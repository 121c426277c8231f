package com.atlassian.upm.pageobjects;

import org.openqa.selenium.By;

/**
 * The test plugin's page that its "next steps" after an installation or update lead to.
 */
public class FakePostActionPage extends UpmComponent
{
    public FakePostActionPage()
    {
        // The page is bound by the id of its root element.
        super(By.id("fake-post-action"));
    }

    public String getMessage()
    {
        return text(By.id("fake-post-action-message"));
    }
}
