/*
 * Opens the marketplace page with the page parameter "marketplace", which the tests expect to act
 * as a search term. The search view appears, MARKETPLACE is found and INSTALLABLE is not. The page
 * is shared and not reloaded between tests, and the last test switches to FEATURED and then
 * searches "osgi", expecting OSGI_BUNDLE.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.pageobjects.PluginMarketplace;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.pageobjects.PluginMarketplace.Filter.FEATURED;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@TestGroups(
        excludes = { "bamboo*", "fecru*" },
        reason = "UPM-1183 ui tests are disabled for bamboo and fecru"
)
public class InstallTabWithSearchTermTest extends UpmUiTestBase
{
    // The page parameter is applied when the shared page is loaded, so the first three tests see
    // its search results without searching themselves.
    private static PageState<PluginMarketplace> testPage = PageState.pageState(PluginMarketplace.class).withPageParams("marketplace");

    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage).reloadForEachTest(false);

    @Test
    public void assertThatGivingASearchTermRequestParameterCausesTheSearchResultsViewToAppear() throws Exception
    {
        assertTrue(testPage.getPage().hasSearchQuery());
    }

    @Test
    public void assertThatGivingASearchTermRequestParameterSetToMarketplaceFindsMarketplacePlugin() throws Exception
    {
        assertTrue(testPage.getPage().isPluginVisible(TestPlugins.MARKETPLACE));
    }

    @Test
    public void assertThatGivingASearchTermRequestParameterSetToMarketplaceDoesNotFindInstallablePlugin() throws Exception
    {
        assertFalse(testPage.getPage().isPluginVisible(TestPlugins.INSTALLABLE));
    }

    @Test
    public void assertSearchingWithCategoryAndQueryReturnsExpectedResults() throws Exception
    {
        testPage.getPage().show(FEATURED);
        // The category is selected first so that the search runs within it.
        testPage.getPage().doSearch("osgi");

        assertTrue(testPage.getPage().isPluginVisible(TestPlugins.OSGI_BUNDLE));
    }
}
