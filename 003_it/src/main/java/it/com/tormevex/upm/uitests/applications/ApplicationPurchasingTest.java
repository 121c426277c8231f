/*
 * UI tests for buying, upgrading, renewing and installing applications from the
 * manage-applications page through a fake shopping cart, which can accept a license and post it
 * back. Most tests install or license FAKE_APPLICATION and remove its license in a finally block,
 * so the next test starts unlicensed. The @After check asserts that the JIRA Software license is
 * still present once each test ends, because the upgrade and renew tests overwrite that license.
 * The Whisper test injects a message that overrides the renew notification and restores the
 * Whisper state in its own finally block.
 */
package it.com.tormevex.upm.uitests.applications;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.application.rest.representations.ApplicationLicenseRepresentation;
import com.atlassian.upm.pageobjects.applications.FakeShoppingCartApplicationLicensePage;
import com.atlassian.upm.pageobjects.applications.InlineApplicationNotification;
import com.atlassian.upm.pageobjects.applications.InstalledApplication;
import com.atlassian.upm.pageobjects.applications.ManageApplicationsPage;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;
import com.atlassian.whisper.teskit.AppClient;
import com.atlassian.whisper.teskit.WhisperBackdoor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.pageobjects.AuiFlagNotifications.FlagType.ERROR;
import static com.atlassian.upm.pageobjects.AuiFlagNotifications.FlagType.SUCCESS;
import static com.atlassian.upm.pageobjects.AuiFlagNotifications.FlagType.WARNING;
import static com.atlassian.upm.pageobjects.AuiFlagNotifications.flagNotificationText;
import static com.atlassian.upm.pageobjects.AuiFlagNotifications.flagNotificationType;
import static com.atlassian.upm.pageobjects.applications.FakeShoppingCartApplicationLicensePage.shoppingCartAppId;
import static com.atlassian.upm.pageobjects.applications.FakeShoppingCartApplicationLicensePage.shoppingCartAppIdType;
import static com.atlassian.upm.pageobjects.applications.FakeShoppingCartApplicationLicensePage.shoppingCartAppMessage;
import static com.atlassian.upm.pageobjects.applications.FakeShoppingCartApplicationLicensePage.shoppingCartUnitCountString;
import static com.atlassian.upm.test.TestApplication.FAKE_APPLICATION;
import static com.atlassian.upm.test.TestApplication.JIRA_SOFTWARE;
import static com.atlassian.upm.test.application.ApplicationMatchers.unlicensedApplication;
import static it.com.tormevex.upm.uitests.applications.ApplicationTestResources.ID_TYPE_PRODUCT_KEY;
import static java.lang.String.format;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@TestGroups(value = "jira*", reason = "Applications only exist for JIRA")
public class ApplicationPurchasingTest extends UpmUiTestBase
{
    /**
     * Shared by all tests and wrapped by pageRule; each test reaches the page only through
     * getPage.
     */
    private static final PageState<ManageApplicationsPage> testPage =
            PageState.pageState(ManageApplicationsPage.class);

    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage);


    /**
     * Runs after every test and fails it if JIRA Software has become unlicensed, catching tests
     * that replace or remove that license without restoring one.
     */
    @After
    public void ensureLicenseIsCleanedUp()
    {
        final ApplicationLicenseRepresentation license = asSysadmin.tester.getApplicationLicense(JIRA_SOFTWARE.getKey());
        assertThat("JIRA Software license was not present after test!", license,
            not(unlicensedApplication()));
    }

    @Test
    public void unlicensedBuyNowLinkRedirectsToShoppingCart()
    {
        // The buy link belongs to an installed application's entry, so the application is
        // installed before the page is loaded.
        asSysadmin.ops.installApplication(FAKE_APPLICATION);
        FakeShoppingCartApplicationLicensePage shoppingCart = testPage.getPage()
                .getApplication(FAKE_APPLICATION)
                .clickBuyLink();
        // An unlicensed buy sends the product key as id type and a unit count of "0"; the upgrade
        // and renew tests expect "HAMS account id" instead.
        assertThat(shoppingCart,
                allOf(shoppingCartAppId().is(FAKE_APPLICATION.getKeyValue()),
                        shoppingCartAppIdType().is(ID_TYPE_PRODUCT_KEY),
                        shoppingCartUnitCountString().is("0"),
                        shoppingCartAppMessage().is(containsString("Congratulations! Here's your new application license"))));
    }

    @Test
    public void unlicensedBuyNowLinkInstallsNewLicense()
    {
        // The finally block removes the posted license even when the assertion fails, so later
        // tests see FAKE_APPLICATION unlicensed again.
        try
        {
            asSysadmin.ops.installApplication(FAKE_APPLICATION);
            ManageApplicationsPage manageApps = testPage.getPage()
                    .getApplication(FAKE_APPLICATION)
                    .clickBuyLink()
                    .acceptAndPostLicense();
            // This is the user-count text shown after acceptAndPostLicense returns to the manage
            // page with the cart's default license installed.
            assertThat(manageApps.getApplication(FAKE_APPLICATION).getUserCountDetailsText(),
                    is(equalTo("10 users (1 used)")));
        }
        finally
        {
            asSysadmin.ops.removeApplicationLicense(FAKE_APPLICATION.getKey());
        }
    }

    @Test
    public void successMessageUponSuccessfulLicenseInstallationFromShoppingCart()
    {
        try
        {
            asSysadmin.ops.installApplication(FAKE_APPLICATION);
            ManageApplicationsPage manageApps = testPage.getPage()
                    .getApplication(FAKE_APPLICATION)
                    .clickBuyLink()
                    .acceptAndPostLicense();
            assertThat(manageApps.getFlagNotifications(), hasItem(allOf(
                    flagNotificationType().is(SUCCESS),
                    flagNotificationText().is(allOf(
                            containsString(FAKE_APPLICATION.getName()),
                            containsString("license has been installed"))))));
        }
        finally
        {
            asSysadmin.ops.removeApplicationLicense(FAKE_APPLICATION.getKey());
        }
    }

    @Test
    public void errorMessageUponErroneousLicenseFromShoppingCart()
    {
        try
        {
            asSysadmin.ops.installApplication(FAKE_APPLICATION);
            // The license string takes the form key value, a pipe, then the license, so
            // "<key>|invalidlicense" carries a valid key with an unusable license, which should
            // raise an ERROR flag.
            ManageApplicationsPage manageApps = testPage.getPage()
                    .getApplication(FAKE_APPLICATION)
                    .clickBuyLink()
                    .setLicenseString(FAKE_APPLICATION.getKeyValue() + '|' + "invalidlicense")
                    .acceptAndPostLicense();
            assertThat(manageApps.getFlagNotifications(), hasItem(allOf(
                    flagNotificationType().is(ERROR),
                    flagNotificationText().is(containsString("One or more of the provided licenses could not be installed")))));
        }
        finally
        {
            asSysadmin.ops.removeApplicationLicense(FAKE_APPLICATION.getKey());
        }
    }

    @Test
    public void warningMessageUponValidLicenseForNotInstalledApplicationFromShoppingCart()
    {
        try
        {
            asSysadmin.ops.installApplication(FAKE_APPLICATION);
            // The order matters: the cart is prepared while the application is installed, then it
            // is uninstalled, and only then is the license posted, so the license arrives for an
            // application that is no longer installed.
            FakeShoppingCartApplicationLicensePage fakeCart =
                    testPage.getPage()
                            .getApplication(FAKE_APPLICATION)
                            .clickBuyLink()
                            .setLicenseString(FAKE_APPLICATION.getKeyValue() + '|' + FAKE_APPLICATION.getNonEvalTimebombLicense());
            asSysadmin.ops.uninstallApplication(FAKE_APPLICATION);
            ManageApplicationsPage manageApps = fakeCart.acceptAndPostLicense();

            assertThat(manageApps.getFlagNotifications(), hasItem(allOf(
                    flagNotificationType().is(WARNING),
                    flagNotificationText().is(containsString("Your license is for an application that is not yet installed.")))));

            // The application must still be listed because it holds a license, and its entry must
            // carry the UNINSTALLED inline notification.
            assertTrue(testPage.getPage().hasApplication(FAKE_APPLICATION));
            assertTrue(testPage.getPage().getApplication(FAKE_APPLICATION).hasNotificationOfType(InlineApplicationNotification.Type.UNINSTALLED));
        }
        finally
        {
            asSysadmin.ops.removeApplicationLicense(FAKE_APPLICATION.getKey());
        }
    }

    @Test
    public void unlicensedUpgradeNowLinkRedirectsToShoppingCart()
    {
        // A community upgrade timebomb license is set and verified first, because the upgrade link
        // is expected on JIRA Software only under such a license.
        asSysadmin.ops.setApplicationLicenseAndVerify(JIRA_SOFTWARE.getKey(), JIRA_SOFTWARE.getCommunityUpgradeTimebombLicense());
        FakeShoppingCartApplicationLicensePage shoppingCart = testPage.getPage()
                .getApplication(JIRA_SOFTWARE)
                .clickUpgradeLink();
        assertThat(shoppingCart,
                allOf(shoppingCartAppId().is(JIRA_SOFTWARE.getKeyValue()),
                        shoppingCartAppIdType().is("HAMS account id"),
                        shoppingCartAppMessage().is(containsString("Congratulations! Here's your upgraded application license"))));
    }

    @Test
    public void unlicensedRenewNowLinkRedirectsToShoppingCart()
    {
        asSysadmin.ops.setApplicationLicenseAndVerify(JIRA_SOFTWARE.getKey(), JIRA_SOFTWARE.getCommunityRenewalTimebombLicense());
        // The entry is fetched before the visibility assertion, and its renew link is clicked only
        // after the RENEW notification has been confirmed visible.
        InstalledApplication application = testPage.getPage().getApplication(JIRA_SOFTWARE);

        assertTrue("Renew notification is visible", testPage.getPage().getApplication(JIRA_SOFTWARE)
                .getNotificationOfType(InlineApplicationNotification.Type.RENEW).isVisible());

        FakeShoppingCartApplicationLicensePage shoppingCart = application.clickRenewLink();

        assertThat(shoppingCart,
                allOf(shoppingCartAppId().is(JIRA_SOFTWARE.getKeyValue()),
                        shoppingCartAppIdType().is("HAMS account id"),
                        shoppingCartAppMessage().is(containsString("Congratulations! Here's your renewed application license"))));
    }

    @Test
    public void unlicensedRenewDoesNotAppearWhenWhisperOverridePresent()
    {
        // One id serves both as the message id and as its own experience override. The JSON sent
        // is { "id": "upm-jira-software-renew-notification", "experienceOverrides":
        // ["upm-jira-software-renew-notification"] }, and it is then assigned to user "admin".
        String experienceId = "upm-jira-software-renew-notification";
        WhisperBackdoor whisperBackdoor = new WhisperBackdoor(new AppClient(product.getProductInstance().getBaseUrl()));
        // The fetch job is disabled and all existing messages are cleared before the override is
        // added; the finally block re-enables the job and clears the messages again.
        whisperBackdoor.fetch().disableJob();
        whisperBackdoor.messages().removeAllMessages();
        whisperBackdoor.messages().addMessage(
                experienceId,
                format("{ \"id\": \"%s\", \"experienceOverrides\": [\"%s\"] }", experienceId, experienceId));
        whisperBackdoor.messages()
                .addUserMessage("admin", experienceId);

        try
        {
            asSysadmin.ops.setApplicationLicenseAndVerify(JIRA_SOFTWARE.getKey(), JIRA_SOFTWARE.getCommunityRenewalTimebombLicense());
            final InlineApplicationNotification notification = testPage.getPage()
                    .getApplication(JIRA_SOFTWARE)
                    .getNotificationOfType(InlineApplicationNotification.Type.RENEW);
            // With the override message present, the RENEW notification must exist but be hidden,
            // unlike in unlicensedRenewNowLinkRedirectsToShoppingCart.
            assertFalse("Renew notification is not visible", notification.isVisible());
        }
        finally
        {
            whisperBackdoor.fetch().enableJob();
            whisperBackdoor.messages().removeAllMessages();
        }
    }

    @Test
    public void clickingInstallOnLicensedButNotInstalledAppsInstallsIt()
    {
        try
        {
            // Licensing an application that was never installed should list it as not installed
            // and not uninstallable until the install link is clicked.
            asSysadmin.ops.setApplicationLicense(FAKE_APPLICATION.getKey(), FAKE_APPLICATION.getEvalTimebombLicense());
            assertFalse(testPage.getPage().applicationIsInstalled(FAKE_APPLICATION));
            assertFalse(testPage.getPage().getApplication(FAKE_APPLICATION).canUninstall());

            testPage.getPage().getApplication(FAKE_APPLICATION).clickInstallLink();

            assertTrue(testPage.getPage().applicationIsInstalled(FAKE_APPLICATION));
            assertTrue(testPage.getPage().getApplication(FAKE_APPLICATION).canUninstall());
        }
        finally
        {
            // The install link really installs the application, so cleanup removes both the
            // license and the installation.
            asSysadmin.ops.removeApplicationLicense(FAKE_APPLICATION.getKey());
            asSysadmin.ops.uninstallApplication(FAKE_APPLICATION);
        }
    }

}
