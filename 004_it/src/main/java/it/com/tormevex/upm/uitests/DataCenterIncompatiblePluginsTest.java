package it.com.tormevex.upm.uitests;

import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.pageobjects.RequestPluginUpdateDialog;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.TestUser;
import com.atlassian.upm.test.UpmUiTestBase;

import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeVersion;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.buildPluginXml;
import static com.atlassian.upm.pageobjects.ManageExistingCategory.ACTION_REQUIRED;
import static com.atlassian.upm.pageobjects.ManageExistingCategory.USER_INSTALLED;
import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static com.atlassian.upm.test.rule.TestRules.setupRule;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Tests that cover the scenarios where there are plugins incompatible with Data Center platform.
 * <br>We add to the test suite these plugins:
 * <ul>
 * <li><b>compatible-datacenter</b>, compatible with Data Center platform,
 * <li><b>incompatible-datacenter</b>, incompatible with Data Center platform,
 * <li>the Marketplace test plugin, incompatible with Data Center platform
 * </ul>
 * and we fake MPAC to return the compatibility data for the plugins.
 */
public class DataCenterIncompatiblePluginsTest extends UpmUiTestBase {

    private static final String incompatiblePlugin = "incompatible-datacenter";
    private static final String compatiblePlugin = "compatible-datacenter";

    @ClassRule
    public static TestRule setupAndInstallPlugins = setupRule(asSysadmin, new RestTester.UnsafeTestTask() {
        @Override
        public void run(RestTester.StateChangingOperations ops) throws Exception {
            ops.setHostLicense(
                    "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            ""
            );
            ops.setFakeMpacOverrides(mpacOverrides().plugins(
                    fakePlugin("compatible-datacenter").versions(
                            fakeVersion("1.0").pluginXml(
                                    buildPluginXml("compatible-datacenter").infoParam("atlassian-data-center-compatible", "true")
                            ).dataCenterCompatible(true)
                    ),
                    fakePlugin("incompatible-datacenter").versions(
                            fakeVersion("1.0")
                                    .pluginXml(buildPluginXml("incompatible-datacenter"))
                                    .dataCenterCompatible(false)
                    ),
                    fakePlugin(TestPlugins.MARKETPLACE).versions(
                            fakeVersion("1.0").dataCenterCompatible(false)
                    )
            ));
            ops.installPluginAndWaitForCompletion(compatiblePlugin);
            ops.installPluginAndWaitForCompletion(incompatiblePlugin);
            ops.installPluginAndWaitForCompletion(TestPlugins.MARKETPLACE);

            // clear the plugin compatibility cache
            asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask() {
                @Override
                public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception {
                    ops.clearPluginCompatibilityCache();
                }
            });
        }
    });

    private static final String incompatibleState = "INCOMPATIBLE";

    private static PageState<PluginManager> testPage = pageState(PluginManager.class);

    @Rule
    public TestRule pageRule = pageStateRule(testPage);

    // Action required visibility

    @Test
    public void verifyIncompatiblePluginShowsUpInActionRequired() throws Exception {
        testPage.changePageParams(ACTION_REQUIRED);
        Assert.assertTrue(testPage.getPage().contains(incompatiblePlugin));
    }

    @Test
    public void verifyIncompatiblePluginDoesNotShowUpInActionRequiredIfInOnDemand() throws Exception {
        asSysadmin.ops.setIsOnDemand(true);
        testPage.changePageParams(ACTION_REQUIRED);
        Assert.assertFalse(testPage.getPage().contains(incompatiblePlugin));
    }

    // Plugin state

    @Test
    public void verifyIncompatiblePluginHasIncompatibleLozenge() throws Exception {
        testPage.changePageParams(ACTION_REQUIRED);
        assertThat(
                testPage.getPage().getPlugin(incompatiblePlugin).getPrimaryActionLozengeText(),
                is(equalTo(incompatibleState))
        );
    }

    @Test
    public void verifyIncompatiblePluginHasIncompatibleLozengeForRegularAdmin() throws Exception {
        testPage.changeUser(TestUser.REGULAR_ADMIN);
        testPage.changePageParams(USER_INSTALLED);
        assertThat(
                testPage.getPage().getPlugin(incompatiblePlugin).getPrimaryActionLozengeText(),
                is(equalTo(incompatibleState))
        );
    }

    // Plugin state without lozenge

    @Test
    public void verifyCompatiblePluginDoesNotHaveIncompatibleLozenge() throws Exception {
        testPage.changePageParams(USER_INSTALLED);
        assertFalse(
                testPage.getPage().getPlugin(compatiblePlugin).hasPrimaryActionLozenge()
        );
    }

    @Test
    public void verifyIncompatiblePluginDoesNotHaveIncompatibleLozengeIfInOnDemand() throws Exception {
        asSysadmin.ops.setIsOnDemand(true);
        testPage.changePageParams(USER_INSTALLED);
        assertFalse(
                testPage.getPage().getPlugin(incompatiblePlugin).hasPrimaryActionLozenge()
        );
    }

    // Primary action button

    @Test
    public void verifyIncompatiblePluginHasRequestUpdatePrimaryActionRowButton() throws Exception {
        testPage.changePageParams(ACTION_REQUIRED);
        assertThat(
                testPage.getPage().getPlugin(incompatiblePlugin).getPrimaryActionRowButtonText(),
                is(equalTo("Request update"))
        );
    }

    @Test
    public void verifyIncompatiblePluginHasNoRequestUpdatePrimaryActionRowButtonForRegularAdmin() throws Exception {
        testPage.changeUser(TestUser.REGULAR_ADMIN);
        testPage.changePageParams(USER_INSTALLED);
        assertFalse(
                testPage.getPage().getPlugin(incompatiblePlugin).hasPrimaryActionButton()
        );
    }

    @Test
    public void verifyIncompatiblePaidViaAtlassianPluginHasRequestUpdatePrimaryActionRowButton() throws Exception {
        testPage.changePageParams(ACTION_REQUIRED);
        assertThat(
                testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).getPrimaryActionRowButtonText(),
                is(equalTo("Request update"))
        );

    }

    // Plugin description panel

    @Test
    public void verifyIncompatiblePluginHasRequestUpdateActionText() throws Exception {
        testPage.changePageParams(ACTION_REQUIRED);
        assertThat(
                testPage.getPage()
                        .getPlugin(incompatiblePlugin)
                        .openPluginDetails()
                        .getActionText(),
                allOf(
                        containsString("This add-on is not designed for Data Center versions of"),
                        containsString("Request an update from the vendor.")
                ));
    }

    @Test
    public void verifyIncompatiblePluginHasIncompatibleWithoutRequestUpdateActionTextForRegularAdmin() throws Exception {
        testPage.changeUser(TestUser.REGULAR_ADMIN);
        testPage.changePageParams(USER_INSTALLED);
        assertThat(
                testPage.getPage()
                        .getPlugin(incompatiblePlugin)
                        .openPluginDetails()
                        .getActionText(),
                allOf(
                        containsString("This add-on is not designed for Data Center versions of"),
                        not(containsString("Request an update from the vendor."))
                ));
    }


    // Plugin update request dialog

    @Test
    public void pluginUpdateRequestDialogShowsWhenButtonIsClicked() throws Exception {
        testPage.changePageParams(ACTION_REQUIRED);
        testPage.getPage().getPlugin(incompatiblePlugin).requestUpdate();
        assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());
    }

    @Test
    public void cancelLinkHidesPluginUpdateRequestDialog() throws Exception {
        testPage.changePageParams(ACTION_REQUIRED);
        RequestPluginUpdateDialog dialog = testPage.getPage()
                .getPlugin(incompatiblePlugin)
                .requestUpdate();
        assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());

        dialog.cancel();
        assertFalse(testPage.getPage().isPluginUpdateRequestDialogVisible());
    }

    @Test
    public void pluginUpdateRequestDialogIsHiddenAfterRequestingUpdate() throws Exception {
        testPage.changePageParams(ACTION_REQUIRED);
        RequestPluginUpdateDialog dialog = testPage.getPage()
                .getPlugin(incompatiblePlugin)
                .requestUpdate();
        assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());

        try {
            dialog.requestUpdate();
            assertFalse(testPage.getPage().isPluginUpdateRequestDialogVisible());
        } finally {
            asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
        }
    }

    @Test
    public void pluginIsRemovedFromActionRequiredListAfterRequestingUpdate() throws Exception {
        testPage.changePageParams(ACTION_REQUIRED);
        RequestPluginUpdateDialog dialog = testPage.getPage()
                .getPlugin(incompatiblePlugin)
                .requestUpdate();
        assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());

        try {
            dialog.requestUpdate();
            testPage.reload();
            assertFalse(testPage.getPage().contains(incompatiblePlugin));
        } finally {
            asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
        }
    }

    @Test
    public void pluginIsStillPresentInUserInstalledListAfterRequestingUpdate() throws Exception {
        testPage.changePageParams(ACTION_REQUIRED);
        RequestPluginUpdateDialog dialog = testPage.getPage()
                .getPlugin(incompatiblePlugin)
                .requestUpdate();
        assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());

        try {
            dialog.requestUpdate();
            assertTrue(
                    testPage.getPage().switchTo(USER_INSTALLED).contains(incompatiblePlugin)
            );
        } finally {
            asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
        }
    }

    @Test
    public void pluginPrimaryActionButtonIsHiddenWhenInUserInstalledListAfterRequestingUpdate() throws Exception {
        testPage.changePageParams(ACTION_REQUIRED);
        RequestPluginUpdateDialog dialog = testPage.getPage()
                .getPlugin(incompatiblePlugin)
                .requestUpdate();
        assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());

        try {
            dialog.requestUpdate();
            assertFalse(
                    testPage.getPage()
                            .switchTo(USER_INSTALLED)
                            .getPlugin(incompatiblePlugin)
                            .hasPrimaryActionButton()
            );
        } finally {
            asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
        }
    }

    @Test
    public void pluginPrimaryActionButtonIsFreeTrialForIncompatiblePaidViaAtlassianPluginAfterRequestingUpdate() throws Exception {
        testPage.changePageParams(ACTION_REQUIRED);
        RequestPluginUpdateDialog dialog = testPage.getPage()
                .getPlugin(TestPlugins.MARKETPLACE)
                .requestUpdate();
        try {
            dialog.requestUpdate();
            assertThat(
                    testPage.getPage()
                            .switchTo(USER_INSTALLED)
                            .getPlugin(TestPlugins.MARKETPLACE)
                            .getPrimaryActionRowButtonText(),
                    is(equalTo("Free trial"))
            );
        } finally {
            asSysadmin.ops.resetPluginUpdateRequest(TestPlugins.MARKETPLACE);
        }
    }

    @Test
    public void pluginLozengeIsChangedToUpdateRequestedAfterRequestingUpdate() throws Exception {
        testPage.changePageParams(ACTION_REQUIRED);
        RequestPluginUpdateDialog dialog = testPage.getPage()
                .getPlugin(incompatiblePlugin)
                .requestUpdate();
        assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());

        try {
            dialog.requestUpdate();
            assertThat(
                    testPage.getPage()
                            .switchTo(USER_INSTALLED)
                            .getPlugin(incompatiblePlugin)
                            .getPrimaryActionLozengeText(),
                    is(equalTo("INCOMPATIBLE - UPDATE REQUESTED"))
            );
        } finally {
            asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
        }
    }

    @Test
    public void pluginLozengeIsUpdateRequestedForRegularAdminIfUpdateHasBeenRequested() throws Exception {
        testPage.changePageParams(ACTION_REQUIRED);
        RequestPluginUpdateDialog dialog = testPage.getPage()
                .getPlugin(incompatiblePlugin)
                .requestUpdate();
        assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());

        try {
            dialog.requestUpdate();
            testPage.changeUser(TestUser.REGULAR_ADMIN);
            assertThat(
                    testPage.getPage()
                            .switchTo(USER_INSTALLED)
                            .getPlugin(incompatiblePlugin)
                            .getPrimaryActionLozengeText(),
                    is(equalTo("INCOMPATIBLE - UPDATE REQUESTED"))
            );
        } finally {
            asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
        }
    }

    @Test
    public void pluginActionTextIsChangedAfterRequestingUpdate() throws Exception {
        testPage.changePageParams(ACTION_REQUIRED);
        RequestPluginUpdateDialog dialog = testPage.getPage()
                .getPlugin(incompatiblePlugin)
                .requestUpdate();
        assertTrue(testPage.getPage().isPluginUpdateRequestDialogVisible());

        try {
            dialog.requestUpdate();
            assertThat(
                    testPage.getPage()
                            .switchTo(USER_INSTALLED)
                            .getPlugin(incompatiblePlugin)
                            .openPluginDetails()
                            .getActionText(),
                    allOf(
                            containsString("This add-on is not designed for Data Center versions of"),
                            containsString("An update for this add-on has already been requested from the vendor.")
                    ));
        } finally {
            asSysadmin.ops.resetPluginUpdateRequest(incompatiblePlugin);
        }
    }
}
