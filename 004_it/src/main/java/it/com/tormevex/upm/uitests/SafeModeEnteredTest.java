/*
 * Runs UI checks against the plugin manager page while safe mode is on. A class rule installs two
 * test plugins over REST and fakes Marketplace versions. @BeforeClass, which JUnit runs inside the
 * class rules, then confirms the self-update banner shows and turns safe mode on through the page.
 * Each test only reads that one shared page, which is not reloaded between tests. @AfterClass
 * leaves safe mode with the previous configuration and fails if safe mode is still on.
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
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

@TestGroups(excludes = { "bamboo*", "fecru*", "stash-v1.2", "stash-v1.3", "stash-v2.0" }, reason = "UPM-1183 ui tests are disabled for bamboo and fecru + UPM-2867")
public class SafeModeEnteredTest extends UpmUiTestBase
{
    @ClassRule
    public static TestRule setupData = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask()
    {
        public void run(RestTester.StateChangingOperations ops) throws Exception
        {
            ops.installPluginsAndVerify(TestPlugins.INSTALLABLE);
            ops.installPluginsAndVerify(TestPlugins.MARKETPLACE);

            // Offers INSTALLABLE a 1.1 alongside 1.0, and UPM versions beyond the current one, so
            // the update buttons and self-update banner have updates to reflect.
            ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides().plugins(
                    MpacOverrides.fakePlugin(TestPlugins.INSTALLABLE).versions("1.0", "1.1"),
                    MpacOverrides.fakePlugin(TestPlugins.UPM).versions("*CURRENT*",UpmUpdates.getUpmHigherAvailableVersion(), UpmUpdates.getUpmHighestUnavailableVersion())));
        }
    });

    // Protected so SafeModeEnteredWithReloadTest can reload this same page; its @BeforeClass runs
    // after this class's, so the reload happens once safe mode is already on.
    protected static PageState<PluginManager> testPage = PageState.pageState(PluginManager.class);

    @ClassRule @Rule
    public static TestRule pageRule = TestRules.pageStateRule(testPage).reloadForEachTest(false);

    @BeforeClass
    public static void loadPageAndEnterSafeMode()
    {
        // The banner must be visible before safe mode starts, otherwise selfUpdateBannerIsHidden
        // would pass trivially; checkState throws IllegalStateException and fails the whole class.
        Preconditions.checkState(testPage.getPage().isSelfUpdateBannerVisible());
        testPage.getPage().enableSafeModeAndWait();
    }

    @AfterClass
    public static void exitSafeMode() throws Exception
    {
        testPage.getPage().exitSafeModeWithPreviousConfigAndWait();
        //sanity check: is safe mode indeed turned off?
        Preconditions.checkState(!testPage.getPage().isSafeModeEnabled());
    }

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
        Assert.assertFalse(testPage.getPage().isSelfUpdateBannerVisible());
    }

    @Test
    public void safeModeDisablesUpdateAllButton()
    {
        Assert.assertTrue(testPage.getPage().isUpdateAllButtonDisabled()); 
    }

    @Test
    public void feedbackDialogIsNotShownInSafeMode()
    {
        // MARKETPLACE is user-installed and so disabled in safe mode; enabling it first gives the
        // disable something to act on, and it ends disabled again so the shared page stays as the
        // other tests expect.
        testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).enable();
        testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).disable();
        Assert.assertFalse(testPage.getPage().isFeedbackDialogVisible());
    }

    @Test
    public void safeModeDisablesUpdatePluginButton() throws IOException
    {
        Assert.assertFalse(testPage.getPage().isUpdatablePluginUpdatable());
    }

    @Test
    public void userInstalledPluginIsDisabled() throws JSONException
    {
        // INSTALLABLE was installed by the setup rule before safe mode began, so a disabled state
        // here comes from entering safe mode.
        Assert.assertTrue(testPage.getPage().getPlugin(TestPlugins.INSTALLABLE).isDisabled());
    }
}
