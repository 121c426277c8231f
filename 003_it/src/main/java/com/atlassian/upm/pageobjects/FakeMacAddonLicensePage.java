package com.atlassian.upm.pageobjects;

import org.openqa.selenium.By;

/**
 * The test MyAtlassian page for a licence of a plugin priced by user tier, which also shows the number of users.
 */
public class FakeMacAddonLicensePage extends FakeMacLicensePage
{
    public int getUserCount()
    {
        // The value is trimmed before parsing; a non-number throws NumberFormatException.
        return Integer.parseInt(find(By.id("fake-mac-user-count")).getValue().trim());
    }
}
