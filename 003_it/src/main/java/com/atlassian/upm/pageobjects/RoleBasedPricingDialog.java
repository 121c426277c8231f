package com.atlassian.upm.pageobjects;

import org.openqa.selenium.By;

/**
 * The pricing dialog of a plugin priced by user tier, from which it is bought or evaluated.
 */
public class RoleBasedPricingDialog extends UpmComponent
{
    public RoleBasedPricingDialog()
    {
        super(By.id("upm-rbp-dialog"));
    }

    public boolean hasUpgradeMessage()
    {
        // Answers false when the dialog is not on the page at all, since isVisible checks the root
        // first.
        return isVisible(By.className("upm-rbp-upgrade-message"));
    }

    public boolean hasEvaluationMessage()
    {
        return isVisible(By.className("upm-rbp-evaluation-message"));
    }

    public String getDialogBodyText()
    {
        return text(By.className("upm-dialog-body"));
    }

    /**
     * Chooses the tier of the number of users.
     */
    public void selectValue(int users)
    {
        // The option is matched by its value, which is the user count itself, so a count with no
        // tier of its own finds no option to click.
        find(By.cssSelector("select.upm-rbp-tiers option[value='" + users + "']")).click();
    }

    /**
     * Goes on to MyAtlassian with the chosen tier.
     */
    public FakeMacAddonLicensePage buyNow()
    {
        find(By.className("upm-rbp-buy")).click();
        // The click sends the browser away from the plugin manager, and the binding waits for the
        // licence page it lands on.
        return pageBinder.bind(FakeMacAddonLicensePage.class);
    }

    /**
     * Buys a plugin that is not installed yet: the plugin manager installs it, then goes on to MyAtlassian.
     */
    public FakeMacAddonLicensePage buyNowAndGetLicense()
    {
        return buyNow();
    }

    public void startFreeTrial()
    {
        find(By.className("upm-rbp-trial")).click();
    }
}
