/*
 * Drives the plugin manager's settings dialog. Each public setter goes through setCheckbox, so a
 * test names the state it wants without knowing the current one. The dialog is bound only once its
 * root is visible, and apply and cancel click a button and then wait until the dialog hides.
 * applyExpectingManagePage also waits for the installed-plugins container before binding that
 * page.
 */
package com.atlassian.upm.pageobjects;

import com.atlassian.pageobjects.elements.PageElement;

import org.openqa.selenium.By;

/**
 * The plugin manager's settings dialog.
 */
public class SettingsDialog extends UpmComponent
{
    static final String ID = "upm-settings-dialog";

    public SettingsDialog()
    {
        super(By.id(ID));
    }

    /**
     * A click toggles the box, so clicking every time would turn an already-checked box off;
     * comparing first means calling this twice with the same value leaves the box as it was.
     */
    private void setCheckbox(String id, boolean checked)
    {
        PageElement box = find(By.id(id));
        if (box.isSelected() != checked)
        {
            box.click();
        }
    }

    public void setEnablePacCheckbox(boolean checked)
    {
        setCheckbox("upm-settings-pac-enabled", checked);
    }

    public void setRequestsCheckbox(boolean checked)
    {
        setCheckbox("upm-settings-requests-enabled", checked);
    }

    public void setEmailNotificationsCheckbox(boolean checked)
    {
        setCheckbox("upm-settings-email-enabled", checked);
    }

    public void setAutoUpdateCheckbox(boolean checked)
    {
        setCheckbox("upm-settings-auto-update-enabled", checked);
    }

    public boolean canApply()
    {
        return find(By.className("upm-confirm")).isEnabled();
    }

    public void apply()
    {
        clickAndWaitUntilClosed(By.className("upm-confirm"));
    }

    /**
     * Applies settings that take the marketplace page away, so the browser goes to the page of installed plugins.
     */
    public PluginManager applyExpectingManagePage()
    {
        apply();
        waitUntil(() -> elementFinder.find(By.id("upm-manage-plugins")).isPresent());
        return pageBinder.bind(PluginManager.class);
    }

    public void cancel()
    {
        clickAndWaitUntilClosed(By.className("upm-cancel"));
    }
}
