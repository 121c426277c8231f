/*
 * Tests UPM updating itself from the plugin manager. The class setup makes the fake Marketplace
 * list UPM at its current version and at one version higher, produced by
 * PluginVersion.bumpVersion. Each test reads the installed version again and resets the overrides.
 * This matters because the upload and downgrade tests install a higher UPM, which changes what the
 * current version is for tests that run later. The page rule is an instance rule, and each test
 * gets its own temporary folder for repackaged jars.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.upm.pageobjects.InstalledPlugin;
import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.PluginAugmentor;
import com.atlassian.upm.test.PluginVersion;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.TestUser;
import com.atlassian.upm.test.UpmJars;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;

public class SelfUpdateTest extends UpmUiTestBase
{
    @ClassRule
    public static TestRule setupData = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask()
    {
        public void run(RestTester.StateChangingOperations ops) throws Exception
        {
            // The installed UPM version is read over REST, and the bumped version is derived from
            // it.
            String currentVersion = asSysadmin.tester.getPlugin(TestPlugins.UPM).getVersion();
            String higherVersion = PluginVersion.bumpVersion(currentVersion);
            
            ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides().plugins(
                    MpacOverrides.fakePlugin(TestPlugins.UPM).versions("*CURRENT*", higherVersion)));
        }
    });
    /**
     * No page params are given, so the plugin manager opens with its defaults.
     */
    private static PageState<PluginManager> testPage = PageState.pageState(PluginManager.class);
    
    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage);
    
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();
    
    @Test
    public void assertThatSelfUpdateBannerIsVisibleToSysadmin() throws Exception
    {
        // Recomputed here rather than reusing the setup value, because an earlier test may have
        // installed a higher UPM.
        String currentVersion = asSysadmin.tester.getPlugin(TestPlugins.UPM).getVersion();
        String higherVersion = PluginVersion.bumpVersion(currentVersion);
        
        asSysadmin.ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides().plugins(
                MpacOverrides.fakePlugin(TestPlugins.UPM).versions("*CURRENT*", higherVersion)));
        
        Assert.assertTrue(testPage.getPage().isSelfUpdateBannerVisible());
    }

    @Test
    public void assertThatSelfUpdateBannerIsNotVisibleToAdmin() throws Exception
    {
        String currentVersion = asSysadmin.tester.getPlugin(TestPlugins.UPM).getVersion();
        String higherVersion = PluginVersion.bumpVersion(currentVersion);
        
        asSysadmin.ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides().plugins(
                MpacOverrides.fakePlugin(TestPlugins.UPM).versions("*CURRENT*", higherVersion)));
        
        // Reloads the page as a regular admin. The banner must be hidden for that user even though
        // a higher version is on offer.
        testPage.changeUser(TestUser.REGULAR_ADMIN);
        
        Assert.assertFalse(testPage.getPage().isSelfUpdateBannerVisible());
    }
    
    @Test
    @TestGroups(excludes = "confluence*", reason = "this fails in Confluence. Ignoring for now.")
    public void assertThatSelfUpdateFromFileIsSuccessful() throws Exception
    {
        String currentVersion = asSysadmin.tester.getPlugin(TestPlugins.UPM).getVersion();
        String higherVersion = PluginVersion.bumpVersion(currentVersion);
        
        asSysadmin.ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides().plugins(
                MpacOverrides.fakePlugin(TestPlugins.UPM).versions("*CURRENT*", higherVersion)));
        
        // Repackage the UPM jar with the higher version number
        File file = temporaryFolder.newFile("plugin.jar");
        // Reads the built UPM jar, rewrites its version to the bumped one, and writes the result
        // into the test's temporary file.
        PluginAugmentor.modifyPluginVersion(new FileInputStream(UpmJars.getUpmJar()), higherVersion)
            .write(new FileOutputStream(file));
        
        // Uploads the jar through the page's self-update control, as opposed to a REST install.
        testPage.getPage().uploadSelfUpdatePlugin(file);
        
        // After a successful self-update, the page must show a message asking for a refresh.
        Assert.assertTrue(testPage.getPage().hasRequiresRefreshMessage());
        
        // Opens the UPM entry in the plugin list so its details can be read.
        InstalledPlugin upmPlugin = testPage.getPage().navigateToAndExpandExistingPlugin(TestPlugins.UPM);
        
        // The details must report the bumped version, confirming the upload replaced the running
        // UPM.
        Assert.assertEquals(higherVersion, upmPlugin.openPluginDetails().getVersion());
    }
    
    @Test
    public void assertThatSelfDowngradeIsDisallowed() throws Exception
    {
        String currentVersion = asSysadmin.tester.getPlugin(TestPlugins.UPM).getVersion();
        String higherVersion = PluginVersion.bumpVersion(currentVersion);

        // Installs a higher-versioned UPM over REST first, with the longest timeout, so the
        // unmodified jar becomes a downgrade.
        asSysadmin.tester.openChanges(new RestTester.UnsafeTestTask()
        { public void run(RestTester.StateChangingOperations ops) throws Exception {
            ops.installPluginAndWaitForCompletion(RestTester.InstallParams.forTestPlugin(TestPlugins.UPM)
                    .withFileContent(PluginAugmentor.modifyPluginVersion(
                            new FileInputStream(UpmJars.getUpmJar()), higherVersion))
                    .withTimeout(RestTester.LONGEST_TIMEOUT));
        }});
        
        // Uploads the unmodified jar, whose version is now lower than the installed one.
        testPage.getPage().uploadSelfUpdatePlugin(UpmJars.getUpmJar());
        
        // Checks the error text by substring, so extra wording around the message does not fail
        // the test.
        MatcherAssert.assertThat(testPage.getPage().getErrorMessageText(), Matchers.containsString("Cannot install a lower version"));
    }
}
