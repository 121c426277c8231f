/*
 * Enters safe mode over REST in the class rule, so the marketplace page loads already in safe
 * mode. @BeforeClass then leaves it through the page with the previous configuration. The single
 * test reads that same page, which is not reloaded, and expects safe mode off. Unlike the
 * state-kept variant, no enabled-state snapshot is recorded first.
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
 * Exits safe mode with the previous configuration on a marketplace page and checks that the UI leaves the safe mode state.
 */
@TestGroups(excludes = { "bamboo*", "fecru*" }, reason = "UPM-1183 ui tests are disabled for bamboo and fecru + UPM-2867")
public class SafeModeExitedWithStateRestoredTestOnMarketplacePage extends UpmUiTestBase
{
    @ClassRule
    public static TestRule enterSafeMode = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask()
    {
        public void run(RestTester.StateChangingOperations ops) throws Exception
        {
            ops.enterSafeMode();
        }
    });
    
    private static PageState<PluginMarketplace> testPage = PageState.pageState(PluginMarketplace.class);

    @ClassRule @Rule
    public static TestRule pageRule = TestRules.pageStateRule(testPage).reloadForEachTest(false);
    
    @BeforeClass
    public static void exitSafeMode() throws Exception
    {
        // Waits for the exit to finish, so the test sees the final state rather than a transition.
        testPage.getPage().exitSafeModeWithPreviousConfigAndWait();
    }

    @Test
    public void exitingSafeModeRemovesUiFromSafeModeState()
    {
        Assert.assertFalse(testPage.getPage().isSafeModeEnabled());
    }
}
