/*
 * Drives the marketplace page, opened with the top-grossing filter, through the role-based pricing
 * dialog of two test apps. It checks that the dialog appears, which evaluation, upgrade and
 * contact-us text it shows, and what it passes on to a fake Marketplace licensing page. Every test
 * reaches the page through the shared static testPage, which the page rule opens before each test.
 * Tests that need an installed or licensed app set that up first through the sysadmin REST helper.
 * Several tests remove the license and uninstall the app in finally blocks, so cleanup still runs
 * when an assertion fails.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.pageobjects.FakeMacAddonLicensePage;
import com.atlassian.upm.pageobjects.PluginMarketplace;
import com.atlassian.upm.pageobjects.PluginStatusDialog;
import com.atlassian.upm.pageobjects.RoleBasedPricingDialog;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.UpmUiTestBase;

import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.test.LicenseUtils.equalsLicense;
import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.TestPlugins.BUNDLED_RBP;
import static com.atlassian.upm.test.TestPlugins.LICENSE_CHECKER_ROLE_BASED;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertTrue;

@Ignore
@TestGroups(excludes = "bitbucket*", reason = "Bitbucket doesn't support role-based pricing") // Bitbucket doesn't support role-based pricing
public class MarketplaceRoleBasedPricingDialogTest extends UpmUiTestBase
{
    /**
     * Static and shared by every test; withPageParams passes the top-grossing filter as the page
     * parameter, and the rule below opens the page from this state.
     */
    private static PageState<PluginMarketplace> testPage = pageState(PluginMarketplace.class).withPageParams(PluginMarketplace.Filter.TOPGROSSING);

    // Need to reference $pageRule to make sure the page is opened before the tests run
    @Rule
    public TestRule pageRule = pageStateRule(testPage);

    @Test
    public void roleBasedPricingDialogShowsUpWhenPricingLinkIsClicked() throws Exception
    {
        // Finds the license checker app's listing on the page and clicks its price, which returns
        // the pricing dialog page object; visibility is the only check.
        RoleBasedPricingDialog dialog = testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).clickPluginPrice();
        assertTrue(dialog.isVisible());
    }

    @Test
    public void roleBasedPricingDialogForUpgradeShowsUpWhenPricingLinkIsClicked() throws Exception
    {
        // The app must be installed before a license can be set on it, so these two calls stay in
        // this order.
        asSysadmin.ops.installPluginsAndVerify(LICENSE_CHECKER_ROLE_BASED);
        // Applies a fixed license and adds four users to the app's role; with a license present,
        // the dialog opened from the price link is expected to carry an upgrade message.
        asSysadmin.ops.setLicenseAndAddRoleBasedPluginUsers("AAABFw0ODAoPeNplj81OAkRCaS/nVFC8S5sjs0fZTeGYORDhSfRKSqjygFCbpL8nauJ9ebNzBAknf\naBNKZfgA/gSh72lVYikK2KlhW4QvqCR5Kl9cqjKr84l75wv7S44nxu04m7epsH8L1UkTamY2OAJn\nnNNkIFlfUGetuc+cG9eJvhuXnB9VpsQhzDtb+iYGqqWc1aMWBLgAL9zxAJjsKdObZhBdqD7lXkUc\nvZdmCGNu8YqyaIGApOAgI11FUeJHqVCz97ft1LyHD90w7yQbMB4DXbj7g4guXyChSlsVkKFFzBLX\nvz4E14dtjJ3DO45zNvjS+cRS4iIR5H/7xZ1n/2u1pYxUPxQkiiVi+aYgdSc7+Sn86Zp1ghUFnKkW\nyEPv0+tMjAk866US5JbgTNbrE39i2bCGKeZAWM9PH/vxU4qwb9PhVU73eVVX19g9", "admin", "betty", "barney", "fred");
        RoleBasedPricingDialog dialog = testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).clickPluginPrice();
        assertTrue(dialog.hasUpgradeMessage());
    }

    @Test
    public void roleBasedPricingDialogShowsUpWhenClickingBuyNow() throws Exception
    {
        // Opens the same dialog from the buy action instead of the price link, with no install or
        // license set up in this test.
        RoleBasedPricingDialog dialog = testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).buyRoleBasedPlugin();
        assertTrue(dialog.isVisible());
    }

    @Test
    public void roleBasedPricingDialogShowsUpWhenClickingUpgrade() throws Exception
    {
        asSysadmin.ops.installPluginsAndVerify(LICENSE_CHECKER_ROLE_BASED);
        asSysadmin.ops.setLicenseAndAddRoleBasedPluginUsers("AAABFw0ODAoPeNplj81OAkRCaS/nVFC8S5sjs0fZTeGYORDhSfRKSqjygFCbpL8nauJ9ebNzBAknf\naBNKZfgA/gSh72lVYikK2KlhW4QvqCR5Kl9cqjKr84l75wv7S44nxu04m7epsH8L1UkTamY2OAJn\nnNNkIFlfUGetuc+cG9eJvhuXnB9VpsQhzDtb+iYGqqWc1aMWBLgAL9zxAJjsKdObZhBdqD7lXkUc\nvZdmCGNu8YqyaIGApOAgI11FUeJHqVCz97ft1LyHD90w7yQbMB4DXbj7g4guXyChSlsVkKFFzBLX\nvz4E14dtjJ3DO45zNvjS+cRS4iIR5H/7xZ1n/2u1pYxUPxQkiiVi+aYgdSc7+Sn86Zp1ghUFnKkW\nyEPv0+tMjAk866US5JbgTNbrE39i2bCGKeZAWM9PH/vxU4qwb9PhVU73eVVX19g9", "admin", "betty", "barney", "fred");
        // upgradeRoleBasedPlugin relies on the installed and licensed state set up just above.
        RoleBasedPricingDialog dialog = testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).upgradeRoleBasedPlugin();
        assertTrue(dialog.hasUpgradeMessage());
    }

    @Test
    public void rbpDialogShowsEvaluationMessage() throws Exception
    {
        // No license is applied in this test, so the dialog is expected to offer an evaluation
        // message.
        RoleBasedPricingDialog dialog = testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).clickPluginPrice();
        assertTrue(dialog.hasEvaluationMessage());
    }

    @Test
    public void rbpDialogShowsContactUsRowIfContactForMorePricingIsTrue() throws Exception
    {
        RoleBasedPricingDialog dialog = testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).clickPluginPrice();
        // The checker app's dialog body is expected to include a contact-us row, which the test
        // name ties to its contact-for-more-pricing setting being true.
        assertThat(dialog.getDialogBodyText(), containsString("Contact us"));
    }

    @Test
    public void rbpDialogHidesContactUsRowIfContactForMorePricingIsFalse() throws Exception
    {
        RoleBasedPricingDialog dialog = testPage.getPage().getPlugin(BUNDLED_RBP).clickPluginPrice();
        // The bundled app is the counter-case: its dialog text must not contain the contact-us
        // row.
        assertThat(dialog.getDialogBodyText(), not(containsString("Contact us")));
    }

    @Test
    public void clickingStartTrialInRbpDialogStartsEvaluation() throws Exception
    {
        // Starts the trial from the buy dialog; the steps that follow sit inside try so the
        // cookie, license and app are cleaned up even if a wait or assertion fails.
        testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).buyRoleBasedPlugin().startFreeTrial();

        try
        {
            // The steps run in the order the flow produces them: installation consent if it is
            // asked for, then the evaluation redirect dialog, then the fake licensing page posting
            // a license back, and only after that the status dialog.
            testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).acceptInstallationConsentIfRequired();
            testPage.getPage().waitForEvalRedirectDialog().accept();
            testPage.getPage().waitForFakeMacAddonLicensePage().acceptAndPostLicense();

            PluginStatusDialog finalDialog = testPage.getPage().waitForPluginStatusDialog();
            try
            {
                // Closing in finally keeps the page usable for the license check and cleanup, even
                // when the trial text is missing.
                assertThat(finalDialog, PluginStatusDialog.dialogText().is(containsString("This app has been licensed with a trial license")));
            }
            finally
            {
                finalDialog.close();
            }

            // Compares the stored raw license with a fixed license string through the
            // equalsLicense matcher rather than plain string equality.
            assertThat(asSysadmin.tester.getPluginLicense(LICENSE_CHECKER_ROLE_BASED).getRawLicense(), equalsLicense("AAABEw0ODAoPeNpdj09PwkCBgz/6IUumBxZMtFgXZL8WTYtoGmgNm99pA0rLcue2n2m5j9KUZOy8c\n03j0y4NdmsXZRApEAoJ5I0yQHoxbog7a7yL+W8JQ0lqFO1puOb3Z3sFOn+l2g5AV8VdyMyarIIYo\nVPebSCvcNNVTZk3is1rUcVXQnh7Y2mPTpl1ehozDyHzQslLZ8nLEEOFWLy+rgdhD28roSLfGw5SR\n906WZGl8MTTFazqwSpMkv2RJiDMObmZ/KqHEG3S2zjZEAewVJF95rkO1llgsMQbJgCEhQ/hAfF4z\nR+p4BEqVXYBtB7E502M7+t8vemCb8Wv7p1CJHgFVF6kyZLnJGKf3vieKbmRMQ/yC2P4WMnCEBwJB\nzqhhnPU15sYubj1Rs3Hpc3OJlEDMscWENmFt86GiYMqwv1TRIrVIk==Z86n6"));
        }
        finally
        {
            // Clears the page's auth cookie first, then removes the license before uninstalling
            // the app.
            testPage.getPage().clearAuthCookie();
            asSysadmin.ops.removeLicense(LICENSE_CHECKER_ROLE_BASED);
            asSysadmin.ops.uninstallPluginAndVerify(LICENSE_CHECKER_ROLE_BASED);
        }
    }

    @Test
    public void clickingBuyNowInRbpPricingDialogInstallsAddonAndSubmitsSelectedNumberOfUsersToMac() throws Exception
    {
        RoleBasedPricingDialog dialog = testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).clickPluginPrice();
        // Selects 5 users in the dialog; the fake licensing page must then report the checker
        // app's key and a user count of 5, which shows the selection was submitted.
        dialog.selectValue(5);
        try
        {
            // Called while the app is not installed, unlike buyNow in the next test; the page it
            // returns is checked in the same way.
            FakeMacAddonLicensePage macLicensePage = dialog.buyNowAndGetLicense();
            assertThat(macLicensePage.getPluginKey(), equalTo(LICENSE_CHECKER_ROLE_BASED.getKey()));
            assertThat(macLicensePage.getUserCount(), equalTo(5));
            // Posts a fixed license from the fake page so the flow completes; the finally block
            // then removes that license and uninstalls the app.
            macLicensePage.setLicenseString("AAABFg0ODAoPeNpdj0tPAkJOnI/yVsytKeZus8uLlbikJgdQhK4IrDlPZhnC4rualot/fzVYTCqpW\np0skmcSkH/qiykNTu66kUxj9+TMQTQtvIbe9j4Fh2z52lDIcqfqIkCvlU0uUUS604lSn8NE1LbWe\n3Adplf62RrfLM42fzi+TmRVpRGJRz3gV7lg84paVh0PJ1tGULKPbNfXocMPVsAJVSujmfwY48T9G\nTlNVTl6gBBL6FWJpuFKqqLosqhIJKMHmqf/eQnpTmsJfPctsJ7M5wz8AznhVkFyDZ2UctxLt2bpP\ny2Pv+6hrjKNVuGVbALP48m4FvXI1X+6IYzxl0enH4sIkBDFWwJuU5pmuqmQSi2o/kWd9bNIAGuCN\nBvDAdvZ+NIA89HjERIYrSLHQMDXXqFZEF/R5tLtxquN9T9GtF/aCXbmkg==M65b3");
            macLicensePage.acceptAndPostLicense();
        }
        finally
        {
            asSysadmin.ops.removeLicense(LICENSE_CHECKER_ROLE_BASED);
            asSysadmin.ops.uninstallPluginAndVerify(LICENSE_CHECKER_ROLE_BASED);
        }
    }

    @Test
    public void clickingBuyNowInRbpPricingDialogForInstalledAddonSubmitsSelectedNumberOfUsersToMac() throws Exception
    {
        try
        {
            // The install sits inside try so the license removal and uninstall still run if the
            // install verification fails.
            asSysadmin.ops.installPluginsAndVerify(LICENSE_CHECKER_ROLE_BASED);

            RoleBasedPricingDialog dialog = testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).buyRoleBasedPlugin();
            // Selects 3 users, which must come back as a user count of 3 on the fake licensing
            // page.
            dialog.selectValue(3);
            FakeMacAddonLicensePage macLicensePage = dialog.buyNow();
            assertThat(macLicensePage.getPluginKey(), equalTo(LICENSE_CHECKER_ROLE_BASED.getKey()));
            assertThat(macLicensePage.getUserCount(), equalTo(3));
            macLicensePage.setLicenseString("AAABFg0ODAoPeNpdj0tPAkJOnI/yVsytKeZus8uLlbikJgdQhK4IrDlPZhnC4rualot/fzVYTCqpW\np0skmcSkH/qiykNTu66kUxj9+TMQTQtvIbe9j4Fh2z52lDIcqfqIkCvlU0uUUS604lSn8NE1LbWe\n3Adplf62RrfLM42fzi+TmRVpRGJRz3gV7lg84paVh0PJ1tGULKPbNfXocMPVsAJVSujmfwY48T9G\nTlNVTl6gBBL6FWJpuFKqqLosqhIJKMHmqf/eQnpTmsJfPctsJ7M5wz8AznhVkFyDZ2UctxLt2bpP\ny2Pv+6hrjKNVuGVbALP48m4FvXI1X+6IYzxl0enH4sIkBDFWwJuU5pmuqmQSi2o/kWd9bNIAGuCN\nBvDAdvZ+NIA89HjERIYrSLHQMDXXqFZEF/R5tLtxquN9T9GtF/aCXbmkg==M65b3");
            macLicensePage.acceptAndPostLicense();
        }
        finally
        {
            asSysadmin.ops.removeLicense(LICENSE_CHECKER_ROLE_BASED);
            asSysadmin.ops.uninstallPluginAndVerify(LICENSE_CHECKER_ROLE_BASED);
        }
    }

    @Test
    public void clickingUpgradeInRbpPricingDialogForInstalledAddonSubmitsSelectedNumberOfUsersToMac() throws Exception
    {
        asSysadmin.ops.installPluginsAndVerify(LICENSE_CHECKER_ROLE_BASED);
        asSysadmin.ops.setLicenseAndAddRoleBasedPluginUsers("AAABFw0ODAoPeNplj81OAkRCaS/nVFC8S5sjs0fZTeGYORDhSfRKSqjygFCbpL8nauJ9ebNzBAknf\naBNKZfgA/gSh72lVYikK2KlhW4QvqCR5Kl9cqjKr84l75wv7S44nxu04m7epsH8L1UkTamY2OAJn\nnNNkIFlfUGetuc+cG9eJvhuXnB9VpsQhzDtb+iYGqqWc1aMWBLgAL9zxAJjsKdObZhBdqD7lXkUc\nvZdmCGNu8YqyaIGApOAgI11FUeJHqVCz97ft1LyHD90w7yQbMB4DXbj7g4guXyChSlsVkKFFzBLX\nvz4E14dtjJ3DO45zNvjS+cRS4iIR5H/7xZ1n/2u1pYxUPxQkiiVi+aYgdSc7+Sn86Zp1ghUFnKkW\nyEPv0+tMjAk866US5JbgTNbrE39i2bCGKeZAWM9PH/vxU4qwb9PhVU73eVVX19g9", "admin", "betty", "barney", "fred");

        RoleBasedPricingDialog dialog = testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).upgradeRoleBasedPlugin();
        // Selects 10 users from the upgrade dialog, opened on the installed and licensed app, so
        // the fake page must report a user count of 10.
        dialog.selectValue(10);
        FakeMacAddonLicensePage macLicensePage = dialog.buyNow();
        assertThat(macLicensePage.getPluginKey(), equalTo(LICENSE_CHECKER_ROLE_BASED.getKey()));
        assertThat(macLicensePage.getUserCount(), equalTo(10));
    }
}
