/*
 * Checks the plugin manager UI while the server is in safe mode. The class-level setup rule
 * installs two test plugins, makes the fake Marketplace offer newer versions of INSTALLABLE and
 * UPM, and then enters safe mode. Every test then reads the shared testPage, which starts on the
 * user-installed category. Some tests switch category or toggle a plugin, so a new test should not
 * assume the page is still where the setup left it. SafeModeEnteredWithReloadTest reruns these
 * same tests after reloading the page once.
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

import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class SafeModeEnteredTest extends UpmUiTestBase
{
    @ClassRule
    public static TestRule setupData = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask()
    {
        public void run(RestTester.StateChangingOperations ops) throws Exception
        {
            ops.installPluginsAndVerify(TestPlugins.INSTALLABLE);
            
            // feedbackDialogIsNotShownInSafeMode later enables and disables this plugin through
            // the page.
            ops.installPluginsAndVerify(TestPlugins.MARKETPLACE); // make this plugin present in the list
            
            // INSTALLABLE is offered at 1.0 and 1.1, so it has an update available. UPM is offered
            // at its current version and a higher one, so a self-update would be on offer outside
            // safe mode.
            ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides().plugins(
                MpacOverrides.fakePlugin(TestPlugins.INSTALLABLE).versions("1.0", "1.1"),
                MpacOverrides.fakePlugin(TestPlugins.UPM).versions("*CURRENT*", "*HIGHER*")));
        
            // Called last, so both plugins are already installed when safe mode starts.
            // userInstalledPluginIsDisabled relies on INSTALLABLE existing at that point.
            ops.enterSafeMode();
        }
    });
    
    /**
     * Protected so the reloading subclass can reach the same page state.
     */
    protected static PageState<PluginManager> testPage = PageState.pageState(PluginManager.class)
            .withPageParams(ManageExistingCategory.USER_INSTALLED);
    
    @ClassRule
    @Rule
    public static TestRule pageRule = TestRules.pageStateRule(testPage);
    
    @Test
    public void uiIsInSafeModeState()
    {
        Assert.assertTrue(testPage.getPage().isSafeModeEnabled());
    }
    
    @Test
    public void exitSafeModeLinksAreShown()
    {
        Assert.assertTrue(testPage.getPage().canExitSafeMode());        
    }
    
    @Test
    public void selfUpdateBannerIsHidden()
    {
        // The banner must stay hidden even though the overrides offer a higher UPM version.
        Assert.assertFalse(testPage.getPage().isSelfUpdateBannerVisible());
    }
    
    @Test
    public void safeModeDisablesUpdateAllButton()
    {
        // The update-all button is checked on the action-required category, not on the starting
        // user-installed one.
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);

        Assert.assertTrue(testPage.getPage().isUpdateAllButtonDisabled());
    }

    @Test
    public void feedbackDialogIsNotShownInSafeMode() throws Exception
    {
        // MARKETPLACE is enabled over REST first, so it is enabled before the page is asked to
        // disable it.
        asSysadmin.ops.enablePlugin(TestPlugins.MARKETPLACE);
        // Switches back to user-installed, because an earlier test may have left the page on
        // another category.
        testPage.changePageParams(ManageExistingCategory.USER_INSTALLED);
        testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).disable();
        Assert.assertFalse(testPage.getPage().isFeedbackDialogVisible());
    }
    
    @Test
    public void safeModeDisablesUpdatePluginButton() throws IOException
    {
        // INSTALLABLE has version 1.1 on offer, so only safe mode explains the update control
        // being unavailable.
        Assert.assertFalse(testPage.getPage().isUpdatablePluginUpdatable());
    }
    
    @Test
    public void userInstalledPluginIsDisabled()
    {
        // INSTALLABLE was installed before safe mode was entered, and it must now show as
        // disabled.
        Assert.assertTrue(testPage.getPage().getPlugin(TestPlugins.INSTALLABLE).isDisabled());
    }
}
