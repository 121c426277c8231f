/*
 * Opens the OSGi bundle page under the plugin manager URL. It can expand a listed plugin's row,
 * filter the bundles by text and count the bundle names shown.
 */
package com.atlassian.upm.pageobjects;

import com.atlassian.upm.test.TestPlugins;

import org.openqa.selenium.By;

/**
 * The plugin manager's page of the OSGi bundles that the plugins make up.
 */
public class OSGiPage extends UpmPage
{
    public OSGiPage()
    {
        super(PluginManager.URL + "/osgi");
    }

    public PluginRow expandPluginRow(TestPlugins plugin)
    {
        PluginRow row = pageBinder.bind(PluginRow.class, plugin.getKey());
        row.expand();
        return row;
    }

    public void filterOsgiAddons(String text)
    {
        // Clearing first makes the filter this text alone rather than text appended to an earlier
        // filter.
        elementFinder.find(By.id("upm-osgi-filter-box")).clear().type(text);
    }

    public int getOsgiAddonCount()
    {
        return textsOf("#upm-osgi-bundles .upm-plugin .upm-plugin-name").size();
    }
}
