/*
 * Shared helpers for server-to-Data-Center UI tests on the manage-applications page. They assert
 * on the incompatible-license dialog header, on an application's license details and on success
 * flag notifications, and provide a license reset. The page state is public and static, so
 * subclasses read the same page through testPage. resetLicenses is the cleanup step: it removes
 * the Jira Service Desk and Jira Core licenses and sets Jira Software back to its non-evaluation
 * license.
 */
package it.com.tormevex.upm.uitests.applications;

import com.atlassian.upm.pageobjects.AuiFlagNotifications.FlagType;
import com.atlassian.upm.pageobjects.applications.InstalledApplication;
import com.atlassian.upm.pageobjects.applications.ManageApplicationsPage;
import com.atlassian.upm.pageobjects.applications.ServerToDcLicenseIncompatibleDialog;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.UpmUiTestBase;

import org.hamcrest.Matcher;
import org.junit.Assert;

import static com.atlassian.upm.pageobjects.AuiFlagNotifications.flagNotificationText;
import static com.atlassian.upm.pageobjects.AuiFlagNotifications.flagNotificationType;
import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.TestApplication.JIRA_CORE;
import static com.atlassian.upm.test.TestApplication.JIRA_SERVICE_DESK;
import static com.atlassian.upm.test.TestApplication.JIRA_SOFTWARE;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.hasItem;

public class ServerToDcTestUiBase extends UpmUiTestBase
{
    public static final PageState<ManageApplicationsPage> testPage = pageState(ManageApplicationsPage.class);

    void headerIs(ServerToDcLicenseIncompatibleDialog dialog, String expectedValue)
    {
        String headerText = dialog.getCurrentHeader();
        // Exact, case-sensitive comparison, so any change in the header wording fails the
        // assertion.
        Assert.assertEquals(expectedValue, headerText);
    }

    void hasSetDcLicense(InstalledApplication app)
    {
        // Checks only that the license details contain the text "Data Center", not any other
        // license field.
        Assert.assertTrue(app.getLicenseDetails().contains("Data Center"));
    }

    void checkNotification(Matcher<String> matcher)
    {
        // Other flags may also be present; a single success flag whose text satisfies the given
        // matcher is enough.
        assertThat(testPage.getPage().getFlagNotifications(), hasItem(allOf(
                flagNotificationType().is(FlagType.SUCCESS),
                flagNotificationText().is(matcher)
        )));
    }

    void resetLicenses()
    {
        asSysadmin.ops.removeApplicationLicense(JIRA_SERVICE_DESK.getKey());
        asSysadmin.ops.removeApplicationLicense(JIRA_CORE.getKey());
        // Jira Software is set after the two removals, through the no-clean-up variant of the
        // setter, so it ends the reset holding its non-evaluation license.
        asSysadmin.ops.setApplicationLicenseNoCleanUp(JIRA_SOFTWARE.getKey(), JIRA_SOFTWARE.getNonEvalTimebombLicense());
    }
}
