/*
 * Models the purchased-plugins page under the marketplace URL. It reads the page's messages and
 * notices, finds listings inside #upm-purchased-plugins by key, and starts a purchase check that
 * leads to the sign-in dialog. After a check, a test can wait for either outcome message or, given
 * a Tracer marked beforehand, for the list to load again.
 */
package com.atlassian.upm.pageobjects;

import com.atlassian.upm.test.TestPlugins;

import org.openqa.selenium.By;

/**
 * The plugin manager's page of the plugins that the customer bought on MyAtlassian.
 */
public class PurchasedAddonsPage extends UpmPage
{
    public PurchasedAddonsPage()
    {
        super(PluginMarketplace.URL + "/purchased");
    }

    public AvailablePlugin getPlugin(TestPlugins plugin)
    {
        // Binds by key without scoping to the purchased list, unlike isPluginVisible, which looks
        // only inside #upm-purchased-plugins.
        return pageBinder.bind(AvailablePlugin.class, plugin.getKey());
    }

    public boolean isPluginVisible(TestPlugins plugin)
    {
        return elementFinder.find(By.cssSelector("#upm-purchased-plugins " + PluginRow.selector(plugin.getKey()))).isVisible();
    }

    public String getUnknownAddonsMessage()
    {
        return textOf("upm-unknown-addons-message");
    }

    public String getIncompatibleAddonsMessage()
    {
        return textOf("upm-incompatible-addons-message");
    }

    public String getNoNewLicensesMessage()
    {
        return textOf("upm-no-new-licenses-message");
    }

    public boolean isCheckPurchasesButtonVisible()
    {
        return isVisible("upm-check-purchases");
    }

    public boolean isDevLicenseNoticeVisible()
    {
        return isVisible("upm-dev-license-notice");
    }

    public AtlassianIdDialog clickCheckPurchases()
    {
        click("upm-check-purchases");
        return pageBinder.bind(AtlassianIdDialog.class);
    }

    public void waitForWarningOrError()
    {
        // Ends on the no-new-licences message or on any error message, whichever shows first; the
        // caller reads the specific message afterwards.
        waitUntil(() -> isVisible("upm-no-new-licenses-message") || elementFinder.find(By.className("upm-error-message")).isVisible());
    }

    public void waitForListToReload(Tracer tracer)
    {
        // The tracer must be marked before the action that reloads the list, because this only
        // waits for the next load after that mark.
        tracer.waitForNextLoad();
    }
}
