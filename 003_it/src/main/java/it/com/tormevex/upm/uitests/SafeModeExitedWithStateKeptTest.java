/*
 * Checks the plugin manager UI after safe mode is left with the current plugin state kept. Setup
 * sets the fake Marketplace versions and snapshots every plugin's enabled state. It then installs
 * INSTALLABLE, enters safe mode, and exits while keeping the safe-mode state. Because the page is
 * not reloaded between tests, all tests share one loaded page. A test that changes category can
 * leave the page there for any test that runs after it.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.upm.pageobjects.ManageExistingCategory;
import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import java.io.IOException;

import org.codehaus.jettison.json.JSONException;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class SafeModeExitedWithStateKeptTest extends UpmUiTestBase
{
    @ClassRule
    public static TestRule setupData = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask() {
        public void run(RestTester.StateChangingOperations ops) throws Exception {
            // These are the same overrides as the safe-mode test, giving an update for INSTALLABLE
            // and a higher UPM for the self-update banner.
            ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides().plugins(
                    MpacOverrides.fakePlugin(TestPlugins.INSTALLABLE).versions("1.0", "1.1"),
                    MpacOverrides.fakePlugin(TestPlugins.UPM).versions("*CURRENT*", "*HIGHER*")));
            
            // The snapshot is taken before INSTALLABLE is installed, so that plugin is not part of
            // the remembered state.
            ops.rememberEnabledStateOfAllPlugins();
            
            ops.installPluginsAndVerify(TestPlugins.INSTALLABLE); // this plugin should be disabled after we exit safe mode
            
            ops.enterSafeMode();
            
            // Keeping the state leaves plugins as safe mode set them, rather than restoring the
            // snapshot.
            ops.exitSafeModeAndKeepState();
        }
    });
    
    private static PageState<PluginManager> testPage = PageState.pageState(PluginManager.class)
            .withPageParams(ManageExistingCategory.USER_INSTALLED);
    
    @ClassRule
    @Rule
    public static TestRule pageRule = TestRules.pageStateRule(testPage).reloadForEachTest(false);
    
    @Test
    public void exitingSafeModeRemovesUiFromSafeModeState()
    {
        Assert.assertFalse(testPage.getPage().isSafeModeEnabled());
    }
    
    @Test
    public void selfUpdateBannerReappearsAfterExitingSafeMode() {
        // Waits before asserting, so the check does not run before the banner has finished
        // loading.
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
        // Switches to action-required, where the update-all button is shown.
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);

        Assert.assertFalse(testPage.getPage().isUpdateAllButtonDisabled());
    }
    
    @Test
    public void exitingSafeModeEnablesUpdatePluginButton() throws IOException
    {
        // This is the same check that fails in safe mode, expected to pass now that updates are
        // allowed again.
        Assert.assertTrue(testPage.getPage().isUpdatablePluginUpdatable());
    }
    
    @Test
    public void previouslyEnabledPluginIsStillDisabled() throws JSONException
    {
        // Asserts not-enabled rather than disabled, to confirm the kept state did not re-enable
        // the plugin.
        Assert.assertFalse(testPage.getPage().getPlugin(TestPlugins.INSTALLABLE).isEnabled());
    }
}
