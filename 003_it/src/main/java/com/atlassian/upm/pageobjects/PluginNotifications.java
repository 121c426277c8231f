package com.atlassian.upm.pageobjects;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;

import org.openqa.selenium.By;

/**
 * The plugin manager's notifications in the page header: a count of the active ones and a dropdown of their groups.
 */
public class PluginNotifications extends UpmComponent
{
    public PluginNotifications()
    {
        super(By.id("upm-notifications"));
    }

    // Bound once the notifications have loaded.
    @Override
    protected void waitUntilShown()
    {
        Poller.waitUntilTrue(root().timed().hasClass("loaded"));
    }

    public boolean isNotificationContainerVisible()
    {
        return root().isVisible();
    }

    /**
     * The count that the header shows, -1 when it shows none.
     */
    public int getActiveNotificationCount()
    {
        PageElement count = find(By.className("upm-notifications-count"));
        // -1, not 0, marks a hidden count, so it cannot be confused with a shown "0"; a text that
        // is not an integer throws NumberFormatException.
        return count.isVisible() ? Integer.parseInt(count.getText().trim()) : -1;
    }

    private PageElement dropdown()
    {
        // Searched for on the whole page, not under the header root.
        return elementFinder.find(By.id("upm-notifications-dropdown"));
    }

    public PluginNotifications openPluginNotifications()
    {
        // Clicks only when the dropdown is closed, because the same trigger also closes it.
        if (!dropdown().isVisible())
        {
            find(By.className("upm-notifications-trigger")).click();
        }
        Poller.waitUntilTrue(dropdown().timed().isVisible());
        return this;
    }

    /**
     * Opens and closes the dropdown, which marks its notifications as seen, and reads them again.
     */
    public PluginNotifications openAndCloseNotificationDropdown()
    {
        openPluginNotifications();
        // This second click on the trigger closes the dropdown; the wait makes sure it has closed
        // before binding again.
        find(By.className("upm-notifications-trigger")).click();
        Poller.waitUntilFalse(dropdown().timed().isVisible());
        return pageBinder.bind(PluginNotifications.class);
    }

    public PluginNotificationGroup getNotificationByType(String type)
    {
        return pageBinder.bind(PluginNotificationGroup.class, type);
    }
}
