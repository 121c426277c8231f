/*
 * Drives the add-on manager UI in a browser to check how an add-on that is incompatible with the
 * running product is shown, and how requesting an update from its vendor changes that display. A
 * class rule fakes marketplace data for two add-ons, installs both and clears the compatibility
 * cache once for the whole class. Every test then reads or acts on that shared setup through one
 * page state. Tests that submit an update request reset it in a finally block, and the upload test
 * reinstalls the add-on it removes, so later tests still start from an installed add-on with no
 * request.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.marketplace.fake.data.PluginXmlBuilder;
import com.atlassian.upm.pageobjects.ManageExistingCategory;
import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.pageobjects.RequestPluginUpdateDialog;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.TestUser;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * "Request update" here means that the add-on is incompatible with the product version and the user has requested an
 * update from the vendor.
 */
public class PluginUpdateRequestTest extends UpmUiTestBase
{
    /**
     * Key of the fake incompatible add-on. The same value names its marketplace entry, its
     * generated plugin XML, the install call, the page lookups and the request resets, so all of
     * them refer to one add-on.
     */
    private static final String incompatiblePlugin = "incompatible";

    /**
     * Runs once before all tests as the system administrator. The overrides come first and the
     * cache clear comes last, after both installs, so the cleared cache is filled again from the
     * faked data.
     */
    @ClassRule
    public static TestRule setupAndInstallPlugins = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask()
    {
        @Override
        public void run(RestTester.StateChangingOperations ops) throws Exception
        {
            // both add-ons are faked with versions limited to app build numbers 1 to 2
            ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides().plugins(
                    MpacOverrides.fakePlugin(incompatiblePlugin).versions(
                                MpacOverrides.fakeVersion("1.0").pluginXml(PluginXmlBuilder.buildPluginXml(incompatiblePlugin))
                                    .minAppBuildNumber(1L).maxAppBuildNumber(2L)
                    ),
                    MpacOverrides.fakePlugin(TestPlugins.MARKETPLACE).versions(
                            MpacOverrides.fakeVersion("1.0").minAppBuildNumber(1L).maxAppBuildNumber(2L)
                    )
            ));

            ops.installPluginAndWaitForCompletion(incompatiblePlugin);
            ops.installPluginAndWaitForCompletion(TestPlugins.MARKETPLACE);

            // clear the plugin compatibility cache so the overridden compatibility is picked up
            asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask()
            {
                @Override
                public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception
                {
                    ops.clearPluginCompatibilityCache();
                }
            });
        }
    });

    /**
     * One page state shared by all tests and tied to each test by the instance rule below;
     * changeUser and changePageParams set who views it and which category it shows before getPage
     * is read.
     */
    private static PageState<PluginManager> testPage = PageState.pageState(PluginManager.class);

    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage);


    @Test
    public void verifyIncompatiblePluginShowsUpInActionRequired() throws Exception
    {
        // The category is selected before getPage, so contains looks at the action-required list
        // only.
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);
        Assert.assertTrue(testPage.getPage().contains(incompatiblePlugin));
    }

    @Test
    public void verifyIncompatiblePluginDoesNotShowUpInActionRequiredIfInOnDemand() throws Exception
    {
        // OnDemand mode is switched on before the category is selected, so the page that is read
        // reflects that mode; the test above lists the same add-on without it.
        asSysadmin.ops.setIsOnDemand(true);
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);
        Assert.assertFalse(testPage.getPage().contains(incompatiblePlugin));
    }

    @Test
    public void verifyIncompatiblePluginHasIncompatibleLozenge() throws Exception
    {
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);
        MatcherAssert.assertThat(
                testPage.getPage().getPlugin(incompatiblePlugin).getPrimaryActionLozengeText(),
                Matchers.is(Matchers.equalTo("INCOMPATIBLE"))
        );
    }

    @Test
    public void verifyIncompatiblePluginHasIncompatibleLozengeForRegularAdmin() throws Exception
    {
        // Regular-admin checks look the add-on up in the user-installed list, not in
        // action-required as the sysadmin checks do.
        testPage.changeUser(TestUser.REGULAR_ADMIN);
        testPage.changePageParams(ManageExistingCategory.USER_INSTALLED);
        MatcherAssert.assertThat(
                testPage.getPage().getPlugin(incompatiblePlugin).getPrimaryActionLozengeText(),
                Matchers.is(Matchers.equalTo("INCOMPATIBLE"))
        );
    }

    @Test
    public void verifyIncompatiblePluginDoesNotHaveIncompatibleLozengeIfInOnDemand() throws Exception
    {
        asSysadmin.ops.setIsOnDemand(true);
        testPage.changePageParams(ManageExistingCategory.USER_INSTALLED);
        // In OnDemand mode the row has no lozenge at all, rather than a lozenge with different
        // text.
        Assert.assertFalse(testPage.getPage().getPlugin(incompatiblePlugin).hasPrimaryActionLozenge());
    }

    @Test
    public void verifyIncompatiblePluginHasRequestUpdatePrimaryActionRowButton() throws Exception
    {
        // This is the button on the list row; the button in the details panel is checked
        // separately further down.
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);
        MatcherAssert.assertThat(
                testPage.getPage().getPlugin(incompatiblePlugin).getPrimaryActionRowButtonText(),
                Matchers.is(Matchers.equalTo("Request update"))
        );
    }

    @Test
    public void verifyIncompatiblePluginHasNoRequestUpdatePrimaryActionRowButtonForRegularAdmin() throws Exception
    {
        testPage.changeUser(TestUser.REGULAR_ADMIN);
        testPage.changePageParams(ManageExistingCategory.USER_INSTALLED);
        // The regular admin gets no primary button, so the request action that the sysadmin sees
        // on the row is not offered to this user.
        Assert.assertFalse(testPage.getPage().getPlugin(incompatiblePlugin).hasPrimaryActionButton());
    }

    @Test
    public void verifyIncompatiblePaidViaAtlassianPluginHasRequestUpdatePrimaryActionRowButton() throws Exception
    {
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);
        // the marketplace plugin serves as the paid-via-Atlassian add-on
        MatcherAssert.assertThat(
                testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).getPrimaryActionRowButtonText(),
                Matchers.is(Matchers.equalTo("Request update"))
        );
    }

    @Test
    public void verifyIncompatiblePluginHasRequestUpdatePrimaryActionDetailsButton() throws Exception
    {
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);
        MatcherAssert.assertThat(
                testPage.getPage().getPlugin(incompatiblePlugin).getPrimaryActionDetailsButtonText(),
                Matchers.is(Matchers.equalTo("Request update"))
        );
    }

    @Test
    public void verifyIncompatiblePluginHasRequestUpdateActionText() throws Exception
    {
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);

        MatcherAssert.assertThat(
                testPage.getPage().getPlugin(incompatiblePlugin).openPluginDetails().getActionText(),
                Matchers.allOf(
                        Matchers.containsString("This add-on is not compatible"),
                        Matchers.containsString("Request an update from the vendor.")
                )
        );
    }

    @Test
    public void verifyIncompatiblePluginHasIncompatibleWithoutRequestUpdateActionTextForRegularAdmin() throws Exception
    {
        testPage.changeUser(TestUser.REGULAR_ADMIN);
        testPage.changePageParams(ManageExistingCategory.USER_INSTALLED);

        // The regular admin sees the same incompatibility sentence as the sysadmin, but the
        // sentence inviting a request must be absent.
        MatcherAssert.assertThat(
                testPage.getPage().getPlugin(incompatiblePlugin).openPluginDetails().getActionText(),
                Matchers.allOf(
                        Matchers.containsString("This add-on is not compatible"),
                        Matchers.not(Matchers.containsString("Request an update from the vendor."))
                )
        );
    }

    @Test
    public void pluginUpdateRequestDialogShowsWhenButtonIsClicked() throws Exception
    {
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);

        // The row's requestUpdate opens the dialog and returns it; the dialog's own requestUpdate,
        // used in later tests, submits the request.
        testPage.getPage().getPlugin(incompatiblePlugin).requestUpdate();

        Assert.assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());
    }

    @Test
    public void cancelLinkHidesPluginUpdateRequestDialog() throws Exception
    {
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);

        final RequestPluginUpdateDialog dialog = testPage.getPage().getPlugin(incompatiblePlugin).requestUpdate();
        Assert.assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());

        // Unlike the tests that call the dialog's requestUpdate, this one has no finally reset,
        // because cancel is the only dialog action taken.
        dialog.cancel();

        Assert.assertFalse(testPage.getPage().isPluginUpdateRequestDialogVisible());
    }

    @Test
    public void pluginUpdateRequestDialogIsHiddenAfterRequestingUpdate() throws Exception
    {
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);

        final RequestPluginUpdateDialog dialog = testPage.getPage().getPlugin(incompatiblePlugin).requestUpdate();
        Assert.assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());

        // A submitted request takes the add-on out of action-required, as a later test shows,
        // while other tests expect it to be there, so the finally block resets it even when the
        // assertion fails.
        try
        {
            dialog.requestUpdate();

            Assert.assertFalse(testPage.getPage().isPluginUpdateRequestDialogVisible());
        }
        finally
        {
            asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
        }
    }

    @Test
    public void pluginIsRemovedFromActionRequiredListAfterRequestingUpdate() throws Exception
    {
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);

        final RequestPluginUpdateDialog dialog = testPage.getPage().getPlugin(incompatiblePlugin).requestUpdate();
        Assert.assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());

        try
        {
            dialog.requestUpdate();
            // Reloads so the list is read as it is rebuilt after the request, not as it was
            // rendered before it.
            testPage.reload();

            Assert.assertFalse(testPage.getPage().contains(incompatiblePlugin));
        }
        finally
        {
            asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
        }
    }

    @Test
    public void pluginIsStillPresentInUserInstalledListAfterRequestingUpdate() throws Exception
    {
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);

        final RequestPluginUpdateDialog dialog = testPage.getPage().getPlugin(incompatiblePlugin).requestUpdate();
        Assert.assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());

        try
        {
            dialog.requestUpdate();

            // switchTo changes the category on the current page and returns that page; the add-on
            // stays listed under user-installed after it leaves action-required.
            Assert.assertTrue(testPage.getPage().switchTo(ManageExistingCategory.USER_INSTALLED).contains(incompatiblePlugin));
        }
        finally
        {
            asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
        }
    }

    @Test
    public void pluginPrimaryActionButtonIsHiddenWhenInUserInstalledListAfterRequestingUpdate() throws Exception
    {
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);

        final RequestPluginUpdateDialog dialog = testPage.getPage().getPlugin(incompatiblePlugin).requestUpdate();
        Assert.assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());

        try
        {
            dialog.requestUpdate();
            // After the request the sysadmin's row has no primary button, where before it showed
            // Request update.
            Assert.assertFalse(
                    testPage.getPage().switchTo(ManageExistingCategory.USER_INSTALLED)
                            .getPlugin(incompatiblePlugin).hasPrimaryActionButton()
            );
        }
        finally
        {
            asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
        }
    }

    @Test
    public void pluginPrimaryActionButtonIsFreeTrialForIncompatiblePaidViaAtlassianPluginAfterRequestingUpdate() throws Exception
    {
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);

        // Unlike the other submit tests there is no visibility assertion here, and the reset in
        // finally targets the marketplace add-on, not the incompatible one.
        final RequestPluginUpdateDialog dialog =
                testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).requestUpdate();

        try
        {
            dialog.requestUpdate();
            // For this add-on the button changes to Free trial instead of disappearing, in
            // contrast with the incompatible add-on in the test above.
            MatcherAssert.assertThat(
                testPage.getPage().switchTo(ManageExistingCategory.USER_INSTALLED).getPlugin(
                        TestPlugins.MARKETPLACE).getPrimaryActionRowButtonText(),
                Matchers.is(Matchers.equalTo("Free trial")));
        }
        finally
        {
            asSysadmin.ops.resetPluginUpdateRequest(TestPlugins.MARKETPLACE);
        }
    }

    @Test
    public void pluginLozengeIsChangedToUpdateRequestedAfterRequestingUpdate() throws Exception
    {
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);

        final RequestPluginUpdateDialog dialog = testPage.getPage().getPlugin(incompatiblePlugin).requestUpdate();
        Assert.assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());

        try
        {
            dialog.requestUpdate();

            // The lozenge text gains a suffix; the checks made before any request expect plain
            // INCOMPATIBLE.
            MatcherAssert.assertThat(
                    testPage.getPage().switchTo(ManageExistingCategory.USER_INSTALLED).
                            getPlugin(incompatiblePlugin).getPrimaryActionLozengeText(),
                    Matchers.is(Matchers.equalTo("INCOMPATIBLE - UPDATE REQUESTED"))
            );
        }
        finally
        {
            asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
        }
    }

    @Test
    public void pluginLozengeIsUpdateRequestedForRegularAdminIfUpdateHasBeenRequested() throws Exception
    {
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);

        final RequestPluginUpdateDialog dialog = testPage.getPage().getPlugin(incompatiblePlugin).requestUpdate();
        Assert.assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());

        try
        {
            dialog.requestUpdate();

            // The user is switched only after the sysadmin has submitted, so this checks that the
            // requested state also shows for the regular admin.
            testPage.changeUser(TestUser.REGULAR_ADMIN);
            MatcherAssert.assertThat(
                    testPage.getPage().switchTo(ManageExistingCategory.USER_INSTALLED).
                            getPlugin(incompatiblePlugin).getPrimaryActionLozengeText(),
                    Matchers.is(Matchers.equalTo("INCOMPATIBLE - UPDATE REQUESTED"))
            );
        }
        finally
        {
            asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
        }
    }

    @Test
    public void pluginActionTextIsChangedAfterRequestingUpdate() throws Exception
    {
        testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);

        final RequestPluginUpdateDialog dialog = testPage.getPage().getPlugin(incompatiblePlugin).requestUpdate();
        Assert.assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());

        try
        {
            dialog.requestUpdate();

            // After the request the invitation sentence is replaced by one saying a request was
            // already made, while the incompatibility sentence stays.
            MatcherAssert.assertThat(
                    testPage.getPage().switchTo(ManageExistingCategory.USER_INSTALLED).
                            getPlugin(incompatiblePlugin).openPluginDetails().getActionText(),
                    Matchers.allOf(
                            Matchers.containsString("This add-on is not compatible"),
                            Matchers.containsString("An update for this add-on has already been requested from the vendor.")
                    )
            );
        }
        finally
        {
            asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
        }
    }

    @Test
    public void installSuccessfulButIncompatibleMessageAppearsAfterInstallation() throws Exception
    {
        // The class rule has already installed this add-on, so it is removed first and the upload
        // below is a fresh install.
        asSysadmin.ops.uninstallPluginAndVerify(incompatiblePlugin);
        // The result of the fresh upload is read from the status dialog that the page waits for
        // once the upload has been sent.
        try
        {
            // getDownloadUri builds the add-on's download address from the test base URI, so the
            // install goes through the dialog's upload-from-URI path.
            testPage.getPage().openUploadPluginDialog().uploadFromUri(TestPlugins.getDownloadUri(incompatiblePlugin, getBaseUri()));
            MatcherAssert.assertThat(testPage.getPage().waitForPluginStatusDialog().getText(),
                        Matchers.containsString("This add-on installed successfully, but it is incompatible"));
        }
        finally
        {
            // Installed again in its own tester task in finally, and kept there by clearing that
            // task's undo state, so the shared add-on is present for the other tests even when the
            // upload or the status text check fails.
            asSysadmin.tester.runWithChanges(new RestTester.UnsafeTestTask()
            {
                @Override
                public void run(RestTester.StateChangingOperations ops) throws Exception
                {
                    ops.installPluginAndWaitForCompletion(incompatiblePlugin);
                    ops.clearUndoState();
                }
            });
        }
    }
}
