/*
 * Fills the upload dialog with a file path or an address, confirms it and waits until the dialog
 * hides; the two visibility checks tell which inputs the dialog offers.
 */
package com.atlassian.upm.pageobjects;

import java.io.File;
import java.net.URI;

import org.openqa.selenium.By;

/**
 * The dialog that installs a plugin (or an application) from a file or from an address.
 */
public class UploadPluginDialog extends UpmComponent
{
    public UploadPluginDialog()
    {
        super(By.id("upm-upload-dialog"));
    }

    public boolean isUploadFileVisible()
    {
        return isVisible(By.id("upm-upload-file"));
    }

    public boolean isRemoteDescriptorUploadAllowed()
    {
        return isVisible(By.id("upm-upload-descriptor"));
    }

    public void uploadFromUri(URI uri)
    {
        // Clearing first stops text already in the field from being joined to the typed address.
        find(By.id("upm-upload-url")).clear().type(uri.toString());
        clickAndWaitUntilClosed(By.className("upm-confirm"));
    }

    public void uploadFile(File file)
    {
        find(By.id("upm-upload-file")).type(file.getAbsolutePath());
        clickAndWaitUntilClosed(By.className("upm-confirm"));
    }
}
