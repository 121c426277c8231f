/*
 * Reads and drives the expanded details of one installed plugin, rooted at that plugin's row so
 * every lookup is scoped to it. Getters read texts and links from the details. Actions click
 * buttons inside the .upm-details part and, where a dialog or sub-part follows, bind and return
 * its page object. InstalledPlugin.openPluginDetails binds an instance after it has expanded the
 * row and waited for the details to load.
 */
package com.atlassian.upm.pageobjects;

import com.atlassian.pageobjects.elements.PageElement;

import java.util.List;

import org.openqa.selenium.By;

/**
 * The details of an installed plugin: versions, licence, messages and the actions on it.
 */
public class InstalledPluginDetails extends PluginDetails
{
    public InstalledPluginDetails(String pluginKey)
    {
        super(pluginKey);
    }

    public String getVersion()
    {
        return text(By.className("upm-plugin-version"));
    }

    public String getInstalledPluginVersion()
    {
        return getVersion();
    }

    public String getAvailablePluginReleaseNotes()
    {
        return text(By.className("upm-release-notes"));
    }

    public String getAvailablePluginReleaseNotesLink()
    {
        return find(By.cssSelector(".upm-release-notes a")).getAttribute("href");
    }

    /**
     * The first message that the details show.
     */
    public PageElement getMessage()
    {
        return find(By.className("upm-message"));
    }

    public List<String> getAllMessages()
    {
        return texts(".upm-message");
    }

    /**
     * The text that tells what the plugin needs done (an update, a licence ...).
     */
    public String getActionText()
    {
        return text(By.className("upm-action-message"));
    }

    public boolean canCheckForPurchasedLicense()
    {
        return isVisible(By.cssSelector(PluginRow.action("check-license")));
    }

    /**
     * Asks MyAtlassian for a licence and waits until the details report the outcome.
     */
    public void checkForPurchasedLicense()
    {
        List<String> before = getAllMessages();
        clickButton(PluginRow.action("check-license"));
        // Waits until the message list is non-empty and differs from the snapshot taken before the
        // click, so a message already shown does not end the wait at once.
        waitUntil(() -> !getAllMessages().isEmpty() && !getAllMessages().equals(before));
    }

    public boolean isButtonEnabled(PluginAction action)
    {
        return isEnabled(action.selector());
    }

    private boolean isEnabled(String selector)
    {
        PageElement button = find(By.cssSelector(".upm-details " + selector));
        // All three must hold, so a hidden button, a disabled one or one only styled with the
        // disabled class all count as not enabled. The .upm-details prefix keeps the row's own
        // primary button for the same action from matching.
        return button.isVisible() && button.isEnabled() && !button.hasClass("disabled");
    }

    public boolean canBeUpdated()
    {
        // Same check as isButtonEnabled, built with PluginRow.action because the update action has
        // no PluginAction constant.
        return isEnabled(PluginRow.action("update"));
    }

    public void update()
    {
        clickButton(PluginRow.action("update"));
    }

    public PluginLicenseDetails getLicenseDetails()
    {
        return pageBinder.bind(PluginLicenseDetails.class, pluginKey);
    }

    public boolean hasPricingDetailsLink()
    {
        return isVisible(By.className("upm-pricing-details"));
    }

    public RoleBasedPricingDialog seePricingDetails()
    {
        // The pricing link, buy and upgrade all lead to the same role-based pricing dialog, which
        // is bound after the click.
        find(By.className("upm-pricing-details")).click();
        return pageBinder.bind(RoleBasedPricingDialog.class);
    }

    public RoleBasedPricingDialog buyRoleBasedPlugin()
    {
        clickButton(PluginAction.BUY);
        return pageBinder.bind(RoleBasedPricingDialog.class);
    }

    public RoleBasedPricingDialog upgradeRoleBasedPlugin()
    {
        clickButton(PluginRow.action("upgrade"));
        return pageBinder.bind(RoleBasedPricingDialog.class);
    }

    public ModuleManager openModuleManager()
    {
        find(By.className("upm-module-toggle")).click();
        // The module list sits under this plugin's row, so it is bound with the same key.
        return pageBinder.bind(ModuleManager.class, pluginKey);
    }
}
