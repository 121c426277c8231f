/*
 * Tests UPM self-update on the plugin manager page. The class rule fakes Marketplace so that a
 * version above the current UPM exists. The page rule, registered per test here, supplies the page
 * each test uses. Tests check who sees the self-update banner, that uploading the higher jar
 * installs that version, and that uploading the current jar afterwards is refused as a downgrade.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.upm.pageobjects.InstalledPlugin;
import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.TestUser;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.UpmUpdates;
import com.atlassian.upm.test.rule.TestRules;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

@TestGroups(excludes = { "bamboo*", "fecru*" }, reason = "UPM-1183 ui tests are disabled for bamboo and fecru")
public class SelfUpdateTest extends UpmUiTestBase 
{
    @ClassRule
    public static TestRule setupData = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask()
    {
        public void run(RestTester.StateChangingOperations ops) throws Exception
        {
            ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides().plugins(
                    MpacOverrides.fakePlugin(TestPlugins.UPM).versions("*CURRENT*",UpmUpdates.getUpmHigherAvailableVersion())));
        }
    });

    private static PageState<PluginManager> testPage = PageState.pageState(PluginManager.class);

    // Registered only as a per-test rule, unlike the safe mode classes, which also use it as a
    // class rule with per-test reload turned off.
    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage);

    @Test
    public void assertThatSelfUpdateBannerIsVisibleToSysadmin() throws Exception
    {
        Assert.assertTrue(testPage.getPage().isSelfUpdateBannerVisible());
    }

    @Test
    public void assertThatSelfUpdateBannerIsNotVisibleToAdmin() throws Exception
    {
        // Switches the page to a regular admin, a user who is not sysadmin, for whom the banner
        // must not show.
        testPage.changeUser(TestUser.REGULAR_ADMIN);
        Assert.assertFalse(testPage.getPage().isSelfUpdateBannerVisible());
    }

    @Test
    public void assertThatSelfUpdateFromFileIsSuccessful() throws Exception
    {
        testPage.getPage().uploadSelfUpdatePlugin(UpmUpdates.getUpmHigherAvailableVersionJar());

        Assert.assertTrue(testPage.getPage().hasRequiresRefreshMessage());

        InstalledPlugin upmPlugin = testPage.getPage().navigateToAndExpandExistingPlugin(TestPlugins.UPM);

        // The version shown in the plugin details must equal the higher version the fake
        // Marketplace offers, proving the uploaded jar was installed.
        Assert.assertEquals(UpmUpdates.getUpmHigherAvailableVersion(), upmPlugin.openPluginDetails().getVersion());
    }

    @Test
    public void assertThatSelfDowngradeIsDisallowed() throws Exception
    {
        testPage.getPage().uploadSelfUpdatePlugin(UpmUpdates.getUpmHigherAvailableVersionJar());

        // Reloads after the first upload, which leaves a requires-refresh message as the previous
        // test asserts, so the second upload happens on a fresh page.
        testPage.reload();

        testPage.getPage().uploadSelfUpdatePlugin(UpmUpdates.getUpmCurrentVersionJar());

        // The error text is matched by substring, so surrounding wording can change without
        // failing the test.
        MatcherAssert.assertThat(testPage.getPage().getErrorMessageText(), Matchers.containsString("Cannot install a lower version"));
    }
}
