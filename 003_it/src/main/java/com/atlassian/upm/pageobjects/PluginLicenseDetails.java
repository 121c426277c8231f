/*
 * Reads the licence info and status texts from a plugin's expanded details, scoped to that
 * plugin's row like the other details page objects.
 */
package com.atlassian.upm.pageobjects;

import org.openqa.selenium.By;

/**
 * The licence part of an installed plugin's details.
 */
public class PluginLicenseDetails extends PluginDetails
{
    public PluginLicenseDetails(String pluginKey)
    {
        super(pluginKey);
    }

    public String getLicenseInfo()
    {
        return text(By.className("upm-license-info"));
    }

    public String getLicenseStatus()
    {
        return text(By.className("upm-license-status"));
    }
}
