package com.atlassian.upm.pageobjects.applications;

import com.atlassian.upm.pageobjects.UpmComponent;

import org.openqa.selenium.By;

/**
 * The dialog that tells the browser will go to MyAtlassian for an evaluation licence.
 */
public class ApplicationEvalRedirectDialog extends UpmComponent
{
    public static final String ID = "upm-eval-redirect-dialog";

    public ApplicationEvalRedirectDialog()
    {
        super(By.id(ID));
    }

    public void accept()
    {
        // Both buttons wait until the dialog closes. After accepting, waiting for the page the
        // browser goes to is left to the caller.
        clickAndWaitUntilClosed(By.className("upm-confirm"));
    }

    public void decline()
    {
        clickAndWaitUntilClosed(By.className("upm-cancel"));
    }
}
