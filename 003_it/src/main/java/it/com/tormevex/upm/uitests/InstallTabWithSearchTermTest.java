/*
 * Checks that opening the marketplace page with the page parameter "marketplace" shows search
 * results for that term: the MARKETPLACE plugin is listed and INSTALLABLE is not. The page is not
 * reloaded between tests, so the first three tests read the same initial results. The last test
 * changes the filter and searches, then resets the page state in finally.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.upm.pageobjects.PluginMarketplace;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.pageobjects.PluginMarketplace.Filter.FEATURED;
import static com.atlassian.upm.test.TestPlugins.INSTALLABLE;
import static com.atlassian.upm.test.TestPlugins.MARKETPLACE;
import static com.atlassian.upm.test.TestPlugins.OSGI_BUNDLE;
import static com.atlassian.upm.test.UpmResourceTestBase.isCareBearServerSpecificPlugin;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InstallTabWithSearchTermTest extends UpmUiTestBase
{
    /**
     * The page parameter acts as the search term, and the tests expect the page to open already
     * showing results for it.
     */
    private static PageState<PluginMarketplace> testPage =
        PageState.pageState(PluginMarketplace.class).withPageParams("marketplace");

    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage).reloadForEachTest(false);

    @Test
    public void assertThatGivingASearchTermRequestParameterCausesTheSearchResultsViewToAppear() throws Exception
    {
        if (!isCareBearServerSpecificPlugin())
        {
            assertTrue(testPage.getPage().hasSearchQuery());
        }
    }

    @Test
    public void assertThatGivingASearchTermRequestParameterSetToMarketplaceFindsMarketplacePlugin() throws Exception
    {
        if (!isCareBearServerSpecificPlugin())
        {
            assertTrue(testPage.getPage().isPluginVisible(MARKETPLACE));
        }
    }

    @Test
    public void assertThatGivingASearchTermRequestParameterSetToMarketplaceDoesNotFindInstallablePlugin() throws Exception
    {
        if (!isCareBearServerSpecificPlugin())
        {
            assertFalse(testPage.getPage().isPluginVisible(INSTALLABLE));
        }
    }

    @Test
    public void assertSearchingWithCategoryAndQueryReturnsExpectedResults() throws Exception
    {
        // The reset runs even when an assertion fails, because this test changes the filter and
        // search on a page the other tests share without reloading.
        try
        {
            if (!isCareBearServerSpecificPlugin())
            {
                // Selects FEATURED before searching, so the search for "osgi" runs with a category
                // already chosen.
                testPage.getPage().show(FEATURED);
                testPage.getPage().doSearch("osgi");
                assertTrue(testPage.getPage().isPluginVisible(OSGI_BUNDLE));
            }
        }
        finally
        {
            testPage.reset();
        }
    }
}
