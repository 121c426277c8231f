/*
 * Leaves safe mode through the Marketplace page, restoring the previous configuration, and checks
 * the page is no longer in safe mode. Setup only enters safe mode over REST. The @BeforeClass
 * method then drives the exit on the page, and the single test inspects the result. The class is
 * excluded from refapp test groups.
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
public class SafeModeExitedWithStateRestoredTestOnMarketplacePage extends UpmUiTestBase {
    @ClassRule
    public static TestRule enterSafeMode = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask() {
        public void run(RestTester.StateChangingOperations ops) throws Exception {
            // No explicit snapshot is taken here. Restoring relies on the configuration saved when
            // safe mode was entered.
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
    public static void exitSafeMode() throws Exception {
        // Class rules wrap @BeforeClass, so safe mode is already on when this runs. The wait lets
        // the page finish exiting before the test asserts.
        testPage.getPage().exitSafeModeWithPreviousConfigAndWait();
    }

    @Test
    public void exitingSafeModeRemovesUiFromSafeModeState() {
        Assert.assertFalse(testPage.getPage().isSafeModeEnabled());
    }
}
