/*
 * Tests the upload dialog for a regular administrator on a server set to OnDemand with private
 * listings on, where add-on files cannot be uploaded but remote descriptors can. The class rule
 * turns on both settings once, and pageRule opens the plugin manager as REGULAR_ADMIN for each
 * test. The last two tests switch OnDemand off for their own run to check the behind-the-firewall
 * case, and set it back in finally blocks.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.UpmUiTestBase;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.TestPlugins.REMOTABLE_FREE;
import static com.atlassian.upm.test.TestUser.REGULAR_ADMIN;
import static com.atlassian.upm.test.TestUser.SYSADMIN;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static com.atlassian.upm.test.rule.TestRules.setupRule;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * In OnDemand with private listings enabled, admins cannot upload add-on files,
 * but they can upload remote descriptors.
 */
@TestGroups(excludes = { "bamboo*", "fecru*" }, reason = "UPM-1183 ui tests are disabled for bamboo and fecru")
public class UploadDialogOnDemandPrivateListingsTest extends UpmUiTestBase
{
    // Applies both settings once for the whole class, as the system administrator.
    @ClassRule
    public static TestRule setOnDemand = setupRule(asSysadmin, new RestTester.UnsafeTestTask()
    {
        @Override
        public void run(RestTester.StateChangingOperations ops) throws Exception
        {
            ops.setIsOnDemand(true);
            ops.setPrivateListingsEnabled(true);
        }
    });

    // Opens the page as the regular administrator; one test switches this to SYSADMIN with
    // changeUser.
    private static PageState<PluginManager> testPage = pageState(PluginManager.class).asUser(REGULAR_ADMIN);

    @Rule
    public TestRule pageRule = pageStateRule(testPage);

    @Test
    @TestGroups(excludes = "stash*", reason = "Stash is not offered OnDemand")
    public void onDemandAdminHasUploadAddonLinkWhenPrivateListingsIsEnabled() throws Exception
    {
        assertTrue(testPage.getPage().canUploadPlugin());
    }

    @Test
    @TestGroups(excludes = "stash*", reason = "Stash is not offered OnDemand")
    public void onDemandAdminHasDoesNotHaveFileUploadUiWhenPrivateListingsIsEnabledWithInstallationsAllowedSysProp() throws Exception
    {
        // Even with OnDemand plugin installation allowed, the file upload field must stay hidden
        // while private listings are on.
        asSysadmin.ops.setOnDemandPluginInstallationAllowed(true);
        assertFalse(testPage.getPage().openUploadPluginDialog().isUploadFileVisible());
    }

    @Test
    @TestGroups(excludes = "stash*", reason = "Stash is not offered OnDemand")
    public void onDemandAdminCanUploadRemoteDescriptorWhenPrivateListingsIsEnabled() throws Exception
    {
        assertTrue(testPage.getPage().openUploadPluginDialog().isRemoteDescriptorUploadAllowed());
    }

    @Test
    @TestGroups(excludes = "stash*", reason = "Stash is not offered OnDemand")
    public void remoteDescriptorCanBeInstalledSuccessfully() throws Exception
    {
        try
        {
            // The descriptor URI is built from the test server's base URI; after the install, the
            // status dialog is closed before checking that the add-on is listed.
            testPage.getPage().openUploadPluginDialog().uploadFromUri(REMOTABLE_FREE.getDescriptorUri(getBaseUri()).get());
            testPage.getPage().waitForPluginStatusDialog().close();
            assertTrue(testPage.getPage().contains(REMOTABLE_FREE));
        }
        finally
        {
            // Uninstalls the remote add-on whether or not the test passed, so it is not left
            // installed for other tests.
            asSysadmin.ops.uninstallPluginAndVerify(REMOTABLE_FREE);
        }
    }

    // Tests for system administrator (BTF)

    @Test
    public void btfSysadminCannotUploadRemoteDescriptorWhenPrivateListingsIsEnabled() throws Exception
    {
        // Moves to BTF while private listings stay enabled, and changes the page user to SYSADMIN.
        // The OnDemand setting is restored at the end of this test, and the undo state cleared so
        // that the undo does not remove the class's OnDemand setting.
        asSysadmin.ops.setIsOnDemand(false);
        try
        {
            // From here the page is loaded as SYSADMIN rather than REGULAR_ADMIN.
            testPage.changeUser(SYSADMIN);

            assertFalse(testPage.getPage().openUploadPluginDialog().isRemoteDescriptorUploadAllowed());
        }
        finally
        {
            asSysadmin.ops.setIsOnDemand(true);
            asSysadmin.ops.clearUndoState();
        }
    }

    // Tests for regular administrator (BTF)

    @Test
    public void btfAdminCannotUploadRemoteDescriptorWhenPrivateListingsIsEnabled() throws Exception
    {
        // Same OnDemand switch as the test above, but the page stays with REGULAR_ADMIN, and the
        // upload link itself must be absent.
        asSysadmin.ops.setIsOnDemand(false);
        try
        {
            assertFalse(testPage.getPage().canUploadPlugin());
        }
        finally
        {
            asSysadmin.ops.setIsOnDemand(true);
            // Clearing the undo state after setting OnDemand back keeps the undo step from
            // removing the class's OnDemand setting.
            asSysadmin.ops.clearUndoState();
        }
    }
}
