/*
 * Base for the plugin manager's full pages. A page counts as loaded once its container shows and
 * the loading indicator is gone, and subclasses may point container() elsewhere or replace that
 * wait. The helpers find elements by id or selector anywhere on the page. The dialog getters click
 * a link or only bind, and rely on each component's own wait for visibility.
 * navigateToAndExpandExistingPlugin leaves the current page and binds the installed-plugins page.
 */
package com.atlassian.upm.pageobjects;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.upm.pageobjects.applications.ApplicationEvalRedirectDialog;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.webdriver.pageobjects.page.WebDriverPage;

import java.util.List;
import java.util.function.Supplier;

import org.openqa.selenium.By;

/**
 * What the plugin manager's pages have in common: the page container, the banners, the
 * links to the other pages and the dialogs that an action opens.
 */
public abstract class UpmPage extends WebDriverPage
{
    // The cookie in which the plugin manager keeps the MyAtlassian session of the evaluation and purchase flows.
    static final String MAC_AUTH_COOKIE = "upm.mac.auth";

    protected UpmPage(String url)
    {
        super(url);
    }

    @WaitUntil
    protected void waitUntilLoaded()
    {
        // Waiting for the container and then for the indicator to hide means the page is not
        // treated as loaded while the indicator still shows.
        Poller.waitUntilTrue(container().timed().isVisible());
        Poller.waitUntilFalse(elementFinder.find(By.className("upm-loading")).timed().isVisible());
    }

    protected PageElement container()
    {
        return elementFinder.find(By.id("upm-container"));
    }

    /**
     * Takes an id rather than a locator, and searches the whole page rather than a component root.
     */
    protected boolean isVisible(String id)
    {
        return elementFinder.find(By.id(id)).isVisible();
    }

    protected String textOf(String id)
    {
        return elementFinder.find(By.id(id)).getText().trim();
    }

    protected List<String> textsOf(String selector)
    {
        // Only visible matches count, each with its text trimmed; an empty list means nothing
        // visible matched.
        return UpmComponent.visibleTexts(elementFinder.findAll(By.cssSelector(selector)));
    }

    protected void click(String id)
    {
        elementFinder.find(By.id(id)).click();
    }

    protected void waitUntil(Supplier<Boolean> condition)
    {
        UpmComponent.waitUntil(timeouts, condition);
    }

    public void clearAuthCookie()
    {
        // Removing the cookie makes the browser drop that session for the flows that follow.
        driver.manage().deleteCookieNamed(MAC_AUTH_COOKIE);
    }

    public String getXsrfToken()
    {
        return elementFinder.find(By.cssSelector("meta[name='atlassian-token']")).getAttribute("content");
    }

    public boolean isSafeModeEnabled()
    {
        return isVisible("upm-safe-mode-banner");
    }

    public boolean isSettingsLinkVisible()
    {
        return isVisible("upm-settings-link");
    }

    public SettingsDialog getSettingsDialog()
    {
        // The link opens the dialog; binding waits until the dialog's root is visible.
        click("upm-settings-link");
        return pageBinder.bind(SettingsDialog.class);
    }

    public UserSettingsDialog getUserSettingsDialog()
    {
        click("upm-user-settings-link");
        return pageBinder.bind(UserSettingsDialog.class);
    }

    public boolean isUnknownVersionBannerVisible()
    {
        return isVisible("upm-unknown-version-banner");
    }

    public String getUnknownVersionBannerText()
    {
        return textOf("upm-unknown-version-banner");
    }

    public boolean isDevelopmentVersionBannerVisible()
    {
        return isVisible("upm-development-version-banner");
    }

    public String getDevelopmentVersionBannerText()
    {
        return textOf("upm-development-version-banner");
    }

    /**
     * These waitFor methods click nothing: binding waits until the component or page shows after
     * an earlier action.
     */
    public PluginStatusDialog waitForPluginStatusDialog()
    {
        return pageBinder.bind(PluginStatusDialog.class);
    }

    public ApplicationEvalRedirectDialog waitForEvalRedirectDialog()
    {
        return pageBinder.bind(ApplicationEvalRedirectDialog.class);
    }

    public FakeMacAddonLicensePage waitForFakeMacAddonLicensePage()
    {
        return pageBinder.bind(FakeMacAddonLicensePage.class);
    }

    public InstalledPlugin navigateToAndExpandExistingPlugin(TestPlugins plugin)
    {
        return navigateToAndExpandExistingPlugin(plugin.getKey());
    }

    /**
     * Opens the plugin manager's page of all installed plugins with the plugin's row expanded.
     */
    public InstalledPlugin navigateToAndExpandExistingPlugin(String pluginKey)
    {
        // Uses the ALL category of the installed-plugins page, then expands the row so its details
        // can be read through the returned object.
        PluginManager manager = pageBinder.navigateToAndBind(PluginManager.class, ManageExistingCategory.ALL);
        InstalledPlugin plugin = manager.getPlugin(pluginKey);
        plugin.expand();
        return plugin;
    }
}
