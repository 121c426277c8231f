package com.atlassian.upm.pageobjects.applications;

import com.atlassian.upm.pageobjects.UpmComponent;

import org.openqa.selenium.By;

/**
 * The dialog that asks for the other applications' Data Center licences when one application's licence moves
 * to Data Center.
 */
public class ServerToDcLicenseIncompatibleDialog extends UpmComponent
{
    public ServerToDcLicenseIncompatibleDialog()
    {
        super(By.id("upm-server-to-dc-dialog"));
    }

    /**
     * The heading of the dialog's current step.
     */
    public String getCurrentHeader()
    {
        // Scoped to the active step so that headings of the dialog's other steps are not matched.
        return text(By.cssSelector(".upm-dialog-step.active .upm-dialog-heading"));
    }

    public boolean hasAReferenceToCore()
    {
        // False when the reference is in the page but hidden, not only when it is absent.
        return isVisible(By.className("upm-core-reference"));
    }

    /**
     * Enters the next application's licence and goes on to the dialog's next step.
     */
    public void addSecondLicense(String license)
    {
        // Cleared first so the licence replaces any text already in the box instead of being
        // appended to it; scoped to the active step so it lands in the current step's box.
        find(By.cssSelector(".upm-dialog-step.active textarea.upm-license-key")).clear().type(license);
        find(By.cssSelector(".upm-dialog-step.active .upm-next")).click();
    }

    /**
     * Sends all the licences; when waitUntilClosed is set, waits until the dialog has closed.
     */
    public void confirmMultiLicense(boolean waitUntilClosed)
    {
        // Without waiting, the dialog may still be open when this returns, so the caller must wait
        // before acting on the page.
        if (waitUntilClosed)
        {
            clickAndWaitUntilClosed(By.className("upm-confirm"));
        }
        else
        {
            find(By.className("upm-confirm")).click();
        }
    }
}
