package com.atlassian.upm.pageobjects;

import org.openqa.selenium.By;

/**
 * The dialog that asks the plugin's vendor for a compatible update.
 */
public class RequestPluginUpdateDialog extends UpmComponent
{
    static final String ID = "upm-request-update-dialog";

    public RequestPluginUpdateDialog()
    {
        super(By.id(ID));
    }

    public void requestUpdate()
    {
        // Both buttons close the dialog, and the call returns only once it is hidden, so the next
        // step sees the page without it.
        clickAndWaitUntilClosed(By.className("upm-confirm"));
    }

    public void cancel()
    {
        clickAndWaitUntilClosed(By.className("upm-cancel"));
    }
}
