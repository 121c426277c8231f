/*
 * UI integration tests for the role-based pricing flow on the plugin manager's paid-apps listing.
 * Each test opens the page held by testPage, opens a plugin's details, and checks the pricing
 * dialog, action text or license status shown there. The class rule installs the role-based test
 * plugin once, as sysadmin, before any test runs; the per-test page rule is built from the same
 * testPage. Tests that change license state do so through asSysadmin.ops before opening the page,
 * and some undo it in a finally block. waitForCurrentRoleCountOfTestPlugin polls the REST license
 * so assertions run only after added users are counted. Many tests branch on
 * UpmResourceTestBase.isCareBearServerSpecificPlugin().
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.pageobjects.elements.query.AbstractTimedCondition;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.upm.pageobjects.FakeMacAddonLicensePage;
import com.atlassian.upm.pageobjects.InstalledPluginDetails;
import com.atlassian.upm.pageobjects.ManageExistingCategory;
import com.atlassian.upm.pageobjects.PluginLicenseDetails;
import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.pageobjects.RoleBasedPricingDialog;
import com.atlassian.upm.rest.representations.PluginLicenseRepresentation;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.junit.ClassRule;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;

public class RoleBasedPricingTest extends UpmUiTestBase
{

    /**
     * These strings are matched with containsString, so each one only needs to appear somewhere in
     * the dialog body or action text, not match it whole.
     */
    private static final String CONTACT_US = "Contact us";
    private static final String LEARN_MORE = "Learn more";
    private static final String TRIAL_EXPIRING_MESSAGE = "Your trial is expiring on";
    /**
     * TRIAL_EXPIRING_MESSAGE is required in both branches of the expiring-trial test.
     * SERVER_APPS_UNAVAILABLE_FOR_PURCHASE and LEARN_MORE pair with it when
     * isCareBearServerSpecificPlugin() is true, and BUY_ROLE_BASED_LICENSE and SEE_PRICING_DETAILS
     * pair with it otherwise.
     */
    private static final String SERVER_APPS_UNAVAILABLE_FOR_PURCHASE = "Server apps are no longer available for purchase.";
    private static final String BUY_ROLE_BASED_LICENSE = "Buy a license for License Checker Test Plugin (Role Based)";
    private static final String SEE_PRICING_DETAILS = "See pricing details";

    /**
     * Static page state opened on the ManageExistingCategory.PAID_VIA_ATLASSIAN category, which is
     * where every test looks up its plugin. Because it is static, the same PageState object is
     * passed to the page rule and read by each test through getPage().
     */
    private static PageState<PluginManager> testPage = PageState.<PluginManager>pageState(PluginManager.class).withPageParams(ManageExistingCategory.PAID_VIA_ATLASSIAN);

    /**
     * As a JUnit class rule it runs once for the whole class, using the sysadmin client. The
     * task's StateChangingOperations install LICENSE_CHECKER_ROLE_BASED and verify it, so the
     * tests below can find that plugin on the page.
     */
    @ClassRule
    public static TestRule setupPlugins = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask() {
        @Override
        public void run(RestTester.StateChangingOperations ops) throws Exception {
            ops.installPluginsAndVerify(TestPlugins.LICENSE_CHECKER_ROLE_BASED);
        }
    });

    /**
     * Instance rule built from the shared testPage and applied around each test method.
     */
    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage);

    @Test
    @Ignore
    public void pricingDetailsLinkShowsUpWhenHostHasAnnualLicense() throws Exception {
        assertThat(testPage.getPage()
                .getPlugin(TestPlugins.BUNDLED_RBP)
                .openPluginDetails()
                .hasPricingDetailsLink(), is(true));
    }

    @Test
    @Ignore
    public void roleBasedPricingDialogShowUpWhenPricingDetailsLinkWhenHostHasAnnualLicense() throws Exception {
        RoleBasedPricingDialog rbpDialog = testPage.getPage()
                .getPlugin(TestPlugins.BUNDLED_RBP)
                .openPluginDetails()
                .seePricingDetails();

        assertThat(rbpDialog.isVisible(), is(true));
    }

    @Test
    public void roleBasedPricingDialogShowUpWhenClickingBuyNow() throws Exception
    {
        // When isCareBearServerSpecificPlugin() is true, this guard skips the whole body, so the
        // test opens no page and asserts nothing. The same guard recurs in the tests below.
        if (!UpmResourceTestBase.isCareBearServerSpecificPlugin())
        {
            // buyRoleBasedPlugin acts from the details panel and returns the pricing dialog page
            // object, whose visibility is then asserted.
            RoleBasedPricingDialog rbpDialog = testPage.getPage()
                    .getPlugin(TestPlugins.LICENSE_CHECKER_ROLE_BASED)
                    .openPluginDetails()
                    .buyRoleBasedPlugin();

            assertThat(rbpDialog.isVisible(), is(true));
        }
    }

    @Test
    public void rbpDialogShowsEvaluationMessageWhenAddonIsNotYetTrialed() throws Exception
    {
        if (!UpmResourceTestBase.isCareBearServerSpecificPlugin())
        {
            // Unlike the next test, no license is set first, so the outcome depends on the license
            // state left on the plugin when this test runs.
            RoleBasedPricingDialog rbpDialog = testPage.getPage()
                    .getPlugin(TestPlugins.LICENSE_CHECKER_ROLE_BASED)
                    .openPluginDetails()
                    .buyRoleBasedPlugin();

            assertThat(rbpDialog.hasEvaluationMessage(), is(true));
        }
    }

    @Test
    public void rbpDialogHidesEvaluationMessageWhenAddonIsTrialed() throws Exception
    {
        if (!UpmResourceTestBase.isCareBearServerSpecificPlugin())
        {
            // Sets a fixed encoded license on the test plugin through the REST operations before
            // the page is opened, so the dialog renders for a plugin that already holds a license.
            // The expiring-trial test and the pricing-link test reuse the same string. This test
            // leaves that license in place when it ends.
            asSysadmin.ops.setLicense(TestPlugins.LICENSE_CHECKER_ROLE_BASED, "AAABEw0ODAoPeNpdj09PwkAQxe/7KTbxZlLSxRqVZA9AEYhaGrpVw21bB9jYzjb7p8q3p1JJCMc3b\n" +
                    "95v5t2IvafPUNBhSNnD6D4aRYymmeg0i0hT+Z1CO7gdJL4uwKy2E1kXWq+h1g7GO0BneUhisKVRj\n" +
                    "VMauQDraKVKQAt0qw3tGfQLWqh0A8aSMyu3neriUwPyLxtLB3zIWBSELBg+klkrK39yuDMeLr5BX\n" +
                    "691BVPt0XEWXjiydKqFfv9NKnSAEkuY/TbKHE4H0rsFWZmdRGV79thV0lolkWRgWjDLmE/mTyL4z\n" +
                    "N+j4GWzWQSTkH2Q175T5+b4jfoHz5Mr9v9UHBpIZA1czDKxTOYk9abcSwvXLY/mS4L9MCwCFHjFK\n" +
                    "ffmwoQG43rVaxp9Wu2Ard7HAhRVJleABYtTx65JlHNwbq0BVEqKGw==X02e2");
            RoleBasedPricingDialog rbpDialog = testPage.getPage()
                    .getPlugin(TestPlugins.LICENSE_CHECKER_ROLE_BASED)
                    .openPluginDetails()
                    .buyRoleBasedPlugin();

            assertThat(rbpDialog.hasEvaluationMessage(), is(false));
        }
    }

    @Test
    public void rbpDialogShowsContactUsRowIfContactForMorePricingIsTrue() throws Exception
    {
        if (!UpmResourceTestBase.isCareBearServerSpecificPlugin())
        {
            RoleBasedPricingDialog rbpDialog = testPage.getPage()
                    .getPlugin(TestPlugins.LICENSE_CHECKER_ROLE_BASED)
                    .openPluginDetails()
                    .buyRoleBasedPlugin();

            // getDialogBodyText returns the dialog's whole text, so this passes if "Contact us"
            // appears anywhere in it.
            assertThat(rbpDialog.getDialogBodyText(), containsString(CONTACT_US));
        }
    }

    @Test
    public void rbpDialogHidesContactUsRowIfContactForMorePricingIsFalse() throws Exception
    {
        if (!UpmResourceTestBase.isCareBearServerSpecificPlugin())
        {
            // This negative case uses the bundled role-based plugin rather than the installed test
            // plugin. The contact-row pair of tests therefore compares two different plugins, not
            // two states of one plugin.
            RoleBasedPricingDialog rbpDialog = testPage.getPage()
                    .getPlugin(TestPlugins.BUNDLED_RBP)
                    .openPluginDetails()
                    .buyRoleBasedPlugin();

            assertThat(rbpDialog.getDialogBodyText(), not(containsString(CONTACT_US)));
        }
    }

    @Test
    @Ignore
    @TestGroups(excludes = "bitbucket*", reason="Bitbucket doesn't support role-based pricing")
    public void rbpDialogShowsCorrectContactUsRowMessageWhenUpgradingHighestTier() throws Exception
    {
        // setLicenseAndAddRoleBasedPluginUsers sets the encoded license and adds the four named
        // users to the plugin's role, in one call.
        asSysadmin.ops
                .setLicenseAndAddRoleBasedPluginUsers(
                                                      "AAABFw0ODAoPeNplj81OAkEQhO/zFJN4M1mys1kUSeYALAGiAoFBDbdmbWDibM9mflZ5exEkIXrsq\n" +
                                                              "tRXXTdqH/kSa57mXIhuW3SznM8LxbNU5Kw2cafJt25b01ht0M22fag21i6wsgF7O6TgZcoK9KXTd\n" +
                                                              "dCWpEIfuNElkke+tY6fGfwdGzS2RufZhbXyx+sYHziEn2wBAWUmRJ6knURkbNiAiSdHbsF4vHoHy\n" +
                                                              "qAblMHFa5VitbAGBzZSkG32DJoCElCJw69au8OpYN65v0vHbOZ2QNqf8b1gwHsNxJboGnSTQvZHD\n" +
                                                              "yp5W73kyeN6PU76qXhlT+dZR3dFH2Q/6aL8x/8a6lDjFCqUarhUk+mIzaMr9+Dx79Zv3xqEZjAtA\n" +
                                                              "hUAg9+tFjEp654HL9LadWCokD91c5wCFAbCLAI1OY/dsA2zef8PsEZ13aHHX02e6", "admin", "betty", "barney", "fred");
        // Blocks until the REST license reports exactly 4 users in the role, so the upgrade dialog
        // is opened only after all four added users are counted.
        waitForCurrentRoleCountOfTestPlugin(4);

        RoleBasedPricingDialog rbpDialog = testPage.getPage()
                .getPlugin(TestPlugins.LICENSE_CHECKER_ROLE_BASED)
                .openPluginDetails()
                .upgradeRoleBasedPlugin();

        // upgradeRoleBasedPlugin opens the dialog through the upgrade action instead of buy. The
        // assertion looks for one tier row in the dialog text.
        assertThat(rbpDialog.getDialogBodyText(), containsString("More than 100 agents"));
    }

    @Test
    @TestGroups(excludes = {"bitbucket*", "refapp*"}, reason="Bitbucket, Refapp don't support role-based pricing")
    public void rbpDialogShowsUpgradeMessageWhenUpgradeIsAvailable() throws Exception
    {
        // Uses the same license and users as the ignored upgrade test. Here no role-count wait
        // comes before the dialog, and the assertion checks only hasUpgradeMessage, not any tier
        // text. TestGroups excludes the listed group patterns from this run.
        asSysadmin.ops.setLicenseAndAddRoleBasedPluginUsers(
                "AAABFw0ODAoPeNplj81OAkEQhO/zFJN4M1mys1kUSeYALAGiAoFBDbdmbWDibM9mflZ5exEkIXrsq\n" +
                "tRXXTdqH/kSa57mXIhuW3SznM8LxbNU5Kw2cafJt25b01ht0M22fag21i6wsgF7O6TgZcoK9KXTd\n" +
                "dCWpEIfuNElkke+tY6fGfwdGzS2RufZhbXyx+sYHziEn2wBAWUmRJ6knURkbNiAiSdHbsF4vHoHy\n" +
                "qAblMHFa5VitbAGBzZSkG32DJoCElCJw69au8OpYN65v0vHbOZ2QNqf8b1gwHsNxJboGnSTQvZHD\n" +
                "yp5W73kyeN6PU76qXhlT+dZR3dFH2Q/6aL8x/8a6lDjFCqUarhUk+mIzaMr9+Dx79Zv3xqEZjAtA\n" +
                "hUAg9+tFjEp654HL9LadWCokD91c5wCFAbCLAI1OY/dsA2zef8PsEZ13aHHX02e6", "admin", "betty", "barney", "fred");
        RoleBasedPricingDialog rbpDialog = testPage.getPage()
                .getPlugin(TestPlugins.LICENSE_CHECKER_ROLE_BASED)
                .openPluginDetails()
                .upgradeRoleBasedPlugin();

        assertThat(rbpDialog.hasUpgradeMessage(), is(true));
    }

    @Test
    public void clickingStartTrialInRbpDialogStartsEvaluation() throws Exception
    {
        if (!UpmResourceTestBase.isCareBearServerSpecificPlugin())
        {
            // startFreeTrial starts the evaluation flow from the dialog. The steps below must run
            // in order: accept the redirect dialog, accept and post the license on the fake
            // license page, then close the plugin status dialog.
            testPage.getPage()
                    .getPlugin(TestPlugins.LICENSE_CHECKER_ROLE_BASED)
                    .openPluginDetails()
                    .buyRoleBasedPlugin()
                    .startFreeTrial();

            try
            {
                testPage.getPage().waitForEvalRedirectDialog().accept();
                testPage.getPage().waitForFakeMacAddonLicensePage().acceptAndPostLicense();
                testPage.getPage().waitForPluginStatusDialog().close();

                // Reopens the details after the status dialog closes, so the license info is read
                // as the page now shows it. startsWith checks only the leading text.
                String licenseInfo = testPage.getPage()
                        .getPlugin(TestPlugins.LICENSE_CHECKER_ROLE_BASED)
                        .openPluginDetails()
                        .getLicenseDetails()
                        .getLicenseInfo();

                assertThat(licenseInfo, startsWith("Evaluation, 10-agent testing license"));
            }
            finally
            {
                // Runs whether or not the assertion passed. It clears the page's auth cookie and
                // removes the plugin license through REST, so later tests do not start with the
                // evaluation license.
                testPage.getPage().clearAuthCookie();
                asSysadmin.ops.removeLicense(TestPlugins.LICENSE_CHECKER_ROLE_BASED);
            }
        }
    }

    @Test
    @TestGroups(excludes = "confluence*", reason = "Test does not work on Confluence with DC license")
    public void pluginDetailShowsRbpTrialExpiringMessageIfRbpAddonEvalIsNearlyExpired() throws Exception
    {
        // Applies the same encoded license as the trialed-dialog test before the details are
        // opened. Both branches below expect the action text to carry the trial-expiry message.
        asSysadmin.ops.setLicense(TestPlugins.LICENSE_CHECKER_ROLE_BASED,
                "AAABEw0ODAoPeNpdj09PwkAQxe/7KTbxZlLSxRqVZA9AEYhaGrpVw21bB9jYzjb7p8q3p1JJCMc3b\n" +
                "95v5t2IvafPUNBhSNnD6D4aRYymmeg0i0hT+Z1CO7gdJL4uwKy2E1kXWq+h1g7GO0BneUhisKVRj\n" +
                "VMauQDraKVKQAt0qw3tGfQLWqh0A8aSMyu3neriUwPyLxtLB3zIWBSELBg+klkrK39yuDMeLr5BX\n" +
                "691BVPt0XEWXjiydKqFfv9NKnSAEkuY/TbKHE4H0rsFWZmdRGV79thV0lolkWRgWjDLmE/mTyL4z\n" +
                "N+j4GWzWQSTkH2Q175T5+b4jfoHz5Mr9v9UHBpIZA1czDKxTOYk9abcSwvXLY/mS4L9MCwCFHjFK\n" +
                "ffmwoQG43rVaxp9Wu2Ard7HAhRVJleABYtTx65JlHNwbq0BVEqKGw==X02e2");
        InstalledPluginDetails pluginDetails = testPage.getPage()
                .getPlugin(TestPlugins.LICENSE_CHECKER_ROLE_BASED)
                .openPluginDetails();

        // allOf makes every listed fragment required. TRIAL_EXPIRING_MESSAGE is common to both
        // branches; only the two companion fragments change with isCareBearServerSpecificPlugin().
        if (UpmResourceTestBase.isCareBearServerSpecificPlugin())
        {
            assertThat(pluginDetails.getActionText(), allOf(
               containsString(TRIAL_EXPIRING_MESSAGE),
               containsString(SERVER_APPS_UNAVAILABLE_FOR_PURCHASE),
               containsString(LEARN_MORE)
            ));
        }
        else
        {
            assertThat(pluginDetails.getActionText(), allOf(
                    containsString(TRIAL_EXPIRING_MESSAGE),
                    containsString(BUY_ROLE_BASED_LICENSE),
                    containsString(SEE_PRICING_DETAILS)
            ));
        }
    }

    @Test
    @TestGroups(excludes = "confluence*", reason = "Test does not work on Confluence with DC license")
    public void clickingRbpPricingDetailsLinkDisplaysRbpPricingDialog() throws Exception
    {
        if (!UpmResourceTestBase.isCareBearServerSpecificPlugin())
        {
            // Sets the same license as the expiring-trial test, so the action area shows the
            // pricing-details link that the other branch of that test asserts on.
            asSysadmin.ops.setLicense(TestPlugins.LICENSE_CHECKER_ROLE_BASED,
                    "AAABEw0ODAoPeNpdj09PwkAQxe/7KTbxZlLSxRqVZA9AEYhaGrpVw21bB9jYzjb7p8q3p1JJCMc3b\n" +
                    "95v5t2IvafPUNBhSNnD6D4aRYymmeg0i0hT+Z1CO7gdJL4uwKy2E1kXWq+h1g7GO0BneUhisKVRj\n" +
                    "VMauQDraKVKQAt0qw3tGfQLWqh0A8aSMyu3neriUwPyLxtLB3zIWBSELBg+klkrK39yuDMeLr5BX\n" +
                    "691BVPt0XEWXjiydKqFfv9NKnSAEkuY/TbKHE4H0rsFWZmdRGV79thV0lolkWRgWjDLmE/mTyL4z\n" +
                    "N+j4GWzWQSTkH2Q175T5+b4jfoHz5Mr9v9UHBpIZA1czDKxTOYk9abcSwvXLY/mS4L9MCwCFHjFK\n" +
                    "ffmwoQG43rVaxp9Wu2Ard7HAhRVJleABYtTx65JlHNwbq0BVEqKGw==X02e2");
            // seePricingDetails follows that link and returns the dialog, which must be visible.
            RoleBasedPricingDialog rbpDialog = testPage.getPage()
                    .getPlugin(TestPlugins.LICENSE_CHECKER_ROLE_BASED)
                    .openPluginDetails().seePricingDetails();

            assertThat(rbpDialog.isVisible(), is(true));
        }
    }

    @Test
    @TestGroups(excludes = "confluence*", reason = "Test does not work on Confluence with DC license")
    public void pluginDetailDoesNotShowsRbpTrialExpiringMessageIfRbpAddonEvalIsNotNearlyExpired() throws Exception
    {
        // Uses a different encoded license from the expiring-trial tests. With it, the details
        // panel must show no messages apart from the one filtered out below.
        asSysadmin.ops.setLicense(TestPlugins.LICENSE_CHECKER_ROLE_BASED,
                "AAAB8A0ODAoPeNqFU19v2jAQf8+nsLS3SUEJpZqKlAcgWcvWURTCNlWTJmMO8ObY0dmm49svOKSLW\n" +
                "+gefb77/fP5XWGBjCok/T6Jr4f9m2F0TeZpQfpRPAgWgHvAaZqMb2+K8Pvy6yD8/Ph4F46j+Ftwz\n" +
                "xlIDcWhghktISmyRTGd3QYM1dO617lNJsfKjyFJYQ9CVYABU3LTo8zwPSQGLdRDlvGVAK9ogJY/G\n" +
                "Rcg1xR1b2bLFeDDZkzLlVI5lMrAaAvS6CRu1WR/Ko6HlBpI5vGH6C5Y1Uwc4e3hZ3ZfdVP0hP/iS\n" +
                "z2NLe5SA+onClLQDHlluJJJAdoQ0UCSjUJSCbvlkqxbOP0srwuZ7amw1CG48xYB5E5V9UArMFtzd\n" +
                "5/Niiyf59NFFnyhXBqQVLLXIbi4PW91QVioez13EwTH60b7cTwIo6vwKmrmW6cTYbUBnKk1HA0zo\n" +
                "eod8QysXMYvIr9X9UueEg/jtqcrqukjWW0DK+Ta19Zkp3vvz1FdjuUkzzPvSh74WcWvluS4111yt\n" +
                "wyXqTdc7+AA/49mLqh0oTzglkqum7cfGUG15lR6C9AFO1HX/3Mpf0v1JANtqN6dI3zjW3Wv/oUsb\n" +
                "ZkrARNlpUniKJhbZDuq4eVqdDNw6X6a5qNLb9gm0u3/WNeyg9/3F3tYpdswLQIVAIYADvdeGVM87\n" +
                "apWH2iNXkK3LlIjAhQOD99/Liiav15dgRupYN1pjosgyw==X02nj");

        InstalledPluginDetails pluginDetails = testPage.getPage()
                .getPlugin(TestPlugins.LICENSE_CHECKER_ROLE_BASED)
                .openPluginDetails();

        // Ignore the illegitimate-license message, which is not what this test checks
        long numberOfMessages = pluginDetails.getAllMessages().stream()
                .filter(message -> !"It seems that the license you've used is not legitimate. Contact your license issuer.".equals(message))
                .count();
        // count() returns a long, so the matcher compares against 0L. Comparing against the int 0
        // would always fail, because an Integer never equals a Long.
        assertThat(numberOfMessages, is(0L));
    }

    @Test
    @Ignore
    @TestGroups(excludes = "bitbucket*", reason="Bitbucket doesn't support role-based pricing")
    public void clickingBuyNowInRbpPricingDialogSubmitsSelectedNumberOfUsersToMac() throws Exception
    {
        RoleBasedPricingDialog rbpDialog = testPage.getPage()
                .getPlugin(TestPlugins.LICENSE_CHECKER_ROLE_BASED)
                .openPluginDetails()
                .buyRoleBasedPlugin();
        // selectValue(5) picks the user count in the dialog. The assertions on the fake purchase
        // page then check that the same 5, and the test plugin's key, reached it.
        rbpDialog.selectValue(5);

        try
        {
            FakeMacAddonLicensePage macPurchasePage = rbpDialog.buyNow();

            assertThat(macPurchasePage.getPluginKey(), equalTo(TestPlugins.LICENSE_CHECKER_ROLE_BASED.getKey()));
            assertThat(macPurchasePage.getUserCount(), equalTo(5));

            // Setting a license string on the fake page and posting it completes the flow.
            // Whatever the outcome, the finally block removes the license again.
            macPurchasePage.setLicenseString("AAABFg0ODAoPeNpdj0tPAkEQhO/zKybxZrJkh0dEkjnwEogKhB3UcGvWBibO9mzmscq/dwVJCMeqS\n" +
                    "n3ddacOkT/hljdTLh56nVav0+XLTNVatFlp4l6Tb9w35rHYolvsBlBsrV1hYQP290jBy5SN0OdOl\n" +
                    "0Fbkgp94EbnSB75zjp+ZvBPrNDYEp1nF9ba16quDx3CX3cEAWVTiHaSiqTZZeMKTDwlcgfG49U7F\n" +
                    "IuVNTi0kYIU6VUCedAVyuAislfQFJCAchz/lNodTxeWrSlbuD2Q9md4PxjwXgOxDF2FbjaSg8mjS\n" +
                    "j7Wb+3kebOZJoNUvLOX86g6XdMX2W+6ODfsf1cdS5xDgVKNMzWbT9gyuvwAHm9n/gJo0oNPMCwCF\n" +
                    "EhTZchX+IEZ50SmCIEKhDEJJBHTAhQYNU/Q5dCiexvD8D3DwD/mXZjlag==X02e6");
            macPurchasePage.acceptAndPostLicense();
        }
        finally
        {
            asSysadmin.ops.removeLicense(TestPlugins.LICENSE_CHECKER_ROLE_BASED);
        }
    }

    @Test
    @TestGroups(excludes = {"bitbucket*", "refapp*"}, reason="Bitbucket, Refapp don't support role-based pricing")
    public void roleBasedPluginWithNoUsersSaysUsageCount() throws Exception {
        // with 2 available slots

        asSysadmin.ops
                .setLicenseAndAddRoleBasedPluginUsers("AAABGA0ODAoPeNplj01PwkAQhu/7KzbxZlLSFhQk2QNfAlGhgUUNt6EOsHE72+xHlX9PBUmIHt958\n" +
                        "j4zcyP3gT/ihqcxT9rdu2Y3bfJsKeuctFipw06Ra9w2ZqHYoJ1v+1BsjFlgYTz2dkjeiZgN0eVWl\n" +
                        "V4ZEhKd51rlSA751lh+dvAPrFCbEq1jF9fK1amuDyzCT3cIHkWaJK0oTqK0w0YV6HAiYgva4dU5F\n" +
                        "IqF0TgwgbxIrwDkXlUovA3IXkCRRwLKcfRdKns4Lcg67ft4wuZ2B6TcWd/zGpxTQGyJtkI7HYr++\n" +
                        "EFG76vXVvS0Xk+ifpy8sefzWzVd0SeZL7pM/ut/gTyUOIMChRwt5XQ2Zlmw+R4c/v31CMx5hFwwL\n" +
                        "QIVAIVXcu1qhwgyGZP0cW100Ezdcsk1AhQ4ewStwSjY29lkJAj0rPuIoOHF7Q==X02ea");

        assertThat(testPage.getPage().getPlugin(TestPlugins.LICENSE_CHECKER_ROLE_BASED).openPluginDetails()
                .getLicenseDetails().getLicenseStatus(), allOf(containsString("Valid"), containsString("0 of 2 agents")));
    }

    @Test
    @TestGroups(excludes = {"bitbucket*", "refapp*"}, reason="Bitbucket, Refapp don't support role-based pricing")
    public void roleBasedPluginWithUsersSaysUsageCount() throws Exception {
        // with 2 available slots

        asSysadmin.ops
                .setLicenseAndAddRoleBasedPluginUsers("AAABGA0ODAoPeNplj01PwkAQhu/7KzbxZlLSFhQk2QNfAlGhgUUNt6EOsHE72+xHlX9PBUmIHt958\n" +
                        "j4zcyP3gT/ihqcxT9rdu2Y3bfJsKeuctFipw06Ra9w2ZqHYoJ1v+1BsjFlgYTz2dkjeiZgN0eVWl\n" +
                        "V4ZEhKd51rlSA751lh+dvAPrFCbEq1jF9fK1amuDyzCT3cIHkWaJK0oTqK0w0YV6HAiYgva4dU5F\n" +
                        "IqF0TgwgbxIrwDkXlUovA3IXkCRRwLKcfRdKns4Lcg67ft4wuZ2B6TcWd/zGpxTQGyJtkI7HYr++\n" +
                        "EFG76vXVvS0Xk+ifpy8sefzWzVd0SeZL7pM/ut/gTyUOIMChRwt5XQ2Zlmw+R4c/v31CMx5hFwwL\n" +
                        "QIVAIVXcu1qhwgyGZP0cW100Ezdcsk1AhQ4ewStwSjY29lkJAj0rPuIoOHF7Q==X02ea",
                        "betty");
        // Waits until REST reports a role count of 1, so the status text is read only after betty
        // has been counted.
        waitForCurrentRoleCountOfTestPlugin(1);

        PluginLicenseDetails testPluginLicense = testPage.getPage().getPlugin(TestPlugins.LICENSE_CHECKER_ROLE_BASED).openPluginDetails()
                .getLicenseDetails();

        String licenseStatus = testPluginLicense.getLicenseStatus();
        // Both fragments must appear. "1 of 2 agents" ties the count waited for above to the
        // license's two slots.
        assertThat(licenseStatus, allOf(containsString("Valid"), containsString("1 of 2 agents")));
    }

    /**
     * Polls the plugin license through the sysadmin REST tester until its current role count
     * equals expectedValue. AbstractTimedCondition takes a 5000 ms timeout and a 1000 ms interval,
     * so the count is checked about five times. Poller.waitUntilTrue fails the calling test if the
     * count never matches in time.
     */
    private void waitForCurrentRoleCountOfTestPlugin(final int expectedValue)
    {
        Poller.waitUntilTrue(new AbstractTimedCondition(5000, 1000)
        {
            @Override
            protected Boolean currentValue()
            {
                PluginLicenseRepresentation license = asSysadmin.tester.getPluginLicense(TestPlugins.LICENSE_CHECKER_ROLE_BASED);
                // Boxing expectedValue and calling equals gives false rather than throwing if the
                // count is null, so polling just continues. For expectedValue 4, the condition
                // holds only once getCurrentRoleCount() reports 4.
                return Integer.valueOf(expectedValue).equals(license.getCurrentRoleCount());
            }
        });
    }

    @Test
    @TestGroups(excludes = {"bitbucket*", "refapp*"}, reason="Bitbucket, Refapp don't support role-based pricing")
    public void roleBasedPluginWithEvalLicenseDoesNotSayUsageCount() throws Exception {
        // Uses a different encoded license from the two-slot tests, with betty added. The status
        // is expected to read "1 agent" in the singular. No role-count wait comes before the
        // check.
        asSysadmin.ops
                .setLicenseAndAddRoleBasedPluginUsers("AAABEg0ODAoPeNpdj01rwkAQhu/7KxZ6K0SyxiIV9qAmqLSNQTdt8bamY1yazIb9SOu/rxqFkuM8L\n" +
                        "/PMvA/i6OnUlzQcUzaeRGzCIprFgg5DNiJN5UuFdvA4SH29B7M+zGS913oDtXYwLQGd5YzEYAujG\n" +
                        "qc0cgHW0UoVgBboQRvaOegXtFDpBowld1duzxMPGJkbkJflWDrgQ8ZGQTgO2BNJWln5a8Kd8fDvH\n" +
                        "Vk41UKfoq83uoK59ugu3jep0AFKLCD5bZQ5XQ9k0ZKsTSlR2c49dZW0VkkkWzAtmFXMZ4tnEXzm7\n" +
                        "6PgZbdbBrOQfZDXrtQ5zfEb9Q/eSc99o+LUQCpr4CLZilW6IJk3xVFa6Lf8A0vygy0wLAIUFKakF\n" +
                        "AZ94pl6oE4azOdoG/wcWZwCFBEa+7OitnpP5dJy7HgUMZzLpCzBX02dt",
                        "betty");

        assertThat(testPage.getPage().getPlugin(TestPlugins.LICENSE_CHECKER_ROLE_BASED).openPluginDetails()
                .getLicenseDetails().getLicenseStatus(), allOf(containsString("Valid"), containsString("1 agent")));
    }

    @Test
    @TestGroups(excludes = {"bitbucket*", "refapp*"}, reason="Bitbucket, Refapp don't support role-based pricing")
    public void roleBasedPluginWith0AgentsSaysPluralRoleName() throws Exception {
        // Same license as the previous test but with no users passed. The status is expected to
        // use the plural wording "0 agents" for a zero count.
        asSysadmin.ops
                .setLicenseAndAddRoleBasedPluginUsers("AAABEg0ODAoPeNpdj01rwkAQhu/7KxZ6K0SyxiIV9qAmqLSNQTdt8bamY1yazIb9SOu/rxqFkuM8L\n" +
                        "/PMvA/i6OnUlzQcUzaeRGzCIprFgg5DNiJN5UuFdvA4SH29B7M+zGS913oDtXYwLQGd5YzEYAujG\n" +
                        "qc0cgHW0UoVgBboQRvaOegXtFDpBowld1duzxMPGJkbkJflWDrgQ8ZGQTgO2BNJWln5a8Kd8fDvH\n" +
                        "Vk41UKfoq83uoK59ugu3jep0AFKLCD5bZQ5XQ9k0ZKsTSlR2c49dZW0VkkkWzAtmFXMZ4tnEXzm7\n" +
                        "6PgZbdbBrOQfZDXrtQ5zfEb9Q/eSc99o+LUQCpr4CLZilW6IJk3xVFa6Lf8A0vygy0wLAIUFKakF\n" +
                        "AZ94pl6oE4azOdoG/wcWZwCFBEa+7OitnpP5dJy7HgUMZzLpCzBX02dt");

        assertThat(testPage.getPage().getPlugin(TestPlugins.LICENSE_CHECKER_ROLE_BASED).openPluginDetails()
                .getLicenseDetails().getLicenseStatus(), allOf(containsString("Valid"), containsString("0 agents")));
    }
}
