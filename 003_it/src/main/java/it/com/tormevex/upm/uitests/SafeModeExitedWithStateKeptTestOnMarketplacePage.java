/*
 * Leaves safe mode through the Marketplace page instead of through REST, keeping the current
 * configuration, and checks that the page is no longer in safe mode. Setup snapshots plugin states
 * and enters safe mode over REST. The @BeforeClass method then drives the page to exit before the
 * single test runs. The class is excluded from refapp test groups.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.pageobjects.PluginMarketplace;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

@TestGroups(excludes = "refapp*", reason = "Webdriver issue - user is never redirected to manage addons page")
public class SafeModeExitedWithStateKeptTestOnMarketplacePage extends UpmUiTestBase {
    @ClassRule
    public static TestRule enterSafeMode = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask() {
        public void run(RestTester.StateChangingOperations ops) throws Exception {
            // The snapshot must exist before safe mode is entered so there is a previous
            // configuration recorded.
            ops.rememberEnabledStateOfAllPlugins();
            ops.enterSafeMode();
        }
    });

    /**
     * No page params are given, so the Marketplace page opens with its defaults.
     */
    private static PageState<PluginMarketplace> testPage = PageState.pageState(PluginMarketplace.class);

    @ClassRule
    @Rule
    public static TestRule pageRule = TestRules.pageStateRule(testPage).reloadForEachTest(false);

    @BeforeClass
    public static void loadPageAndExitSafeMode() throws Exception {
        // JUnit 4 runs class rules around @BeforeClass, so safe mode has already been entered when
        // this runs. The wait lets the exit finish before any test reads the page.
        testPage.getPage().exitSafeModeWithCurrentConfigAndWait();
    }

    @Test
    public void exitingSafeModeRemovesUiFromSafeModeState() {
        Assert.assertFalse(testPage.getPage().isSafeModeEnabled());
    }
}
