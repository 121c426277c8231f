/*
 * Page object for the compatibility check page under the plugin manager's URL. Selecting a target
 * build reloads the results, which are then read as plugin names per category section. Rows found
 * by plugin key can be disabled in place.
 */
package com.atlassian.upm.pageobjects;

import java.util.List;

import org.openqa.selenium.By;

/**
 * The plugin manager's compatibility check: which installed plugins work with a chosen product version.
 */
public class CompatibilityCheck extends UpmPage
{
    public CompatibilityCheck()
    {
        super(PluginManager.URL + "/check");
    }

    /**
     * Checks against the product version of the build number, and waits for the results.
     */
    public void selectVersion(long buildNumber)
    {
        // Marked before the click so waitForNextLoad waits for the load this selection starts, not
        // an earlier one.
        Tracer tracer = Tracer.mark(elementFinder);
        // The option is found by its value, so the build number must be one the list offers; for
        // example, 6100 matches option[value='6100'].
        elementFinder.find(By.cssSelector("#upm-compatibility-version option[value='" + buildNumber + "']")).click();
        tracer.waitForNextLoad();
    }

    public boolean isRecentProductWarningDisplayed()
    {
        return isVisible("upm-recent-product-warning");
    }

    private List<String> names(String category)
    {
        // Scopes the name selector under the category's container; for example,
        // #upm-compatible-plugins gives "#upm-compatible-plugins .upm-plugin .upm-plugin-name".
        return textsOf(category + " .upm-plugin .upm-plugin-name");
    }

    public List<String> getVisiblePlugins()
    {
        // Uses the whole results container, so the names from every category come back together.
        return names("#upm-compatibility-results");
    }

    public List<String> getVisibleCompatiblePlugins()
    {
        return names("#upm-compatible-plugins");
    }

    public List<String> getVisibleIncompatiblePlugins()
    {
        return names("#upm-incompatible-plugins");
    }

    public List<String> getVisibleProductUpdatePlugins()
    {
        return names("#upm-product-update-plugins");
    }

    public List<String> getVisibleUnknownPlugins()
    {
        return names("#upm-unknown-plugins");
    }

    public PluginRow getPluginRow(String pluginKey)
    {
        return pageBinder.bind(PluginRow.class, pluginKey);
    }

    public boolean pluginIsDisablable(String pluginKey)
    {
        return getPluginRow(pluginKey).hasAction(PluginAction.DISABLE.selector());
    }

    public void disable(String pluginKey)
    {
        PluginRow row = getPluginRow(pluginKey);
        row.clickAction(PluginAction.DISABLE.selector());
        // Waits until the row reports itself disabled instead of returning right after the click.
        waitUntil(row::isDisabled);
    }
}
