/*
 * Models the plugin manager's marketplace page in four forms, chosen by constructor: the default
 * listings, one named filter, a search, or a single plugin's listing. Changes that refetch the
 * listings, such as picking a filter or cost, searching and following a category link, go through
 * reloadingList. It marks the current load with a Tracer before the change and waits for the next
 * load after it. Listings are bound by key as AvailablePlugin objects. The page also covers the
 * purchased-plugins tab, the sign-in and evaluation dialogs, and leaving safe mode.
 */
package com.atlassian.upm.pageobjects;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.upm.test.TestPlugins;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;

/**
 * The plugin manager's marketplace page: the listings of one filter or search, or one listing alone.
 */
public class PluginMarketplace extends UpmPage
{
    /**
     * The marketplace paths start from this one; PurchasedAddonsPage builds its /purchased path on
     * it as well.
     */
    static final String URL = PluginManager.URL + "/marketplace";

    /**
     * The marketplace's lists of listings, each with the path that shows it.
     */
    public enum Filter
    {
        FEATURED("featured"),
        POPULAR("popular"),
        HIGHESTRATED("highest-rated"),
        TOPGROSSING("top-grossing"),
        RECENT("recent"),
        MOST_REQUESTED("most-requested");

        /**
         * Serves both as the path segment in the filter constructor and as the option value
         * matched in #upm-marketplace-filter.
         */
        private final String value;

        Filter(String value)
        {
            this.value = value;
        }
    }

    /**
     * Which listings a list shows by price.
     */
    public enum CostFilter
    {
        PAID_AND_FREE("all"),
        PAID("paid");

        /**
         * Matched against the option values of #upm-marketplace-cost, both when selecting and when
         * checking the selection.
         */
        private final String value;

        CostFilter(String value)
        {
            this.value = value;
        }
    }

    /**
     * The page of one plugin's listing.
     */
    public static class SinglePluginView
    {
        /**
         * Read by the PluginMarketplace constructor, which opens the /plugins/ path followed by
         * this key.
         */
        private final String pluginKey;

        public SinglePluginView(String pluginKey)
        {
            this.pluginKey = pluginKey;
        }
    }

    public PluginMarketplace()
    {
        super(URL);
    }

    public PluginMarketplace(Filter filter)
    {
        super(URL + "/" + filter.value);
    }

    public PluginMarketplace(String searchTerm)
    {
        // Encoded as UTF-8 form data, so "jira agile" becomes q=jira+agile.
        super(URL + "/search?q=" + URLEncoder.encode(searchTerm, StandardCharsets.UTF_8));
    }

    public PluginMarketplace(SinglePluginView view)
    {
        super(URL + "/plugins/" + view.pluginKey);
    }

    private PageElement list()
    {
        return elementFinder.find(By.id("upm-marketplace-plugins"));
    }

    /**
     * Runs the change, then waits until the page has loaded its list again.
     */
    private PluginMarketplace reloadingList(Runnable change)
    {
        // The mark is taken before the change runs, so waitForNextLoad waits for the load the
        // change causes and not for one that had already finished.
        Tracer tracer = Tracer.mark(elementFinder);
        change.run();
        tracer.waitForNextLoad();
        return this;
    }

    private static String option(String value)
    {
        return "option[value='" + value + "']";
    }

    public PluginMarketplace show(Filter filter)
    {
        // Returns at once when the filter is already selected, so the click and the reload wait
        // happen only when choosing the option changes the select's value.
        return isFilterSelected(filter) ? this : reloadingList(() -> elementFinder.find(By.cssSelector("#upm-marketplace-filter " + option(filter.value))).click());
    }

    public PluginMarketplace selectCost(CostFilter cost)
    {
        // Same pattern as show: no click and no wait when the cost option already matches.
        return costOptionIsSelected(cost) ? this : reloadingList(() -> elementFinder.find(By.cssSelector("#upm-marketplace-cost " + option(cost.value))).click());
    }

    public boolean isFilterSelected(Filter filter)
    {
        return filter.value.equals(elementFinder.find(By.id("upm-marketplace-filter")).getValue());
    }

    public boolean costOptionIsSelected(CostFilter cost)
    {
        return cost.value.equals(elementFinder.find(By.id("upm-marketplace-cost")).getValue());
    }

    public boolean filterFormIsVisible()
    {
        return isVisible("upm-marketplace-filters");
    }

    private PageElement searchBox()
    {
        return elementFinder.find(By.id("upm-marketplace-search"));
    }

    public void doSearch(String query)
    {
        // Enter submits the query, and typing into a cleared box makes the search this text alone.
        reloadingList(() -> searchBox().clear().type(query, Keys.ENTER));
    }

    public void doSearchNoResults(String query)
    {
        doSearch(query);
        // After the list reloads, also waits for the no-results element, for searches expected to
        // find nothing.
        Poller.waitUntilTrue(elementFinder.find(By.id("upm-marketplace-no-results")).timed().isVisible());
    }

    public void clearSearch()
    {
        // A box that is already empty is left alone, so no reload is awaited.
        if (!searchBox().getValue().isEmpty())
        {
            reloadingList(() -> searchBox().clear().type(Keys.ENTER));
        }
    }

    public boolean hasSearchQuery()
    {
        // Trimmed first, so a box holding only spaces counts as no query.
        return !searchBox().getValue().trim().isEmpty();
    }

    public String getNoResultsMessage()
    {
        return textOf("upm-marketplace-no-results");
    }

    public AvailablePlugin getPlugin(TestPlugins plugin)
    {
        return getPlugin(plugin.getKey());
    }

    public AvailablePlugin getPlugin(String pluginKey)
    {
        return pageBinder.bind(AvailablePlugin.class, pluginKey);
    }

    public boolean contains(TestPlugins plugin)
    {
        // Checks presence in the listings list; isPluginVisible below also requires the row to be
        // displayed, and a row can be present yet hidden.
        return list().find(By.cssSelector(PluginRow.selector(plugin.getKey()))).isPresent();
    }

    public boolean isPluginVisible(TestPlugins plugin)
    {
        return list().find(By.cssSelector(PluginRow.selector(plugin.getKey()))).isVisible();
    }

    private List<String> names()
    {
        return textsOf("#upm-marketplace-plugins .upm-plugin .upm-plugin-name");
    }

    public String getPluginTitleAtRow(int row)
    {
        // The row is a 0-based index into the displayed names in page order; an index past the end
        // makes List.get throw IndexOutOfBoundsException.
        return names().get(row);
    }

    public long getDisplayedAddonCount()
    {
        return names().size();
    }

    /**
     * Shows the listings of the plugin's first category, through the category link of its row.
     */
    public void loadAddonsFirstCategory(TestPlugins plugin)
    {
        AvailablePlugin row = getPlugin(plugin);
        // The row is bound before the reload mark, and the category link is clicked inside
        // reloadingList, so this returns after the category's listings have loaded.
        reloadingList(row::clickCategoryLink);
    }

    private PageElement singlePluginView()
    {
        return elementFinder.find(By.id("upm-single-plugin-view"));
    }

    public boolean isShowingSinglePluginView()
    {
        return singlePluginView().isVisible();
    }

    public boolean isPluginVisibleInSinglePluginView(TestPlugins plugin)
    {
        return singlePluginView().find(By.cssSelector(PluginRow.selector(plugin.getKey()))).isVisible();
    }

    public AvailablePlugin getPluginInSinglePluginView(String pluginKey)
    {
        // Waits for the single-listing container to show before binding the listing by key.
        Poller.waitUntilTrue(singlePluginView().timed().isVisible());
        return getPlugin(pluginKey);
    }

    public void clickSinglePluginBackLink()
    {
        click("upm-single-plugin-back");
        // Returns only once the listings list is visible again.
        Poller.waitUntilTrue(list().timed().isVisible());
    }

    public PurchasedAddonsPage openPurchasedAddonsPage()
    {
        click("upm-tab-purchased-addons");
        return pageBinder.bind(PurchasedAddonsPage.class);
    }

    public boolean isPluginRequestsDisabledMessageShowing()
    {
        return isVisible("upm-requests-disabled-banner");
    }

    public String getPendingTasksText()
    {
        return textOf("upm-pending-tasks");
    }

    public void waitUntilProgressDialogShowing()
    {
        Poller.waitUntilTrue(elementFinder.find(By.id("upm-progress-dialog")).timed().isVisible());
    }

    public boolean isCancelRequiresRestartVisible(String pluginKey)
    {
        return elementFinder.find(By.cssSelector("#upm-requires-restart " + PluginRow.selector(pluginKey) + " .upm-cancel")).isVisible();
    }

    public AtlassianIdDialog waitForAtlassianIdDialog()
    {
        return pageBinder.bind(AtlassianIdDialog.class);
    }

    public EvalEulaDialog waitForEvalEulaDialog()
    {
        return pageBinder.bind(EvalEulaDialog.class);
    }

    /**
     * Leaves safe mode keeping the plugins as they are now, and waits until the page shows it has.
     */
    public void exitSafeModeWithCurrentConfigAndWait()
    {
        exitSafeMode("upm-safe-mode-exit-keep");
    }

    /**
     * Leaves safe mode bringing back the plugins' state from before it, and waits until the page shows it has.
     */
    public void exitSafeModeWithPreviousConfigAndWait()
    {
        exitSafeMode("upm-safe-mode-exit-restore");
    }

    private void exitSafeMode(String linkId)
    {
        click(linkId);
        // After the click, one of two states follows: safe mode has already ended, or a
        // confirmation dialog shows. The wait accepts either.
        waitUntil(() -> !isSafeModeEnabled() || elementFinder.find(By.cssSelector(ConfirmDialog.SELECTOR)).isVisible());
        // Still being in safe mode here means the dialog appeared, so it is confirmed and a second
        // wait runs until safe mode ends.
        if (isSafeModeEnabled())
        {
            pageBinder.bind(ConfirmDialog.class).confirm();
            waitUntil(() -> !isSafeModeEnabled());
        }
    }
}
