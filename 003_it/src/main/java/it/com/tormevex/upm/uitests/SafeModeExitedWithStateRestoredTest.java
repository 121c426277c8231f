/*
 * Checks the plugin manager UI after safe mode is left with the saved configuration restored.
 * Setup sets the fake Marketplace versions and installs INSTALLABLE while it is enabled. It then
 * enters safe mode and exits with the configuration restored, so the plugin should be enabled
 * again. Unlike the kept-state test, setup makes no rememberEnabledStateOfAllPlugins call. All
 * tests share one page that is not reloaded between them.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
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

public class SafeModeExitedWithStateRestoredTest extends UpmUiTestBase
{
    @ClassRule
    public static TestRule setupData = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask() {
        public void run(RestTester.StateChangingOperations ops) throws Exception {
            // INSTALLABLE is offered at 1.0 and 1.1 so the update controls have something to act
            // on. UPM is offered higher so the self-update banner can appear.
            ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides().plugins(
                    MpacOverrides.fakePlugin(TestPlugins.INSTALLABLE).versions("1.0", "1.1"),
                    MpacOverrides.fakePlugin(TestPlugins.UPM).versions("*CURRENT*", "*HIGHER*")));
            
            ops.installPluginsAndVerify(TestPlugins.INSTALLABLE); // this plugin should be enabled after we exit safe mode
            
            // Safe mode is entered after the install, so INSTALLABLE is part of the configuration
            // that gets saved.
            ops.enterSafeMode();
            
            // Restoring brings back the enabled states from before safe mode, which is the
            // opposite of the kept-state test.
            ops.exitSafeModeAndRestoreSavedConfiguration();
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
        // The banner is waited for before being checked, so the assertion does not run ahead of
        // it.
        testPage.getPage().waitForSelfUpdateBannerToLoad();
        Assert.assertTrue(testPage.getPage().isSelfUpdateBannerVisible());
    }
    
    @Test
    public void exitingSafeModeShowsEnableSafeModeLink()
    {
        Assert.assertTrue(testPage.getPage().canEnableSafeMode());
    }
    
    @Test
    @TestGroups(excludes = "refapp*", reason = "Refapp is missing update all button")
    public void exitingSafeModeEnablesUpdateAllButton() throws IOException
    {
        // The update-all button lives on the action-required category. This switch can leave the
        // page there for later tests.
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);

        Assert.assertFalse(testPage.getPage().isUpdateAllButtonDisabled());
    }
    
    @Test
    public void exitingSafeModeEnablesUpdatePluginButton() throws IOException
    {
        // Expects the update control to be usable again, since INSTALLABLE has 1.1 on offer.
        Assert.assertTrue(testPage.getPage().isUpdatablePluginUpdatable());
    }
    
    @Test
    public void previouslyEnabledPluginIsEnabledAgain() throws JSONException
    {
        // INSTALLABLE was enabled when safe mode started, so restoring the configuration should
        // enable it again.
        Assert.assertTrue(testPage.getPage().getPlugin(TestPlugins.INSTALLABLE).isEnabled());
    }
}
