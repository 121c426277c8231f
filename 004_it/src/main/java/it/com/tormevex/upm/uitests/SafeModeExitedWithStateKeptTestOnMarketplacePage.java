/*
 * Unlike the plugin manager variant, safe mode is entered over REST in the class rule, after
 * recording plugin enabled states, so the marketplace page opens already in safe mode.
 * @BeforeClass leaves it through the page, keeping the current configuration. The single test
 * reads the same page, which is not reloaded.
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

/**
 * Exits safe mode with the current configuration on a marketplace page and checks that the UI leaves the safe mode state.
 */
@TestGroups(excludes = { "bamboo*", "fecru*" }, reason = "UPM-1183 ui tests are disabled for bamboo and fecru + UPM-2867")
public class SafeModeExitedWithStateKeptTestOnMarketplacePage extends UpmUiTestBase
{
    @ClassRule
    public static TestRule enterSafeMode = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask()
    {
        public void run(RestTester.StateChangingOperations ops) throws Exception
        {
            ops.rememberEnabledStateOfAllPlugins();
            ops.enterSafeMode();
        }
    });
    
    private static PageState<PluginMarketplace> testPage = PageState.pageState(PluginMarketplace.class);

    @ClassRule @Rule
    public static TestRule pageRule = TestRules.pageStateRule(testPage).reloadForEachTest(false);
    
    @BeforeClass
    public static void loadPageAndExitSafeMode() throws Exception
    {
        // No banner precondition here: the page loads straight into safe mode, and the exit waits
        // for completion before the test reads the state.
        testPage.getPage().exitSafeModeWithCurrentConfigAndWait();
    }

    @Test
    public void exitingSafeModeRemovesUiFromSafeModeState()
    {
        Assert.assertFalse(testPage.getPage().isSafeModeEnabled());
    }
}
