/*
 * Points the product's Marketplace base URL at an address with no Marketplace behind it, once for
 * the whole class. It then checks on the plugin manager page that Marketplace is reported
 * unreachable, while opening an installed test plugin's details still works.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.pageobjects.InstalledPlugin;
import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.UpmUiTestBase;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static com.atlassian.upm.test.rule.TestRules.setupRule;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class MarketplaceUnavailableTest extends UpmUiTestBase
{
    private static final String MARKETPLACE_UNAVAILABLE_URL = "http://localhost:1800";
    private static final PageState<PluginManager> TEST_PAGE = pageState(PluginManager.class);
    private static final String TEST_PLUGIN_KEY = "test-plugin-v1-classpath";

    /**
     * As a class rule this runs once before any test, so the URL is already changed when the
     * per-test page rule opens the page.
     */
    @ClassRule
    public static TestRule setupData = setupRule(asSysadmin, (RestTester.UnsafeTestTask) operations -> {
        operations.setMpacBaseUrl(MARKETPLACE_UNAVAILABLE_URL);
    });

    @Rule
    public TestRule pageRule = pageStateRule(TEST_PAGE);

    @Test
    @TestGroups("confluence*")
    public void getPluginDetails_whenMarketPlaceDoesNotRespond_shouldNotAffectTheDetailsRetrieval()
    {
        PluginManager pluginManagerPage = TEST_PAGE.getPage();
        InstalledPlugin plugin = pluginManagerPage.getPlugin(TEST_PLUGIN_KEY);
        // A precondition: the test only means something if the page really sees Marketplace as
        // unreachable.
        assertFalse(pluginManagerPage.isPacReachable());

        try
        {
            plugin.openPluginDetails();
        }
        catch (AssertionError error)
        {
            fail(error.getMessage());
        }
    }
}
