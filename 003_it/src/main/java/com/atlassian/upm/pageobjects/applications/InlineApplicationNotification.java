/*
 * Wraps one notification element of an installed application. Type maps each kind of notification
 * to the CSS selector of the element with that data-type, and InstalledApplication looks that
 * selector up under its own row.
 */
package com.atlassian.upm.pageobjects.applications;

import com.atlassian.pageobjects.elements.PageElement;

/**
 * A notification that an installed application shows under its name (an update, a renewal ...).
 */
public class InlineApplicationNotification
{
    public enum Type
    {
        UPDATE("update"),
        RENEW("renew"),
        UNINSTALLED("uninstalled");

        private final String type;

        Type(String type)
        {
            this.type = type;
        }

        /**
         * For example RENEW gives .upm-application-notification[data-type='renew'].
         */
        String selector()
        {
            return ".upm-application-notification[data-type='" + type + "']";
        }
    }

    private final PageElement element;

    InlineApplicationNotification(PageElement element)
    {
        this.element = element;
    }

    public boolean isVisible()
    {
        return element.isVisible();
    }

    public String getText()
    {
        return element.getText().trim();
    }
}
