package com.atlassian.upm.pageobjects.applications;

import com.atlassian.upm.pageobjects.UpmDialog;

import org.openqa.selenium.By;

/**
 * The dialog that tells the browser will go to MyAtlassian for an evaluation licence.
 */
public class ApplicationEvalRedirectDialog extends UpmDialog
{
    public ApplicationEvalRedirectDialog()
    {
        super(By.id("upm-eval-redirect-dialog"));
    }

    public void accept()
    {
        clickAndWaitUntilClosed(By.className("upm-confirm"));
    }

    public void decline()
    {
        clickAndWaitUntilClosed(By.className("upm-cancel"));
    }
}
