package com.atlassian.upm.pageobjects;

import org.openqa.selenium.By;

/**
 * What a plugin's row shows once it is expanded: its details, messages and buttons.
 */
public abstract class PluginDetails extends UpmComponent
{
    protected final String pluginKey;

    protected PluginDetails(String pluginKey)
    {
        // Rooted at the whole plugin row, not its details, so the lookups below add ".upm-details"
        // themselves.
        super(By.cssSelector(PluginRow.selector(pluginKey)));
        this.pluginKey = pluginKey;
    }

    public String getAvailablePluginVersion()
    {
        return text(By.className("upm-available-version"));
    }

    void clickButton(PluginAction action)
    {
        clickButton(action.selector());
    }

    void clickButton(String selector)
    {
        // The ".upm-details " prefix keeps the click off the row's primary buttons that carry the
        // same data-action.
        find(By.cssSelector(".upm-details " + selector)).click();
    }
}
