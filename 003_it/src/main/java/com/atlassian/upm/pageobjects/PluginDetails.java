package com.atlassian.upm.pageobjects;

import com.atlassian.pageobjects.elements.PageElement;

import org.openqa.selenium.By;

/**
 * What a plugin's row shows once it is expanded: its details, messages and buttons.
 */
public abstract class PluginDetails extends UpmComponent
{
    protected final String pluginKey;

    protected PluginDetails(String pluginKey)
    {
        this.pluginKey = pluginKey;
    }

    @Override
    protected PageElement root()
    {
        return elementFinder.find(By.cssSelector(PluginRow.selector(pluginKey)));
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
        find(By.cssSelector(".upm-details " + selector)).click();
    }
}
