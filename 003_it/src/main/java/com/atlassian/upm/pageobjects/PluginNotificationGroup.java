package com.atlassian.upm.pageobjects;

import com.atlassian.pageobjects.elements.PageElement;

import org.openqa.selenium.By;

/**
 * A group of notifications of one type (updates, licences ...) in the open notifications dropdown.
 */
public class PluginNotificationGroup extends UpmComponent
{
    private final String type;

    public PluginNotificationGroup(String type)
    {
        this.type = type;
    }

    @Override
    protected PageElement root()
    {
        return elementFinder.find(By.cssSelector("#upm-notifications-dropdown .upm-notification-group[data-type='" + type + "']"));
    }

    public String getActionLink()
    {
        return find(By.className("upm-notification-action")).getAttribute("href");
    }
}
