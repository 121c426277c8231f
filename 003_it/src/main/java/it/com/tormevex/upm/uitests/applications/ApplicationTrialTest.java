/*
 * Drives the trial flow for the fake application through the manage-applications page, starting
 * either from the try link of an installed but unlicensed application or from the Try button of an
 * available application in the sidebar. Every test reaches the page through the shared static
 * testPage, which pageRule ties to each test. Before each test a backdoor message is removed, and
 * after each test the JIRA_SOFTWARE license is checked and the auth cookie cleared. The flows go
 * through the customer agreement dialog, then, on the sidebar path only, the evaluation redirect
 * dialog, then the fake shopping cart license page. Tests that post a license undo it in finally
 * blocks, so the next test finds the fake application unlicensed.
 */
package it.com.tormevex.upm.uitests.applications;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.application.rest.representations.ApplicationLicenseRepresentation;
import com.atlassian.upm.pageobjects.AuiFlagNotifications;
import com.atlassian.upm.pageobjects.ConfirmDialog;
import com.atlassian.upm.pageobjects.applications.ApplicationEvalRedirectDialog;
import com.atlassian.upm.pageobjects.applications.ManageApplicationsPage;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.TestApplication;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;
import com.atlassian.whisper.teskit.AppClient;
import com.atlassian.whisper.teskit.WhisperBackdoor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.pageobjects.AuiFlagNotifications.flagNotificationText;
import static com.atlassian.upm.pageobjects.AuiFlagNotifications.flagNotificationType;
import static com.atlassian.upm.test.application.ApplicationMatchers.unlicensedApplication;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertTrue;

@TestGroups(value = { "jira*" }, reason = "Applications only exist for JIRA")
public class ApplicationTrialTest extends UpmUiTestBase
{
    // Static, so every test and the rule share one page handle. Each step calls getPage() again
    // rather than caching it, except where a test stores the page just before asserting.
    private static final PageState<ManageApplicationsPage> testPage = PageState.pageState(ManageApplicationsPage.class);

    // Hands testPage to the rule so the page state is prepared around each test; the tests
    // themselves never navigate to the page before calling getPage().
    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage);

    /**
     * Removes the JIRA Software renew notification from the nav bar before each test.
     */
    @Before
    public void removeJiraSoftwareLicenseExpiryNotification()
    {
        // Builds a backdoor client against the running instance's base URL, so the message is
        // removed on the server side rather than through the browser.
        WhisperBackdoor whisperBackdoor = new WhisperBackdoor(new AppClient(product.getProductInstance().getBaseUrl()));
        // Removal is by this fixed key and runs before every test; no test adds the message back.
        whisperBackdoor.messages().removeMessage("upm-jira-software-renew-notification");
    }

    /**
     * Ensure that JIRA Software's license is still present after each test.
     */
    @After
    public void ensureLicenseIsCleanedUp()
    {
        // Queried through the sysadmin tester client, independent of the browser. The trial tests
        // remove only the fake application's license, and this check confirms that cleanup never
        // took away another application's license.
        ApplicationLicenseRepresentation license = asSysadmin.tester.getApplicationLicense(TestApplication.JIRA_SOFTWARE.getKey());
        assertThat("JIRA Software license was not present after test!",
                license, not(unlicensedApplication()));
    }

    @After
    public void ensureLoginCookieIsCleared()
    {
        // Runs after every test, so the next test starts without any auth cookie that a trial flow
        // left behind.
        testPage.getPage().clearAuthCookie();
    }

    @Test
    public void unlicensedTrialLinkShowsCustomerAgreementDialog()
    {
        asSysadmin.ops.installApplication(TestApplication.FAKE_APPLICATION);
        testPage.getPage().getApplication(TestApplication.FAKE_APPLICATION).clickTryLink();
        ConfirmDialog confirmDialog = testPage.getPage().waitForCustomerAgreementDialog();
        // Cancelling posts no license, so this test needs no finally block; the installed fake
        // application is left in place.
        confirmDialog.cancel();
    }

    @Test
    public void unlicensedTrialLinkShowsCustomerAgreementDialogWithRedirectMessage()
    {
        asSysadmin.ops.installApplication(TestApplication.FAKE_APPLICATION);
        // The redirect wording is expected when no auth cookie is present, so the cookie is
        // cleared before clicking the link.
        testPage.getPage().clearAuthCookie();
        testPage.getPage().getApplication(TestApplication.FAKE_APPLICATION).clickTryLink();
        ConfirmDialog confirmDialog = testPage.getPage().waitForCustomerAgreementDialog();
        assertThat(confirmDialog.getMessageText(), containsString("You will be redirected to MyAtlassian to get a trial license"));
        confirmDialog.cancel();
    }

    @Test
    public void sidebarTrialLinkShowsCustomerAgreementDialogFirst()
    {
        // There is no install step, because the fake application is expected to be listed in the
        // sidebar as available while it is not installed.
        testPage.getPage().clearAuthCookie();
        testPage.getPage().getAvailableApplication(TestApplication.FAKE_APPLICATION).clickTryButton();
        ConfirmDialog confirmDialog = testPage.getPage().waitForCustomerAgreementDialog();
        confirmDialog.cancel();
    }

    @Test
    public void sidebarTrialLinkShowsRedirectDialogAfterConfirmingAgreement()
    {
        testPage.getPage().clearAuthCookie();
        testPage.getPage().getAvailableApplication(TestApplication.FAKE_APPLICATION).clickTryButton();
        // The redirect dialog is only awaited after the agreement is confirmed; declining it ends
        // the flow without posting a license.
        testPage.getPage().waitForCustomerAgreementDialog().confirm();

        ApplicationEvalRedirectDialog appDialog = testPage.getPage().waitForAppEvalRedirectDialog();
        appDialog.decline();
    }

    @Test
    public void startingTrialFromUnlicensedAppInstallsLicense()
    {
        try
        {
            // The finally block removes the license whether or not the assertion passes, so the
            // @After check and later tests see the fake application unlicensed again.
            asSysadmin.ops.installApplication(TestApplication.FAKE_APPLICATION);
            testPage.getPage().clearAuthCookie();

            testPage.getPage().getApplication(TestApplication.FAKE_APPLICATION).clickTryLink();
            testPage.getPage().waitForCustomerAgreementDialog().confirm();
            // Accepting posts a license back to the instance. waitUntilPageIsLoaded then blocks
            // until the page has loaded, so the REST check below reads the new license.
            testPage.getPage().waitForFakeShoppingCartApplicationLicensePage().acceptAndPostLicense();
            testPage.getPage().waitUntilPageIsLoaded();

            // getEvaluation() must be true, meaning the license the trial flow posted is an
            // evaluation license.
            assertTrue(asSysadmin.tester.getApplicationLicense(TestApplication.FAKE_APPLICATION.getKey()).getEvaluation());
        }
        finally
        {
            asSysadmin.ops.removeApplicationLicense(TestApplication.FAKE_APPLICATION.getKey());
        }
    }

    @Test
    public void startingTrialFromSidebarInstallsLicense()
    {
        try
        {
            testPage.getPage().clearAuthCookie();

            testPage.getPage().getAvailableApplication(TestApplication.FAKE_APPLICATION).clickTryButton();
            testPage.getPage().waitForCustomerAgreementDialog().confirm();
            // Unlike the installed-app path, the sidebar path passes through the extra redirect
            // dialog; accepting it continues on to the license page.
            testPage.getPage().waitForAppEvalRedirectDialog().accept();
            testPage.getPage().waitForFakeShoppingCartApplicationLicensePage().acceptAndPostLicense();
            testPage.getPage().waitUntilPageIsLoaded();

            assertTrue(asSysadmin.tester.getApplicationLicense(TestApplication.FAKE_APPLICATION.getKey()).getEvaluation());
        }
        finally
        {
            // The sidebar flow installs the application as well as licensing it, so the finally
            // block removes the license and then uninstalls the application.
            asSysadmin.ops.removeApplicationLicense(TestApplication.FAKE_APPLICATION.getKey());
            asSysadmin.ops.uninstallApplication(TestApplication.FAKE_APPLICATION);
        }
    }

    @Test
    public void startingTrialFromUnlicensedAppSkipsDialogIfAlreadyLoggedIn()
    {
        try
        {
            asSysadmin.ops.installApplication(TestApplication.FAKE_APPLICATION);
            testPage.getPage().clearAuthCookie();

            testPage.getPage().getApplication(TestApplication.FAKE_APPLICATION).clickTryLink();
            testPage.getPage().waitForCustomerAgreementDialog().confirm();
            testPage.getPage().waitForFakeShoppingCartApplicationLicensePage().acceptAndPostLicense();
            testPage.getPage().waitUntilPageIsLoaded();

            // uninstall the license and have user try to get a license again
            asSysadmin.ops.removeApplicationLicense(TestApplication.FAKE_APPLICATION.getKey());

            // Reloads so the page reads the state left by the REST license removal. The auth
            // cookie from the first pass is not cleared before this second try.
            testPage.reload();
            testPage.getPage().getApplication(TestApplication.FAKE_APPLICATION).clickTryLink();
            testPage.getPage().waitForCustomerAgreementDialog().confirm();
            testPage.getPage().waitForFakeShoppingCartApplicationLicensePage().acceptAndPostLicense();
            testPage.getPage().waitUntilPageIsLoaded();

            assertTrue(asSysadmin.tester.getApplicationLicense(TestApplication.FAKE_APPLICATION.getKey()).getEvaluation());
        }
        finally
        {
            asSysadmin.ops.removeApplicationLicense(TestApplication.FAKE_APPLICATION.getKey());
        }
    }

    @Test
    public void startingTrialFromSidebarInstallsApplication()
    {
        try
        {
            testPage.getPage().clearAuthCookie();

            testPage.getPage().getAvailableApplication(TestApplication.FAKE_APPLICATION).clickTryButton();
            testPage.getPage().waitForCustomerAgreementDialog().confirm();
            testPage.getPage().waitForAppEvalRedirectDialog().accept();
            testPage.getPage().waitForFakeShoppingCartApplicationLicensePage().acceptAndPostLicense();
            testPage.getPage().waitUntilPageIsLoaded();

            // isDefined() on the optional lookup checks that the application now exists on the
            // instance, not just that it has a license.
            assertTrue(asSysadmin.tester.getOptionalApplication(TestApplication.FAKE_APPLICATION.getKey()).isDefined());
        }
        finally
        {
            asSysadmin.ops.removeApplicationLicense(TestApplication.FAKE_APPLICATION.getKey());
            asSysadmin.ops.uninstallApplication(TestApplication.FAKE_APPLICATION);
        }
    }

    /**
     * A success message for the installed license should be displayed.
     */
    @Test
    public void startingTrialFromUnlicensedAppShowsSuccessMessage()
    {
        try
        {
            asSysadmin.ops.installApplication(TestApplication.FAKE_APPLICATION);
            testPage.getPage().clearAuthCookie();

            testPage.getPage().getApplication(TestApplication.FAKE_APPLICATION).clickTryLink();
            testPage.getPage().waitForCustomerAgreementDialog().confirm();
            testPage.getPage().waitForFakeShoppingCartApplicationLicensePage().acceptAndPostLicense();
            testPage.getPage().waitUntilPageIsLoaded();

            ManageApplicationsPage page = testPage.getPage();
            // hasItem passes when any one flag matches both the SUCCESS type and the text; other
            // flags on the page are ignored.
            assertThat(page.getFlagNotifications(), hasItem(allOf(
                    flagNotificationType().is(AuiFlagNotifications.FlagType.SUCCESS),
                    flagNotificationText().is(containsString("Fake Application license has been installed")))));
        }
        finally
        {
            asSysadmin.ops.removeApplicationLicense(TestApplication.FAKE_APPLICATION.getKey());
        }
    }

    /**
     * A success message for the installed license should be displayed.
     */
    @Test
    public void startingTrialFromSidebarShowsSuccessMessage()
    {
        try
        {
            testPage.getPage().clearAuthCookie();

            testPage.getPage().getAvailableApplication(TestApplication.FAKE_APPLICATION).clickTryButton();
            testPage.getPage().waitForCustomerAgreementDialog().confirm();
            testPage.getPage().waitForAppEvalRedirectDialog().accept();
            testPage.getPage().waitForFakeShoppingCartApplicationLicensePage().acceptAndPostLicense();
            testPage.getPage().waitUntilPageIsLoaded();

            ManageApplicationsPage page = testPage.getPage();

            // Same success flag check as the installed-app path, which shows that both starting
            // points end in the same notification.
            assertThat(page.getFlagNotifications(), hasItem(allOf(
                    flagNotificationType().is(AuiFlagNotifications.FlagType.SUCCESS),
                    flagNotificationText().is(containsString("Fake Application license has been installed")))));
        }
        finally
        {
            asSysadmin.ops.removeApplicationLicense(TestApplication.FAKE_APPLICATION.getKey());
            asSysadmin.ops.uninstallApplication(TestApplication.FAKE_APPLICATION);
        }
    }
}
