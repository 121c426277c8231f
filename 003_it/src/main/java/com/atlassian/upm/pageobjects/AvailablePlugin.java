/*
 * Page object for one plugin row on a listing page. It extends the shared row with checks for
 * which action buttons show and with methods that click them. Selectors come from PluginAction or
 * the inherited action and primary helpers, and are prefixed to narrow the match to primary
 * buttons or secondary links. Actions that can open a dialog either bind the dialog they expect,
 * or confirm only when dialogShowsBefore reports the confirm dialog ahead of the next step's
 * dialog.
 */
package com.atlassian.upm.pageobjects;

import com.atlassian.upm.pageobjects.applications.ApplicationEvalRedirectDialog;

import org.openqa.selenium.By;

/**
 * A plugin's row on the marketplace page (or the page of purchased plugins), with the buttons that
 * its listing and licence offer.
 */
public class AvailablePlugin extends PluginRow
{
    public AvailablePlugin(String pluginKey)
    {
        super(pluginKey);
    }

    public AvailablePluginDetails openPluginDetails()
    {
        // The row is expanded before binding, so the details section exists when the details
        // object looks for it.
        expand();
        return details();
    }

    private AvailablePluginDetails details()
    {
        // Bound with this row's plugin key, so the details target the same plugin as the row.
        return pageBinder.bind(AvailablePluginDetails.class, pluginKey);
    }

    public void closePluginDetails()
    {
        collapse();
    }

    public boolean hasButton(PluginAction action)
    {
        return hasAction(action.selector());
    }

    public boolean hasPrimaryButton(PluginAction action)
    {
        // PRIMARY is put in front of the action's selector, narrowing the match to that action's
        // primary button.
        return hasAction(PRIMARY + action.selector());
    }

    public boolean hasSecondaryTextLinkButton(PluginAction action)
    {
        return hasAction(secondaryLink(action.selector()));
    }

    /**
     * Joined with no space, so the action's selector further qualifies the same a element rather
     * than one inside it.
     */
    private static String secondaryLink(String action)
    {
        return "a.upm-secondary-action" + action;
    }

    public boolean hasInstallButton()
    {
        return hasButton(PluginAction.INSTALL);
    }

    public boolean hasManageButton()
    {
        return hasAction(action("manage"));
    }

    public boolean hasPrimaryBuyButton()
    {
        return hasAction(primary("buy"));
    }

    public boolean hasPrimaryRenewButton()
    {
        return hasAction(primary("renew"));
    }

    public boolean hasPrimaryUpgradeButton()
    {
        return hasAction(primary("upgrade"));
    }

    public boolean hasPrimaryFreeTrialButton()
    {
        return hasAction(primary("try"));
    }

    public boolean hasPrimarySubscribeButton()
    {
        return hasAction(primary("subscribe"));
    }

    public boolean hasPrimaryResumeTrialButton()
    {
        return hasAction(primary("resume-trial"));
    }

    public boolean hasPrimaryFreeTrialSubscriptionButton()
    {
        return hasAction(primary("try-subscription"));
    }

    public boolean hasFreeSubscriptionTrialButton()
    {
        return hasAction(action("try-subscription"));
    }

    public boolean hasSecondaryBuyTextLink()
    {
        // Same secondary-link form, but built from the action helper's string instead of a
        // PluginAction.
        return hasAction(secondaryLink(action("buy")));
    }

    public boolean hasSecondaryManageTextLink()
    {
        return hasAction(secondaryLink(action("manage")));
    }

    public boolean hasSecondaryManageButton()
    {
        // Matches a button element where hasSecondaryManageTextLink matches an anchor, so the two
        // tell apart how the manage action is drawn.
        return hasAction("button.upm-secondary-action" + action("manage"));
    }

    public boolean hasMultiplePrimaryButtonsInHeader()
    {
        // Counts the elements PRIMARY matches through their texts; two or more means more than one
        // primary button shows.
        return texts(PRIMARY).size() > 1;
    }

    public boolean hasRequestCountLozenge()
    {
        return isVisible(By.className("upm-request-count"));
    }

    public boolean hasCategoryLink()
    {
        return isVisible(By.cssSelector("a.upm-category"));
    }

    /**
     * Package-private, so only page objects in this package can follow the category link.
     */
    void clickCategoryLink()
    {
        find(By.cssSelector("a.upm-category")).click();
    }

    public boolean isDataCenterCompatible()
    {
        return isVisible(By.className("upm-datacenter-lozenge"));
    }

    public String getPluginPrice()
    {
        return text(By.className("upm-plugin-price"));
    }

    public String getInstallationCount()
    {
        return text(By.className("upm-installation-count"));
    }

    /**
     * Clicks the row's install button; the details report how the installation went.
     */
    public AvailablePluginDetails installPlugin()
    {
        // Returns at once without waiting; callers read how the installation went from the
        // details.
        clickAction(PluginAction.INSTALL.selector());
        return details();
    }

    /**
     * Clicks install on a plugin that the host's Data Center licence warns about.
     */
    public ConfirmDialog installNonDataCenterCompatiblePlugin()
    {
        // Same click as installPlugin, but it binds the confirm dialog the page shows instead of
        // the details.
        clickAction(PluginAction.INSTALL.selector());
        return pageBinder.bind(ConfirmDialog.class);
    }

    public ConfirmDialog installRemotablePlugin()
    {
        // Uses the same click-then-bind-confirm steps as installNonDataCenterCompatiblePlugin.
        return installNonDataCenterCompatiblePlugin();
    }

    public PluginStatusDialog buyPlugin()
    {
        clickAction(PluginAction.BUY.selector());
        return pageBinder.bind(PluginStatusDialog.class);
    }

    public void tryPlugin()
    {
        // Only clicks; any dialog that follows is left to the caller.
        clickAction(PluginAction.TRIAL_SUBSCRIBE.selector());
    }

    public RoleBasedPricingDialog clickPluginPrice()
    {
        // Clicks the link inside the price element rather than the price text itself, then binds
        // the pricing dialog it opens.
        find(By.cssSelector(".upm-plugin-price a")).click();
        return pageBinder.bind(RoleBasedPricingDialog.class);
    }

    public RoleBasedPricingDialog buyRoleBasedPlugin()
    {
        clickAction(PluginAction.BUY.selector());
        return pageBinder.bind(RoleBasedPricingDialog.class);
    }

    public RoleBasedPricingDialog upgradeRoleBasedPlugin()
    {
        clickAction(action("upgrade"));
        return pageBinder.bind(RoleBasedPricingDialog.class);
    }

    public void startRemotableFreeTrial()
    {
        clickAndConfirm(action("try-subscription"));
    }

    public void resumeRemotableTrial()
    {
        clickAndConfirm(action("resume-trial"));
    }

    public void subscribeRemotablePlugin()
    {
        clickAndConfirm(action("subscribe"));
    }

    /**
     * The confirm dialog is confirmed only when it shows before the status dialog. If the status
     * dialog comes first, nothing more is clicked.
     */
    private void clickAndConfirm(String selector)
    {
        clickAction(selector);
        // The ID constants hold bare ids, so # is added to make them selectors;
        // ConfirmDialog.SELECTOR is already a full selector.
        if (dialogShowsBefore(ConfirmDialog.SELECTOR, "#" + PluginStatusDialog.ID))
        {
            pageBinder.bind(ConfirmDialog.class).confirm();
        }
    }

    /**
     * Accepts the terms of use if the page asks for them before it asks for MyAtlassian credentials.
     */
    public void acceptEulaIfRequired()
    {
        if (dialogShowsBefore("#" + EvalEulaDialog.ID, "#" + AtlassianIdDialog.ID))
        {
            pageBinder.bind(EvalEulaDialog.class).accept();
        }
    }

    /**
     * Confirms the installation if the page asks for consent before it goes on to MyAtlassian.
     */
    public void acceptInstallationConsentIfRequired()
    {
        // If the redirect dialog shows first, no consent was asked and nothing is clicked.
        if (dialogShowsBefore(ConfirmDialog.SELECTOR, "#" + ApplicationEvalRedirectDialog.ID))
        {
            pageBinder.bind(ConfirmDialog.class).confirm();
        }
    }
}
