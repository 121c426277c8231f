/*
 * Sets the user's own email-notification checkbox, clicking it only when its state differs from
 * the wanted one, and applies by confirming and waiting until the dialog hides.
 */
package com.atlassian.upm.pageobjects;

import com.atlassian.pageobjects.elements.PageElement;

import org.openqa.selenium.By;

/**
 * The dialog in which a user sets their own settings.
 */
public class UserSettingsDialog extends UpmComponent
{
    public UserSettingsDialog()
    {
        super(By.id("upm-user-settings-dialog"));
    }

    public void setEmailNotificationsCheckbox(boolean checked)
    {
        PageElement box = find(By.id("upm-user-settings-email-enabled"));
        if (box.isSelected() != checked)
        {
            box.click();
        }
    }

    public void apply()
    {
        clickAndWaitUntilClosed(By.className("upm-confirm"));
    }
}
