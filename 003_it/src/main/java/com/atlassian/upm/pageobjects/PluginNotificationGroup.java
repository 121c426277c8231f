package com.atlassian.upm.pageobjects;

import org.openqa.selenium.By;

/**
 * A group of notifications of one type (updates, licences ...) in the open notifications dropdown.
 */
public class PluginNotificationGroup extends UpmComponent
{
    public PluginNotificationGroup(String type)
    {
        // Looked for inside the dropdown, e.g. type "x" gives [data-type='x'].
        super(By.cssSelector("#upm-notifications-dropdown .upm-notification-group[data-type='" + type + "']"));
    }

    public String getActionLink()
    {
        // Reads the href of the group's action link.
        return find(By.className("upm-notification-action")).getAttribute("href");
    }
}
