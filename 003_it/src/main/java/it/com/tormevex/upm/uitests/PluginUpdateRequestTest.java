/*
 * UI tests for asking a vendor to update an installed app that the plugin manager lists as
 * incompatible. A class rule runs once as sysadmin before any test. It switches dev mode off and
 * loads fake marketplace data in which the "incompatible" app and the marketplace test plugin each
 * have one version, 1.0. It then installs both and clears the marketplace cache. Each test uses
 * the shared page state to click a plugin's request-update action, acts on the returned dialog and
 * checks the dialog, list, lozenge or text. Tests that submit a request reset it in a finally
 * block, so the plugin is back in the action-required list for the next test.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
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
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

@TestGroups(value = {"bitbucket*"}, reason = "Only exists for Bitbucket")
@Ignore("disabling this test.Intermittent timeout issue")
public class PluginUpdateRequestTest extends UpmUiTestBase {
	// Serves as both the fake marketplace entry's key and the installed plugin's key, and every
	// test except the marketplace-plugin one looks the plugin up by it.
	private static final String incompatiblePlugin = "incompatible";

	@ClassRule
	public static TestRule setupAndInstallPlugins = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask() {
		@Override
		public void run(RestTester.StateChangingOperations ops) throws Exception {
			ops.setIsDevMode(false);
			// Both fake versions accept only app build numbers 1 to 2, and the tests expect both
			// plugins to show as incompatible with a request-update action.
			ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides()
					.plugins(MpacOverrides.fakePlugin(incompatiblePlugin).versions(MpacOverrides.fakeVersion("1.0")
							.pluginXml(PluginXmlBuilder.buildPluginXml(
							incompatiblePlugin
					)).minAppBuildNumber(1L).maxAppBuildNumber(2L))
					, MpacOverrides.fakePlugin(TestPlugins.MARKETPLACE).versions(
							MpacOverrides.fakeVersion("1.0").minAppBuildNumber(1L).maxAppBuildNumber(2L))));
			// The plugin is installed by key, which ties it to the fake entry above, while the
			// next line installs the marketplace plugin from its test-plugin parameters.
			ops.installPluginAndWaitForCompletion(RestTester.InstallParams.forPluginKey(incompatiblePlugin));
			ops.installPluginAndWaitForCompletion(RestTester.InstallParams.forTestPlugin(TestPlugins.MARKETPLACE));
			// The cache clear is a separate non-undoable task, nested inside the setup task and
			// run only after both installs have completed.
			asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask() {
				@Override
				public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception {
					ops.clearMarketplaceCache();
				}
			});
		}
	});
	// The page state is static and shared by every test, starting on the action-required category
	// where incompatible plugins appear.
	private static PageState<PluginManager> testPage = PageState.pageState(PluginManager.class)
			.withPageParams(ManageExistingCategory.ACTION_REQUIRED);
	@Rule
	public TestRule pageRule = TestRules.pageStateRule(testPage);

	@Test
	public void pluginUpdateRequestDialogShowsWhenButtonIsClicked() throws Exception {
		// Selects the action-required category again, although the page state already starts
		// there.
		testPage.changePageParams(ManageExistingCategory.ACTION_REQUIRED);
		testPage.getPage().getPlugin(incompatiblePlugin).requestUpdate();
		Assert.assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());
	}

	@Test
	public void cancelLinkHidesPluginUpdateRequestDialog() throws Exception {
		RequestPluginUpdateDialog pluginUpdateRequestDialog = testPage.getPage().getPlugin(incompatiblePlugin)
				.requestUpdate();
		Assert.assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());

		pluginUpdateRequestDialog.cancel();
		Assert.assertFalse(testPage.getPage().isPluginUpdateRequestDialogVisible());
	}

	@Test
	public void pluginUpdateRequestDialogIsHiddenAfterRequestingUpdate() throws Exception {
		RequestPluginUpdateDialog pluginUpdateRequestDialog = testPage.getPage().getPlugin(incompatiblePlugin)
				.requestUpdate();
		Assert.assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());
		// The try starts only after the dialog is known to be visible, so the finally reset runs
		// whenever a request may have been submitted, including when the assertion inside fails.
		try {
			pluginUpdateRequestDialog.requestUpdate();
			Assert.assertFalse(testPage.getPage().isPluginUpdateRequestDialogVisible());
		} finally {
			asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
		}
	}

	@Test
	public void pluginIsRemovedFromActionRequiredListAfterRequestingUpdate() throws Exception {
		RequestPluginUpdateDialog pluginUpdateRequestDialog = testPage.getPage().getPlugin(incompatiblePlugin)
				.requestUpdate();
		Assert.assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());
		try {
			pluginUpdateRequestDialog.requestUpdate();
			// Reloads so the check reads the list as the server renders it after the request, not
			// the page as it stood before submitting.
			testPage.reload();
			Assert.assertFalse(testPage.getPage().contains(incompatiblePlugin));
		} finally {
			asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
		}
	}

	@Test
	public void pluginIsStillPresentInUserInstalledListAfterRequestingUpdate() throws Exception {
		RequestPluginUpdateDialog pluginUpdateRequestDialog = testPage.getPage().getPlugin(incompatiblePlugin)
				.requestUpdate();
		Assert.assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());
		try {
			pluginUpdateRequestDialog.requestUpdate();
			// The plugin left the action-required list after the request, so it is looked for
			// under the user-installed category instead.
			testPage.changePageParams(ManageExistingCategory.USER_INSTALLED);
			Assert.assertTrue(testPage.getPage().contains(incompatiblePlugin));
		} finally {
			asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
		}
	}

	@Test
	public void pluginPrimaryActionButtonIsHiddenWhenInUserInstalledListAfterRequestingUpdate() throws Exception {
		RequestPluginUpdateDialog pluginUpdateRequestDialog = testPage.getPage().getPlugin(incompatiblePlugin)
				.requestUpdate();
		Assert.assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());
		try {
			pluginUpdateRequestDialog.requestUpdate();
			testPage.changePageParams(ManageExistingCategory.USER_INSTALLED);
			Assert.assertFalse(testPage.getPage().getPlugin(incompatiblePlugin).hasPrimaryActionButton());
		} finally {
			asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
		}
	}


	// Uses the marketplace test plugin rather than the incompatible one, does not check the
	// dialog's visibility, and resets that plugin's request in the finally block.
	@Test
	public void pluginPrimaryActionButtonIsFreeTrialForIncompatiblePaidViaAtlassianPluginAfterRequestingUpdate()
			throws Exception {
		RequestPluginUpdateDialog pluginUpdateRequestDialog = testPage.getPage().getPlugin(
				TestPlugins.MARKETPLACE).requestUpdate();
		try {
			pluginUpdateRequestDialog.requestUpdate();
			testPage.changePageParams(ManageExistingCategory.USER_INSTALLED);
			MatcherAssert.assertThat(testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).getPrimaryActionRowButtonText(),
					Matchers.is(Matchers.equalTo("Free trial")));
		} finally {
			asSysadmin.ops.resetPluginUpdateRequest(TestPlugins.MARKETPLACE);
		}
	}

	@Test
	public void pluginLozengeIsChangedToUpdateRequestedAfterRequestingUpdate() throws Exception {
		RequestPluginUpdateDialog pluginUpdateRequestDialog = testPage.getPage().getPlugin(incompatiblePlugin)
				.requestUpdate();
		Assert.assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());
		try {
			pluginUpdateRequestDialog.requestUpdate();
			testPage.changePageParams(ManageExistingCategory.USER_INSTALLED);
			MatcherAssert.assertThat(testPage.getPage().getPlugin(incompatiblePlugin).getPrimaryActionLozengeText(),
					Matchers.is(Matchers.equalTo("INCOMPATIBLE - UPDATE REQUESTED")));
		} finally {
			asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
		}
	}

	@Test
	public void pluginLozengeIsUpdateRequestedForRegularAdminIfUpdateHasBeenRequested() throws Exception {
		RequestPluginUpdateDialog pluginUpdateRequestDialog = testPage.getPage().getPlugin(incompatiblePlugin)
				.requestUpdate();
		Assert.assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());
		try {
			pluginUpdateRequestDialog.requestUpdate();
			// Switching to a regular admin shows whether the request made by sysadmin is visible
			// to other admins, not only in the requesting session.
			testPage.changeUser(TestUser.REGULAR_ADMIN);
			testPage.changePageParams(ManageExistingCategory.USER_INSTALLED);
			MatcherAssert.assertThat(testPage.getPage().getPlugin(incompatiblePlugin).getPrimaryActionLozengeText(),
					Matchers.is(Matchers.equalTo("INCOMPATIBLE - UPDATE REQUESTED")));
		} finally {
			asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
		}
	}

	@Test
	public void pluginActionTextIsChangedAfterRequestingUpdate() throws Exception {
		RequestPluginUpdateDialog pluginUpdateRequestDialog = testPage.getPage().getPlugin(incompatiblePlugin)
				.requestUpdate();
		Assert.assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());
		try {
			pluginUpdateRequestDialog.requestUpdate();
			testPage.changePageParams(ManageExistingCategory.USER_INSTALLED);
			// The action text comes from the plugin's details panel and must hold both the
			// incompatibility notice and the already-requested notice.
			MatcherAssert.assertThat(testPage.getPage().getPlugin(incompatiblePlugin).openPluginDetails().getActionText(), Matchers.allOf(
					Matchers.containsString("This app is not compatible"),
					Matchers.containsString("An update for this app has already been requested from the vendor.")
			));
		} finally {
			asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
		}
	}

	@Test
	public void installSuccessfulButIncompatibleMessageAppearsAfterInstallation() throws Exception {
		// Removes the plugin so it can be uploaded again by URI, which is what produces the
		// post-install status dialog checked below.
		asSysadmin.ops.uninstallPluginAndVerify(incompatiblePlugin);
		try {
			testPage.getPage().openUploadPluginDialog().uploadFromUri(TestPlugins.getDownloadUri(incompatiblePlugin,
					getBaseUri()));
			MatcherAssert.assertThat(testPage.getPage().waitForPluginStatusDialog().getText(),
					Matchers.containsString("This app installed successfully, but it is incompatible"));
		} finally {
			// Reinstalls the plugin by key whatever the outcome and then clears the undo state, so
			// the remaining tests find the plugin installed as the class rule left it.
			asSysadmin.tester.runWithChanges(new RestTester.UnsafeTestTask() {
				@Override
				public void run(RestTester.StateChangingOperations ops) throws Exception {
					ops.installPluginAndWaitForCompletion(RestTester.InstallParams.forPluginKey(incompatiblePlugin));
					ops.clearUndoState();
				}
			});
		}
	}
}
