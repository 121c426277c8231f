package com.atlassian.upm.pageobjects;

import com.atlassian.pageobjects.elements.query.Poller;

import org.openqa.selenium.By;

/**
 * A plugin's row in one of the plugin manager's lists, found by the plugin's key.
 */
public class PluginRow extends UpmComponent
{
    // The row's main buttons, shown beside its name.
    static final String PRIMARY = ".upm-plugin-row .upm-primary-action";

    protected final String pluginKey;

    public PluginRow(String pluginKey)
    {
        super(By.cssSelector(selector(pluginKey)));
        this.pluginKey = pluginKey;
    }

    static String selector(String pluginKey)
    {
        // E.g. key "k" gives .upm-plugin[data-key='k']; every page finds rows through this, so it
        // must match the row markup on all of them.
        return ".upm-plugin[data-key='" + pluginKey + "']";
    }

    public String getPluginName()
    {
        return text(By.className("upm-plugin-name"));
    }

    public boolean isExpanded()
    {
        return root().hasClass("expanded");
    }

    public boolean isDisabled()
    {
        return root().hasClass("disabled");
    }

    public boolean hasError()
    {
        return isVisible(By.className("upm-error"));
    }

    /**
     * Opens the row's details and waits until they have loaded.
     */
    void expand()
    {
        // Clicks only when collapsed, because a click on the row toggles it.
        if (!isExpanded())
        {
            find(By.className("upm-plugin-row")).click();
        }
        // Waits for the expanded class and then for the loaded details, so callers read the
        // details only once both are set.
        Poller.waitUntilTrue(root().timed().hasClass("expanded"));
        Poller.waitUntilTrue(find(By.className("upm-details")).timed().hasClass("loaded"));
    }

    void collapse()
    {
        // The same toggle: clicking when already collapsed would open the row again.
        if (isExpanded())
        {
            find(By.className("upm-plugin-row")).click();
        }
        Poller.waitUntilFalse(root().timed().hasClass("expanded"));
    }

    /**
     * Whether the row shows a button or link for the action that matches the selector.
     */
    boolean hasAction(String selector)
    {
        // The action must be visible; being present is not enough.
        return isVisible(By.cssSelector(selector));
    }

    void clickAction(String selector)
    {
        find(By.cssSelector(selector)).click();
    }

    static String action(String action)
    {
        return "[data-action='" + action + "']";
    }

    static String primary(String action)
    {
        // There is no space between the two parts, so the attribute must be on the primary element
        // itself, e.g. ".upm-plugin-row .upm-primary-action[data-action='update']".
        return PRIMARY + action(action);
    }
}
