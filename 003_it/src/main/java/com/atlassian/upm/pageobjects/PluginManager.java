/*
 * Models the plugin manager's installed-plugins page, opened either at its base URL or at one
 * filter's path under /manage/. It finds plugin rows in the #upm-manage-plugins list and binds
 * them by key as InstalledPlugin objects. It checks by element id which banners, tabs and dialogs
 * show, and it drives the update-all, upload, filtering and self-update flows. Filtering and
 * self-update uploads wait for their result before returning, while the visibility checks read the
 * page as it is at that moment.
 */
package com.atlassian.upm.pageobjects;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.upm.test.TestPlugins;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.openqa.selenium.By;

/**
 * The plugin manager's page of installed plugins, showing one of its filters.
 */
public class PluginManager extends UpmPage
{
    /**
     * Base path shared by the plugin manager pages; OSGiPage and PluginMarketplace build their
     * URLs on it.
     */
    static final String URL = "/plugins/servlet/upm";

    public PluginManager()
    {
        super(URL);
    }

    public PluginManager(ManageExistingCategory category)
    {
        // For example, ManageExistingCategory.SYSTEM gives /plugins/servlet/upm/manage/system.
        super(URL + "/manage/" + category.getPath());
    }

    public boolean isManagePage()
    {
        return list().isPresent();
    }

    private PageElement list()
    {
        return elementFinder.find(By.id("upm-manage-plugins"));
    }

    public InstalledPlugin getPlugin(TestPlugins plugin)
    {
        return getPlugin(plugin.getKey());
    }

    public InstalledPlugin getPlugin(String pluginKey)
    {
        return pageBinder.bind(InstalledPlugin.class, pluginKey);
    }

    public boolean contains(TestPlugins plugin)
    {
        return contains(plugin.getKey());
    }

    public boolean contains(String pluginKey)
    {
        // Searches only inside the list, so a row with the same key elsewhere on the page does not
        // count. The selector is .upm-plugin[data-key='key'], from PluginRow.selector.
        return list().find(By.cssSelector(InstalledPlugin.selector(pluginKey))).isPresent();
    }

    /**
     * Whether the plugin's row offers an update.
     */
    public boolean containsUpdatable(TestPlugins plugin)
    {
        // The && skips binding the row when it is not in the list, so getPlugin runs only for a
        // present row.
        return contains(plugin) && getPlugin(plugin).hasPrimaryAction("update");
    }

    /**
     * Whether the first plugin that offers an update lets it be clicked.
     */
    public boolean isUpdatablePluginUpdatable()
    {
        PageElement update = list().find(By.cssSelector(".upm-plugin [data-action='update']"));
        // Waits until an update button is present because the list may still be loading. The
        // button then counts only if it is enabled and lacks the disabled class.
        Poller.waitUntilTrue(update.timed().isPresent());
        return update.isEnabled() && !update.hasClass("disabled");
    }

    public boolean isPluginUpdateRequestDialogVisible()
    {
        return isVisible(RequestPluginUpdateDialog.ID);
    }

    public boolean isFeedbackDialogVisible()
    {
        return isVisible("upm-feedback-dialog");
    }

    public boolean isSettingsDialogVisible()
    {
        return isVisible(SettingsDialog.ID);
    }

    public boolean isUserSettingsLinkVisible()
    {
        return isVisible("upm-user-settings-link");
    }

    public boolean isUpdateAllButtonPresent()
    {
        return elementFinder.find(By.id("upm-update-all")).isPresent();
    }

    public boolean isUpdateAllButtonDisabled()
    {
        PageElement button = elementFinder.find(By.id("upm-update-all"));
        // Either sign is enough: a button that is disabled, or one only styled as disabled, both
        // report true.
        return !button.isEnabled() || button.hasClass("disabled");
    }

    public void updateAll()
    {
        click("upm-update-all");
    }

    public UpdateAllResultDialog waitForUpdateAllResultDialog()
    {
        return pageBinder.bind(UpdateAllResultDialog.class);
    }

    /**
     * The number of plugins with an update, as the page's count shows it (none shown is 0).
     */
    public int getUpdateCount()
    {
        PageElement count = elementFinder.find(By.id("upm-update-count"));
        // A hidden count reads as 0 without parsing. A visible one is trimmed and then parsed, so
        // " 3 " gives 3, while non-numeric text makes Integer.parseInt throw
        // NumberFormatException.
        return count.isVisible() ? Integer.parseInt(count.getText().trim()) : 0;
    }

    /**
     * Types the text into the list's filter box and waits until the list shows only matching plugins.
     */
    public void filterPluginList(String text)
    {
        elementFinder.find(By.id("upm-manage-filter-box")).clear().type(text);
        // Both sides are lower-cased with Locale.ROOT so the match does not depend on the default
        // locale; for example, the filter "Jira" accepts the heading "JIRA Tools". An empty filter
        // matches every heading, and an empty list passes allMatch at once.
        String lower = text.toLowerCase(Locale.ROOT);
        waitUntil(() -> getHeadings().stream().allMatch(h -> h.toLowerCase(Locale.ROOT).contains(lower)));
    }

    /**
     * The names of the plugins that the list shows.
     */
    public List<String> getHeadings()
    {
        return textsOf("#upm-manage-plugins .upm-plugin .upm-plugin-name");
    }

    public boolean canUploadPlugin()
    {
        return isVisible("upm-upload");
    }

    public void waitForUploadButtonToHide()
    {
        Poller.waitUntilFalse(elementFinder.find(By.id("upm-upload")).timed().isVisible());
    }

    public UploadPluginDialog openUploadPluginDialog()
    {
        click("upm-upload");
        return pageBinder.bind(UploadPluginDialog.class);
    }

    /**
     * Uploads a new version of the plugin manager itself, and waits for what the page reports.
     */
    public void uploadSelfUpdatePlugin(File file)
    {
        openUploadPluginDialog().uploadFile(file);
        // The wait ends on either outcome, the refresh notice or an error message; callers then
        // use hasRequiresRefreshMessage or getErrorMessageText to tell which one it was.
        waitUntil(() -> hasRequiresRefreshMessage() || elementFinder.find(By.className("upm-error-message")).isVisible());
    }

    public boolean hasRequiresRefreshMessage()
    {
        return isVisible("upm-requires-refresh-message");
    }

    public String getErrorMessageText()
    {
        return elementFinder.find(By.className("upm-error-message")).getText().trim();
    }

    public boolean isSelfUpdateBannerVisible()
    {
        return isVisible("upm-self-update-banner");
    }

    public void waitForSelfUpdateBannerToLoad()
    {
        Poller.waitUntilTrue(elementFinder.find(By.id("upm-self-update-banner")).timed().isPresent());
    }

    public boolean canEnableSafeMode()
    {
        return isVisible("upm-safe-mode-enable");
    }

    public boolean canExitSafeMode()
    {
        // Both exit links must show; one alone does not count.
        return isVisible("upm-safe-mode-exit-restore") && isVisible("upm-safe-mode-exit-keep");
    }

    public boolean isPacDisabled()
    {
        return isVisible("upm-pac-disabled-banner");
    }

    public String getPacDisabledBannerText()
    {
        return textOf("upm-pac-disabled-banner");
    }

    public boolean isPacReachable()
    {
        // Derived only from the unavailable banner, so the result is true whenever that banner is
        // not visible.
        return !isVisible("upm-pac-unavailable-banner");
    }

    public boolean isMarketplaceLinkVisible()
    {
        return isVisible("upm-tab-marketplace");
    }

    public boolean isMarketplacePageVisible()
    {
        return isMarketplaceLinkVisible();
    }

    public boolean isPurchasedAddonsLinkVisible()
    {
        return isVisible("upm-tab-purchased-addons");
    }

    public boolean isUpdateCheckVisible()
    {
        return isVisible("upm-tab-compatibility");
    }

    public boolean isCareBearBannerMessageVisible()
    {
        return isVisible("upm-server-apps-banner");
    }

    public PluginMarketplace openMarketplacePage()
    {
        click("upm-tab-marketplace");
        return pageBinder.bind(PluginMarketplace.class);
    }

    /**
     * PluginNotifications overrides waitUntilShown to wait for the loaded class on its root
     * element.
     */
    public PluginNotifications getLoadedPluginNotifications()
    {
        return pageBinder.bind(PluginNotifications.class);
    }

    public String getBuildNumber()
    {
        // Read from a meta tag's content attribute rather than from visible text.
        return elementFinder.find(By.cssSelector("meta[name='upm-build-number']")).getAttribute("content");
    }
}
