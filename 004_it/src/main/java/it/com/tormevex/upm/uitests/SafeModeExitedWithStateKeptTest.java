/*
 * Checks the plugin manager page after safe mode is entered and then left with the current
 * configuration. The class rule fakes Marketplace versions, records the enabled state of all
 * plugins, and installs INSTALLABLE. @BeforeClass then toggles safe mode through the page and
 * verifies it ended. Tests read the one page without reloading it, expecting the UI back to normal
 * while INSTALLABLE, switched off by safe mode, stays off.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.UpmUpdates;
import com.atlassian.upm.test.rule.TestRules;
import com.google.common.base.Preconditions;

import java.io.IOException;

import org.codehaus.jettison.json.JSONException;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

@TestGroups(excludes = { "bamboo*", "fecru*", "stash-v1.2", "stash-v1.3", "stash-v2.0" }, reason = "UPM-1183 ui tests are disabled for bamboo and fecru + UPM-2867")
public class SafeModeExitedWithStateKeptTest extends UpmUiTestBase
{
    @ClassRule
    public static TestRule setupData = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask()
    {
        public void run(RestTester.StateChangingOperations ops) throws Exception
        {
            ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides().plugins(
                    MpacOverrides.fakePlugin(TestPlugins.INSTALLABLE).versions("1.0", "1.1"),
                    MpacOverrides.fakePlugin(TestPlugins.UPM).versions("*CURRENT*", UpmUpdates.getUpmHigherAvailableVersion(), UpmUpdates.getUpmHighestUnavailableVersion())));

            // Called before the install below, so INSTALLABLE is added only after the enabled
            // states are recorded.
            ops.rememberEnabledStateOfAllPlugins();
            ops.installPluginsAndVerify(TestPlugins.INSTALLABLE);
        }
    });
    
    private static PageState<PluginManager> testPage = PageState.pageState(PluginManager.class);

    @ClassRule @Rule
    public static TestRule pageRule = TestRules.pageStateRule(testPage).reloadForEachTest(false);
    
    @BeforeClass
    public static void loadPageAndEnterThenExitSafeMode()
    {
        // Requires the banner before safe mode so selfUpdateBannerReappearsAfterExitingSafeMode
        // tests a real return; fails the class with IllegalStateException otherwise.
        Preconditions.checkState(testPage.getPage().isSelfUpdateBannerVisible());
        testPage.getPage().enableSafeModeAndWait();
        // Keeping the current configuration leaves the plugins safe mode disabled still disabled,
        // which previouslyEnabledPluginIsStillDisabled asserts.
        testPage.getPage().exitSafeModeWithCurrentConfigAndWait();
        //sanity check: is safe mode indeed turned off?
        Preconditions.checkState(!testPage.getPage().isSafeModeEnabled());
    }
    
    @Test
    public void exitingSafeModeRemovesUiFromSafeModeState()
    {
        Assert.assertFalse(testPage.getPage().isSafeModeEnabled());
    }
    
    @Test
    public void selfUpdateBannerReappearsAfterExitingSafeMode()
    {
        // Waits for the banner to load before asserting, since it need not be present as soon as
        // safe mode is reported off.
        testPage.getPage().waitForSelfUpdateBannerToLoad();
        Assert.assertTrue(testPage.getPage().isSelfUpdateBannerVisible());
    }
    
    @Test
    public void exitingSafeModeShowsEnableSafeModeLink()
    {
        Assert.assertTrue(testPage.getPage().canEnableSafeMode());
    }
    
    @Test
    public void exitingSafeModeEnablesUpdateAllButton() throws IOException 
    {
        Assert.assertFalse(testPage.getPage().isUpdateAllButtonDisabled());
    }
    
    @Test
    public void exitingSafeModeEnablesUpdatePluginButton() throws IOException
    {
        Assert.assertTrue(testPage.getPage().isUpdatablePluginUpdatable());
    }
    
    @Test
    public void previouslyEnabledPluginIsStillDisabled() throws JSONException 
    {
        Assert.assertFalse(testPage.getPage().getPlugin(TestPlugins.INSTALLABLE).isEnabled());
    }
}
