/*
 * Drives one installed plugin's row on the installed-plugins page. It adds to the inherited row
 * behaviour the steps that open its details, disable the plugin and request an update. Details and
 * dialogs come back as newly bound page objects, and any step that needs the details first expands
 * the row and waits for them to load.
 */
package com.atlassian.upm.pageobjects;

import org.openqa.selenium.By;

/**
 * An installed plugin's row on the page of installed plugins.
 */
public class InstalledPlugin extends PluginRow
{
    public InstalledPlugin(String pluginKey)
    {
        super(pluginKey);
    }

    public InstalledPluginDetails openPluginDetails()
    {
        expand();
        return pageBinder.bind(InstalledPluginDetails.class, pluginKey);
    }

    public void closePluginDetails()
    {
        collapse();
    }

    public boolean isEnabled()
    {
        return !isDisabled();
    }

    public void disable()
    {
        openPluginDetails().clickButton(PluginAction.DISABLE);
        // Waits for the row's disabled class, so the call returns only once the page shows the
        // change, not just after the click.
        waitUntil(this::isDisabled);
    }

    public RequestPluginUpdateDialog requestUpdate()
    {
        clickAction(primary("request-update"));
        return pageBinder.bind(RequestPluginUpdateDialog.class);
    }

    boolean hasPrimaryAction(String action)
    {
        return hasAction(primary(action));
    }

    public boolean hasPrimaryActionButton()
    {
        return hasAction(PRIMARY);
    }

    public String getPrimaryActionRowButtonText()
    {
        return text(By.cssSelector(PRIMARY));
    }

    public String getPrimaryActionDetailsButtonText()
    {
        expand();
        return text(By.cssSelector(".upm-details .upm-primary-action"));
    }

    public String getPrimaryActionLozengeText()
    {
        return text(By.cssSelector(".upm-plugin-row .upm-lozenge"));
    }
}
