/*
 * Browser tests for requesting a vendor update for plugins flagged as not Data Center compatible
 * on the plugin manager page. A class rule, run once as sysadmin, does the following in order:
 * turns dev mode off, sets a Data Center host license, points the marketplace data at two fake
 * plugins whose only version has dataCenterCompatible false, installs both, and finally clears the
 * marketplace cache. Each test opens the action-required category, opens the request dialog from a
 * plugin row and, in most tests, sends the request. It then checks the result in the same
 * category, in user installed, or as another user. Every test that sends a request resets it in a
 * finally block. That way each test starts with the plugin not yet requested, whatever order JUnit
 * runs them in.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.pageobjects.ManageExistingCategory;
import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.pageobjects.RequestPluginUpdateDialog;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester.InstallParams;
import com.atlassian.upm.test.RestTester.NonUndoableStateChangingOperations;
import com.atlassian.upm.test.RestTester.NonUndoableTestTask;
import com.atlassian.upm.test.RestTester.StateChangingOperations;
import com.atlassian.upm.test.RestTester.UnsafeTestTask;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.TestUser;
import com.atlassian.upm.test.UpmUiTestBase;

import org.junit.ClassRule;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeVersion;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.buildPluginXml;
import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static com.atlassian.upm.test.rule.TestRules.setupRule;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@TestGroups(value = {"bitbucket*"}, reason = "Only exists for Bitbucket")
@SuppressWarnings("unchecked")
@Ignore("disabling this test.Intermittent timeout issue")
public class DataCenterIncompatiblePluginsTest extends UpmUiTestBase {
    // Key of the fake plugin whose only version is marked not Data Center compatible. Most tests
    // act on the row for this key.
    private static final String incompatiblePlugin = "incompatible-datacenter";

    @ClassRule
    public static TestRule setupAndInstallPlugins = setupRule(asSysadmin, new UnsafeTestTask() {
        public void run(final StateChangingOperations ops) throws Exception {
            // These calls run in the order written: dev mode off, host license, marketplace
            // overrides, the two installs, then the cache clear.
            ops.setIsDevMode(false);
            // The long argument is passed through as-is; nothing in this class reads or checks it
            // again.
            ops.setDataCenterHostLicenseOrUseDataCenterOverride("AAACAg0ODAoPeNqFU12PmzAQfOdXWOpbJSLgqIxGdDLOvCq8XtBuH02hJKE4ow1fJgvlb65gv2DB8\ncGvUz/R4m3q1BiHKbPiiM/G84Lnpa3/iWpNceZGzQ5bPaqPBnPgRUy+qB/kp2drzb218ykLddtqh\nlGnLSGL4qzNDH5JEC6DmnbDD8A8fKcGzixhC81h4CT/T1LgyKRypP4aWXWEXX6GRVkzbnEIe9SXp\nNFDnPPxOxfLY1tSD43ikYJzkWFsNJJIUIb9E3hACN/acJvE2NOJArR3deNQAvXzsrBQ20eSZ3B3T\nTW3mm/bjxTRUDPSSmrirXbdARLFpEE+VLSpjfg4cGBjFWxzKzkHJtHEipRDOIQpHyFwP2cugP8uA\nZNl0jE2a+SoXBEFT9tp9dtIAN+Yi0lxdPFRQbekH2TO5queOqBwpPGV5bRe+fGLrkapWshQG+EAx\nE1pOg7U0S3Dp026hj3oYKGRSKHkaUQzLXbwMETLpA9i3ai8gKC90MmPcObc7Slk82D4HlzWJEsjR\ngmv2LN4qvvtGkPBi4lRTQ4X9DmxsELoK6oOjS89M3CEK/oqgoZCLLtzQyiLcAgsHaqekyRhReEqI\n+hEfX7qqy9t/JrwZdwW5P1H6r+5ybXfLzwFEJS47C0+tsIVH4zYrhS5jkM3VPmK+jH/JXe+tUD/J\nfh7u6vgOZVXOHG3S4ylEaNOXyAOEQw1CCCljxIPJS9834T7gt+XcU/nkesves0juKTEH08w2");
            // Both entries have a single 1.0 version with dataCenterCompatible(false). Only the
            // first entry gets plugin XML built from its key; the TestPlugins.MARKETPLACE entry
            // sets just the flag.
            ops.setFakeMpacOverrides(
                    mpacOverrides()
                            .plugins(
                                    fakePlugin(incompatiblePlugin)
                                            .versions(
                                                    fakeVersion("1.0")
                                                            .pluginXml(buildPluginXml(incompatiblePlugin))
                                                            .dataCenterCompatible(false))
                                    ,
                                    fakePlugin(TestPlugins.MARKETPLACE)
                                            .versions(
                                                    fakeVersion("1.0")
                                                            .dataCenterCompatible(false)
                                            )
                            ));
            // The first plugin is installed by key from the fake data, the second through
            // forTestPlugin. Each call waits for its install to finish before the next line runs.
            ops.installPluginAndWaitForCompletion(InstallParams.forPluginKey(incompatiblePlugin));
            ops.installPluginAndWaitForCompletion(InstallParams.forTestPlugin(TestPlugins.MARKETPLACE));
            // clearMarketplaceCache is a non-undoable operation, so it goes through runUnsafely
            // with a NonUndoableTestTask instead of the ops given to this task. The inner ops
            // parameter shadows the outer one.
            asSysadmin.tester.runUnsafely(new NonUndoableTestTask() {
                public void run(NonUndoableStateChangingOperations ops) throws Exception {
                    ops.clearMarketplaceCache();
                }
            });
        }
    });

    // One static page handle, shared by all tests and bound to each test by pageRule below.
    private static PageState<PluginManager> testPage = pageState(PluginManager.class);

    @Rule
    public TestRule pageRule = pageStateRule(testPage);

    @Test
    public void pluginUpdateRequestDialogShowsWhenButtonIsClicked() throws Exception {
        // Every test begins in the action-required category, where both plugins from setup are
        // expected to have a request-update control.
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);

        // requestUpdate on the row opens the dialog and returns it. This test only checks that the
        // dialog shows.
        testPage.getPage().getPlugin(incompatiblePlugin).requestUpdate();

        assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());
    }

    @Test
    public void cancelLinkHidesPluginUpdateRequestDialog() throws Exception {
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);

        RequestPluginUpdateDialog dialog = testPage.getPage().getPlugin(incompatiblePlugin).requestUpdate();
        assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());

        // Cancels without sending a request, so this test needs no reset afterwards.
        dialog.cancel();

        assertFalse(testPage.getPage().isPluginUpdateRequestDialogVisible());
    }

    @Test
    public void pluginUpdateRequestDialogIsHiddenAfterRequestingUpdate() throws Exception {
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);

        RequestPluginUpdateDialog dialog = testPage.getPage().getPlugin(incompatiblePlugin).requestUpdate();
        assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());

        try {
            // The dialog's requestUpdate sends the request. The finally block resets it, so the
            // next test can open the dialog for the same plugin again.
            dialog.requestUpdate();

            assertFalse(testPage.getPage().isPluginUpdateRequestDialogVisible());
        } finally {
            asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
        }
    }

    @Test
    public void pluginIsRemovedFromActionRequiredListAfterRequestingUpdate() throws Exception {
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);

        RequestPluginUpdateDialog dialog = testPage.getPage().getPlugin(incompatiblePlugin).requestUpdate();
        assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());

        try {
            dialog.requestUpdate();

            // Reloads the page so the category list is read again after the request; the plugin is
            // then expected to be gone from action required.
            testPage.reload();
            assertFalse(testPage.getPage().contains(incompatiblePlugin));
        } finally {
            asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
        }
    }

    @Test
    public void pluginIsStillPresentInUserInstalledListAfterRequestingUpdate() throws Exception {
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);

        RequestPluginUpdateDialog dialog = testPage.getPage().getPlugin(incompatiblePlugin).requestUpdate();
        assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());

        try {
            dialog.requestUpdate();

            // After the request the plugin leaves action required but is still expected to appear
            // under user installed.
            testPage.changePageParams(ManageExistingCategory.USER_INSTALLED);
            assertTrue(testPage.getPage().contains(incompatiblePlugin));
        } finally {
            asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
        }
    }

    @Test
    public void pluginPrimaryActionButtonIsHiddenWhenInUserInstalledListAfterRequestingUpdate() throws Exception {
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);

        RequestPluginUpdateDialog dialog = testPage.getPage().getPlugin(incompatiblePlugin).requestUpdate();
        assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());

        try {
            dialog.requestUpdate();

            testPage.changePageParams(ManageExistingCategory.USER_INSTALLED);
            // Once requested, the row in user installed is expected to have no primary action
            // button at all.
            assertFalse(testPage.getPage().getPlugin(incompatiblePlugin).hasPrimaryActionButton());
        } finally {
            asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
        }
    }

    @Test
    public void pluginPrimaryActionRowButtonIsFreeTrialForIncompatiblePaidViaAtlassianPluginAfterRequestingUpdate() throws Exception {
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);

        // Uses the second plugin from setup, and skips the dialog visibility check the other tests
        // make. Unlike the previous test, its row button is expected to stay and read Free trial
        // after the request.
        RequestPluginUpdateDialog dialog = testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).requestUpdate();

        try {
            dialog.requestUpdate();

            testPage.changePageParams(ManageExistingCategory.USER_INSTALLED);
            // The button text is compared exactly, so any change in wording or case fails the
            // test.
            assertThat(testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).getPrimaryActionRowButtonText(),
                    is(equalTo("Free trial")));
        } finally {
            asSysadmin.ops.resetPluginUpdateRequest(TestPlugins.MARKETPLACE);
        }
    }

    @Test
    public void pluginPrimaryActionDetailsButtonIsFreeTrialForIncompatiblePaidViaAtlassianPluginAfterRequestingUpdate() throws Exception {
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);

        // Same flow as the previous test, but the button is read from the details view instead of
        // the row.
        RequestPluginUpdateDialog dialog = testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).requestUpdate();

        try {
            dialog.requestUpdate();

            testPage.changePageParams(ManageExistingCategory.USER_INSTALLED);
            assertThat(testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).getPrimaryActionDetailsButtonText(),
                    is(equalTo("Free trial")));
        } finally {
            // Resets the second plugin's request, not the one for incompatiblePlugin.
            asSysadmin.ops.resetPluginUpdateRequest(TestPlugins.MARKETPLACE);
        }
    }

    @Test
    public void pluginLozengeIsChangedToUpdateRequestedAfterRequestingUpdate() throws Exception {
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);

        RequestPluginUpdateDialog dialog = testPage.getPage().getPlugin(incompatiblePlugin).requestUpdate();
        assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());

        try {
            dialog.requestUpdate();

            testPage.changePageParams(ManageExistingCategory.USER_INSTALLED);
            // The lozenge text is compared exactly, including case and spacing.
            assertThat(testPage.getPage().getPlugin(incompatiblePlugin).getPrimaryActionLozengeText(),
                    is(equalTo("NOT DC APPROVED - UPDATE REQUESTED")));
        } finally {
            asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
        }
    }

    @Test
    public void pluginActionTextIsChangedAfterRequestingUpdate() throws Exception {
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);

        RequestPluginUpdateDialog dialog = testPage.getPage().getPlugin(incompatiblePlugin).requestUpdate();
        assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());

        try {
            dialog.requestUpdate();

            testPage.changePageParams(ManageExistingCategory.USER_INSTALLED);
            // openPluginDetails expands the row. Both sentences must appear somewhere in the
            // action text, in either order.
            assertThat(testPage.getPage().getPlugin(incompatiblePlugin).openPluginDetails().getActionText(),
                    allOf(
                            containsString("A Data Center approved version of this app is not available"),
                            containsString("An update for this app has already been requested from the vendor.")
                    ));
        } finally {
            asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
        }
    }

    @Test
    public void pluginLozengeIsUpdateRequestedForRegularAdminIfUpdateHasBeenRequested() throws Exception {
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);

        RequestPluginUpdateDialog dialog = testPage.getPage().getPlugin(incompatiblePlugin).requestUpdate();
        assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());

        try {
            dialog.requestUpdate();

            // The request was sent before this switch. changeUser comes before the category
            // change, so the lozenge is read as the regular admin.
            testPage.changeUser(TestUser.REGULAR_ADMIN);
            testPage.changePageParams(ManageExistingCategory.USER_INSTALLED);
            assertThat(testPage.getPage().getPlugin(incompatiblePlugin).getPrimaryActionLozengeText(),
                    is(equalTo("NOT DC APPROVED - UPDATE REQUESTED")));
        } finally {
            // The reset goes through asSysadmin.ops even though the page is now showing the
            // regular admin.
            asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
        }
    }
}
