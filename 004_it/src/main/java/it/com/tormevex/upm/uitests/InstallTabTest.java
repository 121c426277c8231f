/*
 * Browser tests for the add-on marketplace (install) tab of the plugin manager UI, driven through
 * page objects against a fake marketplace backend. A class rule seeds shared fixture data once: a
 * SEN, fake marketplace plugins and a recently-updated view listing them. Each test then reaches
 * that data through the shared static testPage, mostly via show(Filter.RECENT).getPlugin(...). The
 * tests install, buy or trial add-ons and assert on the dialogs, buttons and license state that
 * result. Most tests that change server state undo it in a finally block through asSysadmin.ops
 * (remove license, then uninstall), so later tests find the add-on uninstalled.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.marketplace.fake.data.PluginXmlBuilder;
import com.atlassian.upm.pageobjects.AtlassianIdDialog;
import com.atlassian.upm.pageobjects.AvailablePluginDetails;
import com.atlassian.upm.pageobjects.ConfirmDialog;
import com.atlassian.upm.pageobjects.EvalEulaDialog;
import com.atlassian.upm.pageobjects.FakeMacLicensePage;
import com.atlassian.upm.pageobjects.InstalledPlugin;
import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.pageobjects.PluginMarketplace;
import com.atlassian.upm.pageobjects.PluginMarketplace.CostFilter;
import com.atlassian.upm.pageobjects.PluginMarketplace.Filter;
import com.atlassian.upm.pageobjects.PluginStatusDialog;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.RestTester.StateChangingOperations;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import java.net.URI;

import org.hamcrest.Matchers;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.marketplace.client.api.AddonQuery.View.RECENTLY_UPDATED;
import static com.atlassian.marketplace.client.model.PaymentModel.FREE;
import static com.atlassian.marketplace.client.model.PaymentModel.PAID_VIA_ATLASSIAN;
import static com.atlassian.upm.test.LicenseUtils.equalsLicense;
import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.TestPlugins.BUNDLED;
import static com.atlassian.upm.test.TestPlugins.BUNDLED_RBP;
import static com.atlassian.upm.test.TestPlugins.INSTALLABLE;
import static com.atlassian.upm.test.TestPlugins.MARKETPLACE;
import static com.atlassian.upm.test.TestPlugins.UPDATABLE_BUNDLED;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@TestGroups(excludes = {"bamboo*", "fecru*"}, reason = "UPM-1183 ui tests are disabled for bamboo and fecru")
public class InstallTabTest extends UpmUiTestBase {
    // Substring the server puts in the add-on's message area when an install request's anti-XSRF
    // token is refused; matched with containsString, so surrounding text may vary.
    private static final String INVALID_XSRF_TOKEN_MESSAGE = "Invalid anti-XSRF token provided.";

    // Matched as a prefix by startsWith, so the dialog may append more text after this sentence
    // and still pass.
    private static final String INSTALLED = "This add-on has been installed.";
    // Matched exactly with is(...), unlike INSTALLED, so any extra text in the status dialog for a
    // disabled-by-default install fails the test.
    private static final String INSTALLED_BUT_DISABLED = "This add-on was successfully installed, but it's disabled by default.";
    // Key of a fake plugin whose descriptor is built with enabledByDefault(false) in the class
    // rule, so installing it leaves it disabled.
    private static final String DISABLED_TEST_PLUGIN = "test-disabled-plugin";
    // Key of a fake plugin whose only version is marked stable(false), which is what makes the UI
    // show the beta suffix.
    private static final String BETA_PLUGIN_KEY = "test-plugin-beta";
    private static final String BETA_PLUGIN_NAME = "Beta Test Plugin";
    private static final String PLUGIN_WITH_EULA = "temp-test-plugin-with-eula";
    // Derived from the key with the same helper the class rule uses for the descriptor name, so
    // the expected EULA dialog text and the served plugin name stay equal.
    private static final String PLUGIN_WITH_EULA_NAME = PluginXmlBuilder.defaultPluginName(PLUGIN_WITH_EULA);
    private static final String DATA_CENTER_COMPATIBLE = "free-data-center-compatible";
    // Built the same way as PLUGIN_WITH_EULA_NAME and fed into the descriptor, so the
    // status-dialog name assertion in the install test matches what the fake marketplace serves.
    private static final String DATA_CENTER_COMPATIBLE_NAME = PluginXmlBuilder.defaultPluginName(DATA_CENTER_COMPATIBLE);
    // Includes its leading space because tests compare against name + indicator as one string,
    // e.g. "Beta Test Plugin (BETA)".
    private static final String BETA_INDICATOR = " (BETA)";

    // Attached as the "eula" link of the licensed fake plugin; its presence is what makes the
    // trial flow ask for an add-on-specific EULA acceptance.
    private static final URI EULA_URI = URI.create("http://my/eula");

    // Runs once before any test in the class as the sysadmin REST client, setting a SEN and
    // replacing the fake marketplace data that every test below reads from.
    @ClassRule
    public static TestRule setupFakePlugin = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask() {
        @Override
        public void run(StateChangingOperations ops) throws Exception {
            // A SEN is set together with validSen(true) below; the review and watch tests rely on
            // a valid SEN being present for those UI elements to show.
            ops.setSen("SEN-12345");
            // Each fakePlugin entry defines one add-on the fake marketplace serves, and the
            // views(...) call decides which of them appear under the recently-updated listing the
            // tests open with Filter.RECENT.
            ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides()
                    .plugins(MpacOverrides.fakePlugin(DISABLED_TEST_PLUGIN).versions(MpacOverrides.fakeVersion("1.0")
                                    .pluginXml(PluginXmlBuilder.buildPluginXml(DISABLED_TEST_PLUGIN)
                                            .enabledByDefault(false))),
                            MpacOverrides.fakePlugin(BETA_PLUGIN_KEY)
                                    .name(BETA_PLUGIN_NAME)
                                    .versions(MpacOverrides.fakeVersion("1.0").stable(false)),
                            MpacOverrides.fakePlugin(MARKETPLACE).versions("1.0", "1.1"),
                            MpacOverrides.fakePlugin(PLUGIN_WITH_EULA)
                                    .name(PLUGIN_WITH_EULA_NAME)
                                    .versions(MpacOverrides.fakeVersion("1.0")
                                                    .marketplaceType(PAID_VIA_ATLASSIAN)
                                                    .pluginXml(PluginXmlBuilder.buildPluginXml(PLUGIN_WITH_EULA).name(PLUGIN_WITH_EULA_NAME).infoParam("atlassian-licensing-enabled", "true"))
                                                    .link("eula", EULA_URI)),
                            MpacOverrides.fakePlugin(MARKETPLACE).versions("1.0", "1.1"),
                            MpacOverrides.fakePlugin(DATA_CENTER_COMPATIBLE)
                                    .versions(MpacOverrides.fakeVersion("1.0")
                                            .pluginXml(PluginXmlBuilder.buildPluginXml(DATA_CENTER_COMPATIBLE)
                                                    .name(DATA_CENTER_COMPATIBLE_NAME))
                                            .marketplaceType(FREE)
                                            .dataCenterCompatible(true)))
                    .views(MpacOverrides.fakeView(RECENTLY_UPDATED, DISABLED_TEST_PLUGIN, INSTALLABLE.getKey(), MARKETPLACE.getKey(), PLUGIN_WITH_EULA, DATA_CENTER_COMPATIBLE))
                    .validSen(true));
        }
    });

    // Static and shared by every test: it holds the marketplace page object, and tests change its
    // parameters or reload it instead of building a new page.
    private static PageState<PluginMarketplace> testPage = pageState(PluginMarketplace.class);
    // Built from the same static testPage, so each test reads the page through the state this rule
    // manages.
    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage);

    @Test
    public void assertThatBetaPluginHasBetaIndicatorOnMarketplacePage() throws Exception {
        // doSearch("beta") is expected to return the beta plugin as the first row; the title must
        // be the plain name followed by " (BETA)".
        testPage.getPage().doSearch("beta");
        assertEquals(testPage.getPage().getPluginTitleAtRow(0), BETA_PLUGIN_NAME + BETA_INDICATOR);
    }

    @Test
    public void assertThatBetaPluginHasBetaIndicatorOnSinglePluginView() throws Exception {
        // Switches the shared page to the single-plugin view for one key; later getPage() calls
        // return the page with these parameters applied.
        testPage.changePageParams(new PluginMarketplace.SinglePluginView(BETA_PLUGIN_KEY));
        PluginMarketplace page = testPage.getPage();
        assertEquals(page.getPluginInSinglePluginView(BETA_PLUGIN_KEY).getPluginName(), BETA_PLUGIN_NAME + BETA_INDICATOR);
    }

    @Test
    public void assertThatStablePluginDoesNotHaveBetaIndicatorOnSinglePluginView() throws Exception {
        // Negative case for the beta suffix: INSTALLABLE's name must appear with nothing appended.
        testPage.changePageParams(new PluginMarketplace.SinglePluginView(INSTALLABLE.getKey()));
        assertEquals(testPage.getPage().getPluginInSinglePluginView(INSTALLABLE.getKey()).getPluginName(), INSTALLABLE.getName());
    }

    @Test
    public void checkNoSearchResultsMessage() {
        // The search string is chosen to match nothing; clearSearch in finally resets the shared
        // page's search so the next test does not start filtered.
        try {
            testPage.getPage().doSearchNoResults("iuehrgaiuhgiwuerhgier");
            assertThat(testPage.getPage().getNoResultsMessage(), Matchers.is(startsWith("No add-ons matching your search criteria are available for installation")));
        } finally {
            testPage.getPage().clearSearch();
        }
    }

    @Test
    public void checkNoRequestsMessage() {
        try {
            // The fixture defines no add-on requests, so the most-requested listing should show
            // its empty message; clearSearch in finally resets the shared page afterwards.
            testPage.getPage().show(Filter.MOST_REQUESTED);
            assertThat(testPage.getPage().getNoResultsMessage(), Matchers.is(startsWith("No add-on request")));
        } finally {
            testPage.getPage().clearSearch();
        }
    }

    @Test
    public void assertThatClickingInstallOnNonEnabledPluginDisplaysAppropriateMessage() throws Exception {
        try {
            // Install goes through the recently-updated listing, where the class rule placed
            // DISABLED_TEST_PLUGIN; the exact-match dialog text proves the UI noticed the plugin
            // came up disabled.
            testPage.getPage().show(Filter.RECENT)
                    .getPlugin(DISABLED_TEST_PLUGIN)
                    .installPlugin();

            assertThat(testPage.getPage().waitForPluginStatusDialog(),
                    PluginStatusDialog.dialogText().is(INSTALLED_BUT_DISABLED)
            );
        } finally {
            // Uninstalls via REST whether or not the assertion passed, so the next test that
            // installs this key does not find it already present.
            asSysadmin.ops.uninstallPluginAndVerify(DISABLED_TEST_PLUGIN);
        }
    }

    @Test
    public void assertThatClickingInstallOnNonenabledPluginInstallsNonenabledPlugin() throws Exception {
        try {
            testPage.getPage().show(Filter.RECENT)
                    .getPlugin(DISABLED_TEST_PLUGIN)
                    .installPlugin();

            // Checks the state on the managed-add-ons side, not just the dialog text, so it
            // catches an install that reports disabled but actually enabled the plugin.
            InstalledPlugin plugin = testPage.getPage().navigateToAndExpandExistingPlugin(DISABLED_TEST_PLUGIN);

            assertTrue(plugin.isDisabled());
        } finally {
            asSysadmin.ops.uninstallPluginAndVerify(DISABLED_TEST_PLUGIN);
        }
    }

    @Test
    public void assertThatClickingInstallCausesPluginToBeInstalled() throws Exception {
        try {
            // INSTALLABLE is one of the keys in the fixture's recently-updated view, so the RECENT
            // filter can find it.
            testPage.getPage().show(Filter.RECENT)
                    .getPlugin(INSTALLABLE)
                    .installPlugin();

            // The version is expected as "1.0", and the logo URL only has to be non-empty; a
            // dialog missing the Close link fails hasItems.
            assertThat(testPage.getPage().waitForPluginStatusDialog(), Matchers.allOf(
                    PluginStatusDialog.dialogPluginName().is(INSTALLABLE.getName()),
                    PluginStatusDialog.dialogPluginVersion().is("1.0"),
                    PluginStatusDialog.dialogPluginVendor().is(INSTALLABLE.getVendorName()),
                    PluginStatusDialog.dialogText().is(startsWith(INSTALLED)),
                    PluginStatusDialog.dialogLogoUrl().is(not(equalTo(""))),
                    PluginStatusDialog.dialogLinks().is(hasItems("Close"))));
        } finally {
            asSysadmin.ops.uninstallPluginAndVerify(INSTALLABLE);
        }
    }

    @Test
    public void assertThatInstallSucceedsIfFirstXsrfTokenIsRejectedButNextTokenIsValid() throws Exception {
        // Consumes the page's current XSRF token on the server before the click, so the first
        // install request carries a token the server rejects; the install must still succeed,
        // which means the UI retries with a fresh token.
        asSysadmin.tester.validateAndConsumeXsrfToken(testPage.getPage().getXsrfToken());
        try {
            testPage.getPage().show(Filter.RECENT)
                    .getPlugin(INSTALLABLE)
                    .installPlugin();

            assertThat(testPage.getPage().waitForPluginStatusDialog(), PluginStatusDialog.dialogText().is(startsWith(INSTALLED)));
        } finally {
            asSysadmin.ops.uninstallPluginAndVerify(INSTALLABLE);
        }
    }

    @Test
    public void assertThatInstallFailsIfXsrfTokensAreRejectedMoreThanOnce() throws Exception {
        // Makes the server reject every XSRF token, so the retry also fails and the error ends up
        // in the add-on's message area rather than in a status dialog.
        asSysadmin.tester.setXsrfTokensAlwaysRejected(true);
        try {
            AvailablePluginDetails details = testPage.getPage().show(Filter.RECENT)
                    .getPlugin(INSTALLABLE)
                    .installPlugin();

            // The page object returned by installPlugin() is used directly because no status
            // dialog appears when the install is refused.
            assertThat(details.getMessageText().getText(), containsString(INVALID_XSRF_TOKEN_MESSAGE));
        } finally {
            asSysadmin.ops.uninstallPluginAndVerify(INSTALLABLE);
            // Reset after the uninstall so later tests run with normal token checks; leaving it
            // set would make every later install fail.
            asSysadmin.tester.setXsrfTokensAlwaysRejected(false);
        }
    }

    @Test
    public void assertThatClickingBuyOnMarketplacePluginCausesMACDialogToBeDisplayed() throws Exception {
        // Declared outside the try so finally can close it; it stays null if buyPlugin() throws,
        // hence the null check before close().
        PluginStatusDialog dialog = null;
        try {
            // Guarantees the add-on is absent so the buy flow shows the "get a license" dialog
            // meant for an uninstalled paid add-on.
            asSysadmin.ops.ensureNotInstalled(MARKETPLACE);
            dialog = testPage.getPage().show(Filter.RECENT)
                    .getPlugin(MARKETPLACE)
                    .buyPlugin();

            // The dialog must name the add-on with its sold-on-marketplace label, prompt for a
            // license, and offer a "Get license" button, which the next test clicks.
            assertThat(dialog, Matchers.allOf(
                    PluginStatusDialog.dialogText().is(containsString("Test Plugin v2 (Sold on Atlassian Marketplace)")),
                    PluginStatusDialog.dialogText().is(containsString("Get a license from MyAtlassian so you can use this add-on")),
                    PluginStatusDialog.dialogButtons().is(hasItems("Get license"))
            ));
        } finally {
            if (dialog != null) {
                dialog.close();
            }
            asSysadmin.ops.uninstallPluginAndVerify(MARKETPLACE);
        }
    }

    @Test
    public void assertThatClickingBuyAndConfirmingDialogRedirectsToMACWithParameters() throws Exception {
        try {
            PluginStatusDialog dialog = testPage.getPage().show(Filter.RECENT)
                    .getPlugin(MARKETPLACE)
                    .buyPlugin();

            // Clicking "Get license" leaves the plugin manager for the fake license page; the
            // typed page object returned is what the assertions below inspect.
            FakeMacLicensePage fakeMac = dialog.clickButton("Get license", FakeMacLicensePage.class);
            // The redirect must carry the add-on key and an add-on license request, shown here as
            // the fake page's plugin key and message.
            assertThat(fakeMac.getPluginKey(), equalTo(MARKETPLACE.getKey()));
            assertThat(fakeMac.getMessage(), containsString("addon license"));
        } finally {
            asSysadmin.ops.uninstallPluginAndVerify(MARKETPLACE);
        }
    }

    @Test
    @TestGroups(excludes = "refapp*", reason = "Refapp does not have a compatible host product license")
    public void assertThatConfirmingBuyOnMACPostsBackLicense() throws Exception {
        try {
            PluginStatusDialog dialog = testPage.getPage().show(Filter.RECENT)
                    .getPlugin(MARKETPLACE)
                    .buyPlugin();

            FakeMacLicensePage fakeMac = dialog.clickButton("Get license", FakeMacLicensePage.class);
            // The license text is pasted into the fake page exactly as given; the assertion after
            // the post checks only the description the UI derives from it.
            fakeMac.setLicenseString("AAABEg0ODAoPeNpdj1trwuDLtg/7Wdg6zBQKndSC6DjwZs99Etb5euspSoIkd5esy5R++9htEU429\naTy29jKGthQFvs32TSpjexZ3NVL12LCDJCeHbtcni3rD6b+OoWIOiAiQeideEOBfkWGtrQUEEw6N\nUC2OeDe2BdiDFhwhCnj3QmUT8IPyGi1skNphQ5bigXsm/C7w0HOSKgVGTRnBGsK5cBnUhOzUCKl+\neBsWFuBZC5lEQHjKxIA4J7wsngdmGcabwO3tUATgqZujCWKlHq3FWaKFQvcs1Vgjb3Psdy6dc9Jh\nklhLg2Lt4VVV5P/xr/ygV2b0MyIc76HkeLI5QPQc836PUrRpuRqeT4i3c+mZ4XomaxtJDXEXHWkm\nxW2dh1wVAzb4QyswobJg/2MPZ3ViBIbUn6KWzPWDDY0L+ZXgA5JQ43qt");
            // Posting the license sends the browser back to the plugin manager, returned as a
            // PluginManager page object that has a status dialog to dismiss.
            PluginManager postLicense = fakeMac.acceptAndPostLicense();

            // The status dialog is closed first because it would otherwise cover the add-on row
            // that the next lines open.
            postLicense.waitForPluginStatusDialog().close();

            InstalledPlugin installedPlugin = postLicense.getPlugin(MARKETPLACE);
            assertThat(installedPlugin.openPluginDetails().getLicenseDetails().getLicenseInfo(), startsWith("5-user developer license"));
        } finally {
            // License removal comes before uninstall so no stored license for MARKETPLACE carries
            // over into later tests.
            asSysadmin.ops.removeLicense(MARKETPLACE);
            asSysadmin.ops.uninstallPluginAndVerify(MARKETPLACE);
        }
    }

    @Test
    public void clickingTryCausesAtlassianIdDialogToBeDisplayedIfNoEulaIsNeeded() throws Exception {
        try {
            // Marks the marketplace terms as already accepted, so clicking Try skips the EULA
            // dialog and goes straight to the sign-in dialog asserted below.
            asSysadmin.ops.setUserAcceptedMpacEula(true);
            testPage.getPage().show(Filter.RECENT)
                    .getPlugin(MARKETPLACE)
                    .tryPlugin();

            // No credentials are entered here; the test only checks that the dialog asks the user
            // to sign in to obtain an evaluation license.
            AtlassianIdDialog dialog = testPage.getPage().waitForAtlassianIdDialog();
            assertThat(dialog, AtlassianIdDialog.dialogPrompt().is(containsString("obtain an evaluation license key")));
        } finally {
            asSysadmin.ops.uninstallPluginAndVerify(MARKETPLACE);
        }
    }

    @Test
    @TestGroups(excludes = "refapp*", reason = "Refapp does not have a compatible host product license")
    public void confirmingTryInstallsTrialLicense() throws Exception {
        try {
            asSysadmin.ops.setUserAcceptedMpacEula(true);
            testPage.getPage().show(Filter.RECENT)
                    .getPlugin(MARKETPLACE)
                    .tryPlugin();

            // Fixed test credentials are accepted by the fake sign-in endpoint;
            // acceptExpectingSuccess waits for the dialog to complete without an error.
            testPage.getPage().waitForAtlassianIdDialog()
                    .typeUsername("admin")
                    .typePassword("admin")
                    .acceptExpectingSuccess();

            // The inner try/finally closes this dialog even if the text assertion fails, so the
            // outer finally can still use the page.
            PluginStatusDialog finalDialog = testPage.getPage().waitForPluginStatusDialog();
            try {
                assertThat(finalDialog, PluginStatusDialog.dialogText().is(containsString("This add-on has been licensed with a trial license")));
            } finally {
                finalDialog.close();
            }

            // Reads the stored license straight from the server over REST and compares it with the
            // license the fake trial flow is expected to issue.
            assertThat(asSysadmin.tester.getPluginLicense(MARKETPLACE).getRawLicense(),
                    equalsLicense("AAABBg0ODAoPeNqVkU1rg3FZVhn3MEPPZ6bBUEPeaKPHAlyqJZKBi1/BsbJGJ7rZNk++Qs6DMM/Li\n8whOsmrdpwfChhTgM9tt58MwvBcqgjuiPMLDpI9/bA9CVSClanM9iujlblAYezLtLKLcJrmziYSC\nsRCFTzRdiDGJXiSWbhGk1sxmYydCceKwf6SdLnDwsc886loKFLXTwFDXRHdqaS1buSqnubaV9qt4\n0hAKZ8V12XLK9PlUw89OIqpQj9me//BbtzdU5BwsdUP2dFn88nPSh3Y1uUhn5z7KuM+KWV18MQLM\nE+Ak9LDggtEUyuc70kAsFLxn8IznNZZrOJjzbC21PhXQ0jm371jXAKWBVyJzFVYyGHAmwUO/s7oc\nQJFimwURJAqkdqDJcaSvQOyy1G/YkG2XK81M99as"));
        } finally {
            // Drops the sign-in cookie that the trial flow left, so later tests start signed out
            // and see the sign-in dialog again.
            testPage.getPage().clearAuthCookie();
            asSysadmin.ops.removeLicense(MARKETPLACE);
            asSysadmin.ops.uninstallPluginAndVerify(MARKETPLACE);
        }
    }

    @Test
    @TestGroups(excludes = "refapp*", reason = "Refapp does not have a compatible host product license")
    public void clickingTryInstallsTrialLicenseImmediatelyIfAlreadyLoggedIn() throws Exception {
        try {
            asSysadmin.ops.setUserAcceptedMpacEula(true);
            testPage.getPage().show(Filter.RECENT)
                    .getPlugin(MARKETPLACE)
                    .tryPlugin();

            // First pass signs in and installs a trial, which leaves an auth cookie in the
            // browser.
            testPage.getPage().waitForAtlassianIdDialog()
                    .typeUsername("admin")
                    .typePassword("admin")
                    .acceptExpectingSuccess();

            testPage.getPage().waitForPluginStatusDialog().close();

            // Server-side state is reset while the auth cookie stays, so the second Try differs
            // from the first only by already being signed in.
            asSysadmin.ops.removeLicense(MARKETPLACE);
            asSysadmin.ops.uninstallPluginAndVerify(MARKETPLACE);

            // Reload so the page shows the add-on as uninstalled again after the REST-side
            // removal.
            testPage.reload();

            testPage.getPage().show(Filter.RECENT)
                    .getPlugin(MARKETPLACE)
                    .tryPlugin();

            // Goes straight to the status dialog: with the cookie present no sign-in dialog should
            // appear, and waiting for one would fail this test.
            PluginStatusDialog finalDialog = testPage.getPage().waitForPluginStatusDialog();
            assertThat(finalDialog, PluginStatusDialog.dialogText().is(containsString("This add-on has been licensed with a trial license")));
        } finally {
            testPage.getPage().clearAuthCookie();
            asSysadmin.ops.removeLicense(MARKETPLACE);
            asSysadmin.ops.uninstallPluginAndVerify(MARKETPLACE);
        }
    }

    @Test
    public void clickingTryShowsEulaDialogIfMpacEulaIsNeeded() throws Exception {
        // Not accepted yet and no add-on EULA for MARKETPLACE, so the dialog asks only for the
        // marketplace terms; there is no finally because nothing is installed before the dialog.
        asSysadmin.ops.setUserAcceptedMpacEula(false);
        testPage.getPage().show(Filter.RECENT)
                .getPlugin(MARKETPLACE).openPluginDetails()
                .tryPlugin();

        EvalEulaDialog eulaDialog = testPage.getPage().waitForEvalEulaDialog();
        assertThat(eulaDialog, EvalEulaDialog.dialogMessage().is(containsString("Accept the Marketplace terms of use to proceed")));
    }

    @Test
    public void clickingTryShowsEulaDialogWithAddonSpecificEulaLink() throws Exception {
        // Marketplace terms accepted, but PLUGIN_WITH_EULA carries its own "eula" link, so the
        // dialog must ask only for the add-on agreement named with PLUGIN_WITH_EULA_NAME.
        asSysadmin.ops.setUserAcceptedMpacEula(true);
        testPage.getPage().show(Filter.RECENT)
                .getPlugin(PLUGIN_WITH_EULA)
                .openPluginDetails()
                .tryPlugin();

        EvalEulaDialog eulaDialog = testPage.getPage().waitForEvalEulaDialog();
        assertThat(eulaDialog, EvalEulaDialog.dialogMessage().is(containsString("Accept the end user license agreement for " + PLUGIN_WITH_EULA_NAME + " to proceed")));
    }

    @Test
    public void clickingTryShowsEulaDialogWithAddonSpecificEulaLinkAndMpacEulaLink() throws Exception {
        // Both conditions at once, marketplace terms not accepted and an add-on EULA present, so
        // the message joins both requirements in one sentence.
        asSysadmin.ops.setUserAcceptedMpacEula(false);
        testPage.getPage().show(Filter.RECENT)
                .getPlugin(PLUGIN_WITH_EULA)
                .openPluginDetails()
                .tryPlugin();

        EvalEulaDialog eulaDialog = testPage.getPage().waitForEvalEulaDialog();
        assertThat(eulaDialog, EvalEulaDialog.dialogMessage().is(containsString("Accept the Marketplace terms of use and the end user license agreement for " + PLUGIN_WITH_EULA_NAME + " to proceed")));
    }

    @Test
    public void confirmingEulaDialogGoesToNextEvaluationStep() throws Exception {
        try {
            asSysadmin.ops.setUserAcceptedMpacEula(false);
            testPage.getPage().show(Filter.RECENT)
                    .getPlugin(MARKETPLACE)
                    .openPluginDetails()
                    .tryPlugin();

            EvalEulaDialog eulaDialog = testPage.getPage().waitForEvalEulaDialog();
            // Accepting the EULA dialog must lead to the sign-in dialog, the same step a user who
            // had already accepted would reach directly.
            eulaDialog.accept();

            AtlassianIdDialog atlIdDialog = testPage.getPage().waitForAtlassianIdDialog();
            assertThat(atlIdDialog, AtlassianIdDialog.dialogPrompt().is(containsString("to obtain an evaluation license key")));
        } finally {
            asSysadmin.ops.uninstallPluginAndVerify(MARKETPLACE);
        }
    }

    @Test
    public void assertThatReviewContainerIsShownIfPluginIsInstalledAndAppHasValidSen() throws Exception {
        try {
            // Install first, then close the status dialog, then wait: the review container appears
            // after the install finishes and the dialog would otherwise hide it.
            AvailablePluginDetails details = testPage.getPage().show(Filter.RECENT).getPlugin(INSTALLABLE).installPlugin();
            testPage.getPage().waitForPluginStatusDialog().close();
            details.waitForReviewContainer();
            assertTrue(details.hasReviewContainer());
        } finally {
            asSysadmin.ops.uninstallPluginAndVerify(INSTALLABLE);
        }
    }

    @Test
    public void assertThatWatchLinkIsShownIfPluginIsInstalledAndAppHasValidSen() throws Exception {
        try {
            AvailablePluginDetails details = testPage.getPage().show(Filter.RECENT).getPlugin(INSTALLABLE).installPlugin();
            testPage.getPage().waitForPluginStatusDialog().close();
            // Unlike the review test there is no extra wait here; the watch link is checked right
            // after the dialog is closed.
            assertTrue(details.hasWatchLink());
        } finally {
            asSysadmin.ops.uninstallPluginAndVerify(INSTALLABLE);
        }
    }

    @Test
    public void assertThatUnwatchLinkIsShownIfPluginIsInstalledAndAppHasValidSenAndIsCurrentlyBeingWatched() throws Exception {
        // Sets fake marketplace data for this test in which INSTALLABLE is already being watched
        // and is the only add-on in the recently-updated view; with a valid SEN the UI should
        // offer Unwatch instead of Watch.
        asSysadmin.ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides()
                .plugins(MpacOverrides.fakePlugin(INSTALLABLE).watching(true))
                .views(MpacOverrides.fakeView(RECENTLY_UPDATED, INSTALLABLE.getKey()))
                .validSen(true));
        try {
            AvailablePluginDetails details = testPage.getPage().show(Filter.RECENT).getPlugin(INSTALLABLE).installPlugin();
            assertTrue(details.hasUnwatchLink());
        } finally {
            asSysadmin.ops.uninstallPluginAndVerify(INSTALLABLE);
        }
    }

    @Test
    public void assertThatReviewContainerIsHiddenIfPluginIsInstalledAndAppHasNoValidSen() throws Exception {
        // validSen(false) is the only change from the positive case; with no valid SEN the review
        // container must not be shown even after a successful install.
        asSysadmin.ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides()
                .views(MpacOverrides.fakeView(RECENTLY_UPDATED, INSTALLABLE.getKey()))
                .validSen(false));
        try {
            AvailablePluginDetails details = testPage.getPage().show(Filter.RECENT).getPlugin(INSTALLABLE).installPlugin();
            assertFalse(details.hasReviewContainer());
        } finally {
            asSysadmin.ops.uninstallPluginAndVerify(INSTALLABLE);
        }
    }

    @Test
    public void assertThatWatchLinkIsHiddenIfPluginIsInstalledAndAppHasNoValidSen() throws Exception {
        // Same data as the review-hidden test, checking the watch link instead.
        asSysadmin.ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides()
                .views(MpacOverrides.fakeView(RECENTLY_UPDATED, INSTALLABLE.getKey()))
                .validSen(false));
        try {
            AvailablePluginDetails details = testPage.getPage().show(Filter.RECENT).getPlugin(INSTALLABLE).installPlugin();
            assertFalse(details.hasWatchLink());
        } finally {
            asSysadmin.ops.uninstallPluginAndVerify(INSTALLABLE);
        }
    }

    @Test
    public void assertNonOnDemandPluginHasLinkedCategoryButton() {
        // BUNDLED is looked up on the default listing of the page, not via a filter, so it must
        // appear there for this to pass.
        assertTrue(testPage.getPage().getPlugin(BUNDLED).hasCategoryLink());
    }

    @Test
    public void assertClickingCategoryButtonLoadsCategoryPage() {
        // Following BUNDLED's first category link must load a listing holding exactly one add-on,
        // as a long.
        testPage.getPage().loadAddonsFirstCategory(BUNDLED);
        assertEquals(1L, testPage.getPage().getDisplayedAddonCount());
    }

    @Test
    @TestGroups(excludes = "refapp*", reason = "Refapp does not have a compatible host product license")
    public void trialingAnAlreadyInstalledAddonShowAPrimaryBuyNowButton() throws Exception {
        try {
            // Installed over REST before the page is reloaded, so the UI sees an installed add-on
            // without a license before Try is clicked.
            asSysadmin.ops.installPluginsAndVerify(MARKETPLACE);
            testPage.reload();

            testPage.getPage().show(Filter.RECENT)
                    .getPlugin(MARKETPLACE)
                    .tryPlugin();

            testPage.getPage().waitForAtlassianIdDialog()
                    .typeUsername("admin")
                    .typePassword("admin")
                    .acceptExpectingSuccess();

            testPage.getPage().waitForPluginStatusDialog().close();
            // After a trial on an installed add-on, buying becomes the primary action on its row.
            assertTrue(testPage.getPage().show(Filter.RECENT).getPlugin(MARKETPLACE).hasPrimaryBuyButton());

        } finally {
            testPage.getPage().clearAuthCookie();
            asSysadmin.ops.removeLicense(MARKETPLACE);
            asSysadmin.ops.uninstallPluginAndVerify(MARKETPLACE);
        }
    }

    @Test
    public void pluginWithNearlyExpiredMarketplaceLicenseHasRenewButton() throws Exception {
        try {
            asSysadmin.ops.installPluginsAndVerify(MARKETPLACE);
            // Installs a stored license text for MARKETPLACE; the assertion expects it to put the
            // add-on in the state that shows Renew as the primary button.
            asSysadmin.ops.setLicense(MARKETPLACE, "AAABEg0ODAoPeNpdj1trwuDLtg/7Wdg6zBQKndSC6DjwZs99Etb5euspSoIkd5esy5R++9htEU429\naTy29jKGthQFvs32TSpjexZ3NVL12LCDJCeHbtcni3rD6b+OoWIOiAiQeideEOBfkWGtrQUEEw6N\nUC2OeDe2BdiDFhwhCnj3QmUT8IPyGi1skNphQ5bigXsm/C7w0HOSKgVGTRnBGsK5cBnUhOzUCKl+\neBsWFuBZC5lEQHjKxIA4J7wsngdmGcabwO3tUATgqZujCWKlHq3FWaKFQvcs1Vgjb3Psdy6dc9Jh\nklhLg2Lt4VVV5P/xr/ygV2b0MyIc76HkeLI5QPQc836PUrRpuRqeT4i3c+mZ4XomaxtJDXEXHWkm\nxW2dh1wVAzb4QyswobJg/2MPZ3ViBIbUn6KWzPWDDY0L+ZXgA5JQ43qt");
            // Uses the top-grossing listing rather than the recently-updated one to find
            // MARKETPLACE.
            assertTrue(testPage.getPage().show(Filter.TOPGROSSING)
                    .getPlugin(MARKETPLACE).hasPrimaryRenewButton());
        } finally {
            asSysadmin.ops.removeLicense(MARKETPLACE);
            asSysadmin.ops.uninstallPluginAndVerify(MARKETPLACE);
        }
    }

    @Test
    public void pluginWithLicenseNeedingUpgradingUpgradeButton() throws Exception {
        try {
            asSysadmin.ops.installPluginsAndVerify(MARKETPLACE);
            // A different stored license text whose state should make Upgrade, not Renew, the
            // primary button.
            asSysadmin.ops.setLicense(MARKETPLACE, "AAABEQ0ODAoPeNpdj11rwiLCUc/3Rff8iDSTTuMU2EktHu1LA6pub94iMV1SbNnTv9R++7dtVQ4gc\n1gZW4gYD27QTg+phSHavBWR+NsejYMsPHVrOr0wfE2kSuee38CqvniDB75EBYbF6rRCnyFxEueDr\nNCGJjUP09dBFCEFgoBPqp6+zorLinXI7vmYt72G7MiBaRiq4LNIIGAC7QLXTmzgAmnaEMlJRl/qL\nGZmo6GQr0tKaavNRBFezwLG8woTS+SsK5vkcPgX9AgbFiXsexJikusUaH3RDaVCbinM44M9P9Ho0\nSYJ3hCeHdxo1T/8iV1rd7G1cZavLHKhfKH1zjLtoQkdG4wv41c3Tod/o/lXcoU1yJTwOaQdeoWMy\nFOdb2/fMmIJmpJDbLOQ9HETIr41ppqOWRl9kjvdvvL5mwncPIP=G64up");
            assertTrue(testPage.getPage().show(Filter.TOPGROSSING)
                    .getPlugin(MARKETPLACE).hasPrimaryUpgradeButton());
        } finally {
            asSysadmin.ops.removeLicense(MARKETPLACE);
            asSysadmin.ops.uninstallPluginAndVerify(MARKETPLACE);
        }
    }

    @Test
    @TestGroups(excludes = "refapp*", reason = "Refapp does not have a compatible host product license")
    public void installedUntrialedAddonHasPrimaryTryAndSecondaryBuyAndManageButtons() throws Exception {
        try {
            asSysadmin.ops.installPluginsAndVerify(MARKETPLACE);
            // Reload after the REST install so the row reflects the installed, unlicensed state.
            testPage.reload();

            // Each line calls show() again so each check reads the row afresh; a row expects free
            // trial as primary with buy and manage as secondary text links.
            assertTrue(testPage.getPage().show(Filter.RECENT).getPlugin(MARKETPLACE).hasPrimaryFreeTrialButton());
            assertTrue(testPage.getPage().show(Filter.RECENT).getPlugin(MARKETPLACE).hasSecondaryBuyTextLink());
            assertTrue(testPage.getPage().show(Filter.RECENT).getPlugin(MARKETPLACE).hasSecondaryManageTextLink());
        } finally {
            testPage.getPage().clearAuthCookie();
            asSysadmin.ops.removeLicense(MARKETPLACE);
            asSysadmin.ops.uninstallPluginAndVerify(MARKETPLACE);
        }
    }

    @Test
    public void installingAFreeAddonShowsManageButton() throws Exception {
        try {
            // Starts from a known uninstalled state so the install click is the one that causes
            // the manage button to appear.
            asSysadmin.ops.ensureNotInstalled(INSTALLABLE);
            testPage.getPage().show(Filter.RECENT).getPlugin(INSTALLABLE).installPlugin();
            // Re-queries the row after install instead of using the returned details, checking
            // that the free add-on now offers Manage as a secondary button.
            assertTrue(testPage.getPage().show(Filter.RECENT).getPlugin(INSTALLABLE).hasSecondaryManageButton());
        } finally {
            asSysadmin.ops.uninstallPluginAndVerify(INSTALLABLE);
        }
    }

    @Test
    @TestGroups(excludes = "stash*", reason = "Stash isn't offered OnDemand")
    public void roleBasedPricingPluginDisplaysOnDemandMonthlyRoleBasedPrice() throws Exception {
        // Switches the host into on-demand mode and sets a host license; reload then makes the
        // page pick up both.
        asSysadmin.ops.setIsOnDemand(true);
        asSysadmin.ops.setHostLicense("AAACSw0ODAoPeNqlVE2PmzAQvfMrkHoG4ZCtNitxyAjj3iJGGaMNo77yNBM1gW25iHl+sTqoYSkbM\nHGXslZv978nN/Pa7tfnbBJI+tVVG9s4hGfdWIeSakJpEd7nBXI31FHpG7N9r/Hld79/oA3vCsk0M\nCLn9RpROBBUkEH6SqBIW3MgcVrZ42YPIsRiwfy5bVqIT2TbXGXvSSH4oEQxAIi15eFPPTzz5SIen\n+KIjE9q/gJPvWnQ5kst0TpPngD999/J8yudHhguOGkXFRMgzEBVPhNnuuP1dPTagvDU9c/74mpUb\ngjK9HDf6RAtydcOsRtagW87c4iHEhM1PPhBCx29bCMg5S7S0KyRLTa8s6e0zxeydwehxIlWGoGuW\n7PzMHotkmMWOMy0Bj8HDnmTpDbTnm8ymbPQTdIO3QIvUANUuABqJNzy+rYiTrBXU0RdVqArtDBKs\n9oy6KNBzp02hDQUQcM0QWfvDqgkNum66UDJ4pRp7vafPeXOBG4vYr5u5Wz7LRNGzmVRFXqh9Tb81\nf45550ZZqlaOL6CkITWViT3Kr2Zr5tlWF8vWb9NyfPuTvP0RYYPcD9WC6UwuIJnDPRZUt8yzdzGO\nFNzfGuVbpm7VEhk0c6rTabH5wbnvVjn1A2TcA1WMeedldwvIqKr7DEwfZLTOsFD6T9H6D70h3V6Z\nvn9O4f54hG0jjYQdqexpILQUJRqUC2Qy++Rov3qXdx1gdQKwwVjNP+gudF0siN6E078uR0O6qqhi\n1D2m5Mx0o3eI0bUv8ba/bWq7Jd0RLvGTQxjcWMhGIBNP7R7bzXqYbPS1Uj4HvO5mNWDCmcaadFT2\nE9wdzYcM2rVUN==Z85xy");

        testPage.reload();
        // The role-based price must show both a fixed tier and a per-agent tier, matched as
        // substrings of one price text.
        assertThat(testPage.getPage().show(Filter.TOPGROSSING).getPlugin(BUNDLED_RBP).getPluginPrice(),
                allOf(containsString("$10 / month for 3 agents"),
                        containsString("$30 / month per agent (4+ agents)")));
    }

    @Test
    @TestGroups(excludes = "stash*", reason = "Stash isn't offered OnDemand")
    public void bundledOnDemandPluginShowsPrimarySubscribeButton() throws Exception {
        // Set OnDemand Host License
        asSysadmin.ops.setIsOnDemand(true);
        // Host license for the on-demand subscription case; the bundled role-based add-on should
        // then offer Subscribe as primary.
        asSysadmin.ops.setHostLicense("AAACDw0ODAoPeNp9VE1v2kAQve+vWKlnIxuI1CL5GVvNdUBmX7cT4fK7OoKk9k18M8S4+ndso4VHB\n8dshWhxh/fs/J2FVH9OLvtOSSz+8h7LL267kLg80bpAjHF6NWOHrcxD98q9cN9Xwm/y6mzwkB3g6\nLLkVHFoJtnQneHQGN6WP1pgUtO4QdsY1f97GbwHKMJkXR41/Yx7m3WWF+SsQUEhIDL7aei4eFTeR\n5aM7o+GoQ+KVOkHpZhuxNut6O0D52enZ4HX0eUZUhLvPp53SLmJkadRVImAP6QbP7ttxSst0jjPU\ng32qrO3PNmrib+PB2JuIIYDa64Ma2RfE4NGiK1IaYgL5lfXd3csrSymqROE2XON6mUGTw8qHUbls\nkjaPQKB1tlidUASE8G1FZutEReB2eS9rnQS9jG3q/dB/CfJsyO2SHY6tPmceTDTr/UQIAb8T06Nw\nHmKMpGzh20hNOp58A2ClO1hUPmXBYy8ZMSYHdVYwhV0ew8WP/PyLciZg/phRA17i4OnJTpLnGfq3\nykfzMQArHrxbJ3vbr4TBUPFtjcv0QESn5S+di6OEZP0NIepgPOo0wlySIREX0WH8EszCM6fGjpZ2\nrT2qAlGiqh5zT2uVhiYadxieTnNxnoEM5VC6dgNeKeB/uz9x4PeV0NUi9G2IphtGxgcYT39xj4P5\n2g+nCfbv9W5+RVh+Mk9ANAuQVrFBH/5EirwqnzRIJcP+qHOXsAuyMBrUxTgGMnYybIM9aG20a867\nUgEsJbbOv==T07un");

        testPage.reload();
        // Uses the highest-rated listing to find BUNDLED_RBP.
        assertTrue(testPage.getPage().show(Filter.HIGHESTRATED).getPlugin(BUNDLED_RBP).hasPrimarySubscribeButton());
    }

    @Test
    @TestGroups(excludes = "stash*", reason = "Stash isn't offered OnDemand")
    public void bundledOnDemandPluginShowsPrimaryResumeTrialButton() throws Exception {
        // Set OnDemand Host License
        asSysadmin.ops.setIsOnDemand(true);
        // A different host license under which UPDATABLE_BUNDLED should offer resuming a trial,
        // found via the featured listing.
        asSysadmin.ops.setHostLicense("AAAC+A0ODAoPeNqlVsly2kAQvesrVJXzUBLY8VKlAxjFS2xMgZykXLnDXlAQi7TTl7G7+1m9OKETp\ncVALarm8cpsF5+QJ9Nb7l+n8V4Avw+oGod5KXVi48Z39o8snKDb74IVtSGShkQ4SiGuFrbJr1/tO\nOtQ7tSM+Q1fBTNfeUHpwz2aHf1INUOrXdLSZQUKKND1PBkotNZsEMOwr7NAtsUKPwyQygvJituZS\nbbB0eGcchVxSMX0ZCFZKJGzLqYSomuXxjXC0M9Zt3XneHbKYCjZb6wgNryjRHbueL21aIU38kAGH\nal0t7FzIqg5BetkNXgt6tX2BL8Y6ac4ExT/Ob4brw+uy0cy5Zo/b6UK5vM+yLiuMtRDWFpSXUSrt\nbYB75IGyb+jIy2P2IEGSF8SFkv7EoEYjoB1qL/0CBHFbt+e3zJjEh5LcR0cVtGmCa8VHXLs/65O6\nT5AylrWYVMZIsFSSW/bXwzbZsQrkSOVLO4mmNUyy5ASb9eiU8dtjWVE1pIRtBwktZkeoFZIeRwuX\nQmlBivuy+7QEwlfm8ayCAVmMpchgFGTFDdN0wS0FczvJwEvDpt2QeG/fIdhhca1GrjbDAFKxaeZy\nYCESvnJ8fsFyqxnODhsOSBuVlZZbOpJ2QwI+noVECk4gfV5cMKseblWun44w1FUVqVTgLRkZXdfb\ngOZTJM2KDEgYiJ5kA8mlenT4FASl1IUgLe6ooswGYbKqVEItgmxxqWZJ748CbluumEtv+RipyVb8\nsBweccQBXcoACvVwUZnsN8/cEkAi+gsiJEkWah5p5Vq8Ey/MQ7jr7tb9vWhWXMUVUaAPq/bX3iR3\n9ciW3OZ2+470wWTliw1sAkt0c7449mEAkcbqTgzeXgUtEkECxHhnkehoGSB4pDMY/G9DpKMcScTF\nv3ZYlWn5brndSYC+UwXSz0/0A7PjXXo6NUJHDyp9idHPSvA7iTf9FZVQNzi8A3sm1J5n1jeozzOE\nKuflI7s3X6Fb1w0eh6/wpn/E/ZGCDWhKLKCRFhbSC9dQvCc93gONJjHEbTZj15FRNWFUYlTAk8/2\n3TqK8VHPGUQEqUvod==X4029x");

        testPage.reload();
        assertTrue(testPage.getPage().show(Filter.FEATURED).getPlugin(UPDATABLE_BUNDLED).hasPrimaryResumeTrialButton());
    }

    @Test
    @TestGroups(excludes = "stash*", reason = "Stash isn't offered OnDemand")
    public void bundledOnDemandPluginShowsPrimaryFreeTrialButton() throws Exception {
        // Set OnDemand Host License
        asSysadmin.ops.setIsOnDemand(true);
        // Same host license text as the subscribe test, but checks UPDATABLE_BUNDLED, which should
        // instead offer a free trial subscription.
        asSysadmin.ops.setHostLicense("AAACDw0ODAoPeNp9VE1v2kAQve+vWKlnIxuI1CL5GVvNdUBmX7cT4fK7OoKk9k18M8S4+ndso4VHB\n8dshWhxh/fs/J2FVH9OLvtOSSz+8h7LL267kLg80bpAjHF6NWOHrcxD98q9cN9Xwm/y6mzwkB3g6\nLLkVHFoJtnQneHQGN6WP1pgUtO4QdsY1f97GbwHKMJkXR41/Yx7m3WWF+SsQUEhIDL7aei4eFTeR\n5aM7o+GoQ+KVOkHpZhuxNut6O0D52enZ4HX0eUZUhLvPp53SLmJkadRVImAP6QbP7ttxSst0jjPU\ng32qrO3PNmrib+PB2JuIIYDa64Ma2RfE4NGiK1IaYgL5lfXd3csrSymqROE2XON6mUGTw8qHUbls\nkjaPQKB1tlidUASE8G1FZutEReB2eS9rnQS9jG3q/dB/CfJsyO2SHY6tPmceTDTr/UQIAb8T06Nw\nHmKMpGzh20hNOp58A2ClO1hUPmXBYy8ZMSYHdVYwhV0ew8WP/PyLciZg/phRA17i4OnJTpLnGfq3\nykfzMQArHrxbJ3vbr4TBUPFtjcv0QESn5S+di6OEZP0NIepgPOo0wlySIREX0WH8EszCM6fGjpZ2\nrT2qAlGiqh5zT2uVhiYadxieTnNxnoEM5VC6dgNeKeB/uz9x4PeV0NUi9G2IphtGxgcYT39xj4P5\n2g+nCfbv9W5+RVh+Mk9ANAuQVrFBH/5EirwqnzRIJcP+qHOXsAuyMBrUxTgGMnYybIM9aG20a867\nUgEsJbbOv==T07un");

        testPage.reload();
        assertTrue(testPage.getPage().show(Filter.HIGHESTRATED).getPlugin(UPDATABLE_BUNDLED).hasPrimaryFreeTrialSubscriptionButton());
    }

    @Test
    @TestGroups(excludes = "stash*", reason = "Stash isn't offered OnDemand")
    public void roleBasedPricingPluginDisplaysOnDemandAnnualRoleBasedPrice() throws Exception {
        asSysadmin.ops.setIsOnDemand(true);
        // Under this host license the price must be exactly one annual figure, not the monthly
        // tiers checked above.
        asSysadmin.ops.setHostLicense("AAACSw0ODAoPeNqlVMuu2jAQ3ecrInWdKA4UXZCy4JJMCo3C8XTJ2JihUo417ZjQtTv8p/QovDNN4\nuKXsT85W26xjT/SCEaEBUvCLLHwqB3Eij98NINkT6JNQIkOzJaLE81qF3il6Z+e5h89oZrJGCLPN\nOyuL5XdtROeW4lYYBaLMRSHCtF4J0FfwQkTxZ9STcHwWZjPLE3hKUtcp9yV1PSGpkYz9Z6Gf7B/E\ns+Md4NyI79npe99jxJUhd5pN7H6/au1JqkUFUGbTVjOMvtlCWtmBf8HChnbDNR2yTgkoEW/O1d5C\nUGDe73DLiG3EVXzkrKVor0h6ofKRuyfKNTaoPRgo8P4nz4pRsh0zlPEo7gGnJaWKOuOKWajZQMMT\ngCyMEFyE6debSVkC+zHBGZHRrOqLx1MO44rrDsblZb0E1Uc3aPlWmvM91ll7C8fZYi1IwAnSsktV\npFmZh3ut/wZM3mjoQYAD4jb6RVAsAUYpWpXuhieQvpFT3ganjy6PYXpw5SE58vpaAN8IrKAlDxgO\ntm42rXv6V8/V5SHCORNULBeDPE5Z5c/3jgBqKsHpsLPjFzsBIBDicAXH6k+ogUQOLVnxiniYdzUM\n3SwYVNTyPkYh8fqD40R+Fg3Dje2T/d5A/b0Qb9eiEuiPWZGm1W9Se8TWryhioKSAzm2MpxAZgdvX\nWvjRgmrhslbbsWOPaLnw0GSVQLjmjjPUmM/A0q05kp/ZNXPUf1mR2jEuZOAAr+7HBd6s80Icpeq8\n7jizES6dhEf/Jgi5g/vqS2wZNhtXVoQLNTUCojQ34iER207231GDQleRz7VQcBszaXDrOEbb2pkJ\nUeCROME58lMnA==T86hx");

        testPage.reload();
        assertThat(testPage.getPage().show(Filter.TOPGROSSING).getPlugin(BUNDLED_RBP).getPluginPrice(),
                equalTo("$3000 / year for 10 agents"));
    }

    @Test
    public void dataCenterCompatibleAddonShowsDataCenterLozengeWhenHostLicenseIsDataCenter() throws Exception {
        // Sets the host license these data-center tests use; the cost filter below includes paid
        // and free add-ons so both fixture entries can show.
        asSysadmin.ops.setHostLicense("AAACAg0ODAoPeNqFU12PmzAQfOdXWOpbJSLgqIxGdDLOvCq8XtBuH02hJKE4ow1fJgvlb65gv2DB8\ncGvUz/R4m3q1BiHKbPiiM/G84Lnpa3/iWpNceZGzQ5bPaqPBnPgRUy+qB/kp2drzb218ykLddtqh\nlGnLSGL4qzNDH5JEC6DmnbDD8A8fKcGzixhC81h4CT/T1LgyKRypP4aWXWEXX6GRVkzbnEIe9SXp\nNFDnPPxOxfLY1tSD43ikYJzkWFsNJJIUIb9E3hACN/acJvE2NOJArR3deNQAvXzsrBQ20eSZ3B3T\nTW3mm/bjxTRUDPSSmrirXbdARLFpEE+VLSpjfg4cGBjFWxzKzkHJtHEipRDOIQpHyFwP2cugP8uA\nZNl0jE2a+SoXBEFT9tp9dtIAN+Yi0lxdPFRQbekH2TO5queOqBwpPGV5bRe+fGLrkapWshQG+EAx\nE1pOg7U0S3Dp026hj3oYKGRSKHkaUQzLXbwMETLpA9i3ai8gKC90MmPcObc7Slk82D4HlzWJEsjR\ngmv2LN4qvvtGkPBi4lRTQ4X9DmxsELoK6oOjS89M3CEK/oqgoZCLLtzQyiLcAgsHaqekyRhReEqI\n+hEfX7qqy9t/JrwZdwW5P1H6r+5ybXfLzwFEJS47C0+tsIVH4zYrhS5jkM3VPmK+jH/JXe+tUD/J\nfh7u6vgOZVXOHG3S4ylEaNOXyAOEQw1CCCljxIPJS9834T7gt+XcU/nkesves0juKTEH08w2");
        // DATA_CENTER_COMPATIBLE is built with dataCenterCompatible(true), so its row must carry
        // the lozenge.
        assertTrue(testPage.getPage().show(Filter.RECENT)
                .selectCost(CostFilter.PAID_AND_FREE).getPlugin(DATA_CENTER_COMPATIBLE)
                .isDataCenterCompatible());
    }

    @Test
    public void nonDataCenterCompatibleAddonDoesNotShowDataCenterLozengeWhenHostLicenseIsDataCenter() throws Exception {
        asSysadmin.ops.setHostLicense("AAACAg0ODAoPeNqFU12PmzAQfOdXWOpbJSLgqIxGdDLOvCq8XtBuH02hJKE4ow1fJgvlb65gv2DB8\ncGvUz/R4m3q1BiHKbPiiM/G84Lnpa3/iWpNceZGzQ5bPaqPBnPgRUy+qB/kp2drzb218ykLddtqh\nlGnLSGL4qzNDH5JEC6DmnbDD8A8fKcGzixhC81h4CT/T1LgyKRypP4aWXWEXX6GRVkzbnEIe9SXp\nNFDnPPxOxfLY1tSD43ikYJzkWFsNJJIUIb9E3hACN/acJvE2NOJArR3deNQAvXzsrBQ20eSZ3B3T\nTW3mm/bjxTRUDPSSmrirXbdARLFpEE+VLSpjfg4cGBjFWxzKzkHJtHEipRDOIQpHyFwP2cugP8uA\nZNl0jE2a+SoXBEFT9tp9dtIAN+Yi0lxdPFRQbekH2TO5queOqBwpPGV5bRe+fGLrkapWshQG+EAx\nE1pOg7U0S3Dp026hj3oYKGRSKHkaUQzLXbwMETLpA9i3ai8gKC90MmPcObc7Slk82D4HlzWJEsjR\ngmv2LN4qvvtGkPBi4lRTQ4X9DmxsELoK6oOjS89M3CEK/oqgoZCLLtzQyiLcAgsHaqekyRhReEqI\n+hEfX7qqy9t/JrwZdwW5P1H6r+5ybXfLzwFEJS47C0+tsIVH4zYrhS5jkM3VPmK+jH/JXe+tUD/J\nfh7u6vgOZVXOHG3S4ylEaNOXyAOEQw1CCCljxIPJS9834T7gt+XcU/nkesves0juKTEH08w2");
        // MARKETPLACE is not marked data-center compatible in the fixture, so the lozenge must be
        // absent.
        assertFalse(testPage.getPage().show(Filter.RECENT)
                .selectCost(CostFilter.PAID_AND_FREE).getPlugin(MARKETPLACE)
                .isDataCenterCompatible());
    }

    @Test
    public void dataCenterCompatibleAddonIsInstalledSuccessfullyWithoutWarningDialogWhenHostLicenseIsDataCenter() throws Exception {
        asSysadmin.ops.setHostLicense("AAACAg0ODAoPeNqFU12PmzAQfOdXWOpbJSLgqIxGdDLOvCq8XtBuH02hJKE4ow1fJgvlb65gv2DB8\ncGvUz/R4m3q1BiHKbPiiM/G84Lnpa3/iWpNceZGzQ5bPaqPBnPgRUy+qB/kp2drzb218ykLddtqh\nlGnLSGL4qzNDH5JEC6DmnbDD8A8fKcGzixhC81h4CT/T1LgyKRypP4aWXWEXX6GRVkzbnEIe9SXp\nNFDnPPxOxfLY1tSD43ikYJzkWFsNJJIUIb9E3hACN/acJvE2NOJArR3deNQAvXzsrBQ20eSZ3B3T\nTW3mm/bjxTRUDPSSmrirXbdARLFpEE+VLSpjfg4cGBjFWxzKzkHJtHEipRDOIQpHyFwP2cugP8uA\nZNl0jE2a+SoXBEFT9tp9dtIAN+Yi0lxdPFRQbekH2TO5queOqBwpPGV5bRe+fGLrkapWshQG+EAx\nE1pOg7U0S3Dp026hj3oYKGRSKHkaUQzLXbwMETLpA9i3ai8gKC90MmPcObc7Slk82D4HlzWJEsjR\ngmv2LN4qvvtGkPBi4lRTQ4X9DmxsELoK6oOjS89M3CEK/oqgoZCLLtzQyiLcAgsHaqekyRhReEqI\n+hEfX7qqy9t/JrwZdwW5P1H6r+5ybXfLzwFEJS47C0+tsIVH4zYrhS5jkM3VPmK+jH/JXe+tUD/J\nfh7u6vgOZVXOHG3S4ylEaNOXyAOEQw1CCCljxIPJS9834T7gt+XcU/nkesves0juKTEH08w2");
        // Accepting marketplace terms up front keeps the terms dialog from appearing between the
        // click and the status dialog.
        asSysadmin.ops.setUserAcceptedMpacEula(true);
        try {
            // A compatible add-on must install straight to the status dialog, with no warning in
            // between.
            testPage.getPage().show(Filter.RECENT)
                    .selectCost(CostFilter.PAID_AND_FREE)
                    .getPlugin(DATA_CENTER_COMPATIBLE).installPlugin();

            assertThat(testPage.getPage().waitForPluginStatusDialog(), Matchers.allOf(
                    PluginStatusDialog.dialogPluginName().is(DATA_CENTER_COMPATIBLE_NAME),
                    PluginStatusDialog.dialogPluginVersion().is("1.0"),
                    PluginStatusDialog.dialogText().is(startsWith(INSTALLED)),
                    PluginStatusDialog.dialogLinks().is(hasItems("Close"))));
        } finally {
            asSysadmin.ops.uninstallPluginAndVerify(DATA_CENTER_COMPATIBLE);
        }
    }

    @Test
    public void nonDataCenterCompatibleAddonShowsWarningWhenTryingToInstallWhenHostLicenseIsDataCenter() throws Exception {
        asSysadmin.ops.setHostLicense("AAACAg0ODAoPeNqFU12PmzAQfOdXWOpbJSLgqIxGdDLOvCq8XtBuH02hJKE4ow1fJgvlb65gv2DB8\ncGvUz/R4m3q1BiHKbPiiM/G84Lnpa3/iWpNceZGzQ5bPaqPBnPgRUy+qB/kp2drzb218ykLddtqh\nlGnLSGL4qzNDH5JEC6DmnbDD8A8fKcGzixhC81h4CT/T1LgyKRypP4aWXWEXX6GRVkzbnEIe9SXp\nNFDnPPxOxfLY1tSD43ikYJzkWFsNJJIUIb9E3hACN/acJvE2NOJArR3deNQAvXzsrBQ20eSZ3B3T\nTW3mm/bjxTRUDPSSmrirXbdARLFpEE+VLSpjfg4cGBjFWxzKzkHJtHEipRDOIQpHyFwP2cugP8uA\nZNl0jE2a+SoXBEFT9tp9dtIAN+Yi0lxdPFRQbekH2TO5queOqBwpPGV5bRe+fGLrkapWshQG+EAx\nE1pOg7U0S3Dp026hj3oYKGRSKHkaUQzLXbwMETLpA9i3ai8gKC90MmPcObc7Slk82D4HlzWJEsjR\ngmv2LN4qvvtGkPBi4lRTQ4X9DmxsELoK6oOjS89M3CEK/oqgoZCLLtzQyiLcAgsHaqekyRhReEqI\n+hEfX7qqy9t/JrwZdwW5P1H6r+5ybXfLzwFEJS47C0+tsIVH4zYrhS5jkM3VPmK+jH/JXe+tUD/J\nfh7u6vgOZVXOHG3S4ylEaNOXyAOEQw1CCCljxIPJS9834T7gt+XcU/nkesves0juKTEH08w2");
        // No finally here: the test stops at the warning dialog and never confirms, so nothing
        // gets installed.
        ConfirmDialog dialog = testPage.getPage().show(Filter.RECENT).getPlugin(INSTALLABLE).installNonDataCenterCompatiblePlugin();
        assertTrue(dialog.canConfirm());

        // The warning is checked in fragments, each a substring, so line wrapping or markup
        // between them in the dialog does not matter.
        assertThat(dialog.getMessageText(), Matchers.allOf(
                containsString("There's a chance that Test Plugin v2 (installable)"),
                containsString("won't behave properly."),
                containsString("This add-on isn't designed for"),
                containsString("Data Center."),
                containsString("You can install anyway, or request a"),
                containsString("Data Center version.")));
    }

    @Test
    public void canInstallNonDataCenterCompatibleAddonAfterConfirmingWarning() throws Exception {
        asSysadmin.ops.setHostLicense("AAACAg0ODAoPeNqFU12PmzAQfOdXWOpbJSLgqIxGdDLOvCq8XtBuH02hJKE4ow1fJgvlb65gv2DB8\ncGvUz/R4m3q1BiHKbPiiM/G84Lnpa3/iWpNceZGzQ5bPaqPBnPgRUy+qB/kp2drzb218ykLddtqh\nlGnLSGL4qzNDH5JEC6DmnbDD8A8fKcGzixhC81h4CT/T1LgyKRypP4aWXWEXX6GRVkzbnEIe9SXp\nNFDnPPxOxfLY1tSD43ikYJzkWFsNJJIUIb9E3hACN/acJvE2NOJArR3deNQAvXzsrBQ20eSZ3B3T\nTW3mm/bjxTRUDPSSmrirXbdARLFpEE+VLSpjfg4cGBjFWxzKzkHJtHEipRDOIQpHyFwP2cugP8uA\nZNl0jE2a+SoXBEFT9tp9dtIAN+Yi0lxdPFRQbekH2TO5queOqBwpPGV5bRe+fGLrkapWshQG+EAx\nE1pOg7U0S3Dp026hj3oYKGRSKHkaUQzLXbwMETLpA9i3ai8gKC90MmPcObc7Slk82D4HlzWJEsjR\ngmv2LN4qvvtGkPBi4lRTQ4X9DmxsELoK6oOjS89M3CEK/oqgoZCLLtzQyiLcAgsHaqekyRhReEqI\n+hEfX7qqy9t/JrwZdwW5P1H6r+5ybXfLzwFEJS47C0+tsIVH4zYrhS5jkM3VPmK+jH/JXe+tUD/J\nfh7u6vgOZVXOHG3S4ylEaNOXyAOEQw1CCCljxIPJS9834T7gt+XcU/nkesves0juKTEH08w2");
        asSysadmin.ops.setUserAcceptedMpacEula(true);
        try {
            // confirm() accepts the warning, after which the usual success dialog must appear with
            // the same fields as a normal install.
            testPage.getPage().show(Filter.RECENT).getPlugin(INSTALLABLE).installNonDataCenterCompatiblePlugin().confirm();
            assertThat(testPage.getPage().waitForPluginStatusDialog(), Matchers.allOf(
                    PluginStatusDialog.dialogPluginName().is(INSTALLABLE.getName()),
                    PluginStatusDialog.dialogPluginVersion().is("1.0"),
                    PluginStatusDialog.dialogPluginVendor().is(INSTALLABLE.getVendorName()),
                    PluginStatusDialog.dialogText().is(startsWith(INSTALLED)),
                    PluginStatusDialog.dialogLogoUrl().is(not(equalTo(""))),
                    PluginStatusDialog.dialogLinks().is(hasItems("Close"))));
        } finally {
            // Removes the add-on installed after confirmation so later tests find INSTALLABLE
            // absent.
            asSysadmin.ops.uninstallPluginAndVerify(INSTALLABLE);
        }
    }

    @TestGroups(excludes = "refapp*", reason = "Refapp does not have a compatible host product license")
    public void trialingAnAddonShowsAPrimaryBuyNowButtonAndSecondaryManageButton() throws Exception {
        try {
            asSysadmin.ops.setUserAcceptedMpacEula(true);
            testPage.getPage().show(Filter.RECENT)
                    .getPlugin(MARKETPLACE)
                    .tryPlugin();
            testPage.getPage().show(Filter.RECENT)
                    .getPlugin(MARKETPLACE)
                    .acceptEulaIfRequired();

            testPage.getPage().waitForAtlassianIdDialog()
                    .typeUsername("admin")
                    .typePassword("admin")
                    .acceptExpectingSuccess();

            testPage.getPage().waitForPluginStatusDialog().close();
            assertTrue(testPage.getPage().show(Filter.RECENT).getPlugin(MARKETPLACE).hasPrimaryBuyButton());
            assertTrue(testPage.getPage().show(Filter.RECENT).getPlugin(MARKETPLACE).hasSecondaryManageButton());

        } finally {
            testPage.getPage().clearAuthCookie();
            asSysadmin.ops.removeLicense(MARKETPLACE);
            asSysadmin.ops.uninstallPluginAndVerify(MARKETPLACE);
        }
    }
}
