package com.atlassian.upm.pageobjects;

import org.openqa.selenium.By;

/**
 * A dialog that asks to confirm an action (an agreement, a warning, a consent).
 */
public class ConfirmDialog extends UpmComponent
{
    /**
     * [open] matches only a dialog that is showing, so a closed one left in the page is not bound.
     */
    static final String SELECTOR = ".upm-confirm-dialog[open]";

    public ConfirmDialog()
    {
        super(By.cssSelector(SELECTOR));
    }

    public String getMessageText()
    {
        return text(By.className("upm-dialog-message"));
    }

    public boolean canConfirm()
    {
        // Reads whether the confirm button is enabled, without clicking it.
        return find(By.className("upm-confirm")).isEnabled();
    }

    public void confirm()
    {
        clickAndWaitUntilClosed(By.className("upm-confirm"));
    }

    public void cancel()
    {
        clickAndWaitUntilClosed(By.className("upm-cancel"));
    }
}
