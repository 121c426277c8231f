/*
 * UI tests for the license section of each application on the manage-applications page. They cover
 * the user-count text for no license, an evaluation license and a non-evaluation license, and the
 * submitting and deleting of license keys through the page, each confirmed by a success flag
 * notification. Setup goes through the sysadmin ops client, then the test reads or drives the page
 * through the shared static testPage. Tests that add a license to the fake application or Jira
 * Core remove it in a finally block, and an after-test check fails if Jira Software is left
 * unlicensed.
 */
package it.com.tormevex.upm.uitests.applications;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.application.rest.representations.ApplicationLicenseRepresentation;
import com.atlassian.upm.pageobjects.AuiFlagNotifications.FlagType;
import com.atlassian.upm.pageobjects.applications.InstalledApplication;
import com.atlassian.upm.pageobjects.applications.ManageApplicationsPage;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.pageobjects.AuiFlagNotifications.flagNotificationText;
import static com.atlassian.upm.pageobjects.AuiFlagNotifications.flagNotificationType;
import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.TestApplication.FAKE_APPLICATION;
import static com.atlassian.upm.test.TestApplication.JIRA_CORE;
import static com.atlassian.upm.test.TestApplication.JIRA_SOFTWARE;
import static com.atlassian.upm.test.application.ApplicationMatchers.unlicensedApplication;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertTrue;

@TestGroups(value = "jira*", reason = "Only exists for JIRA")
public class InstalledAppLicenseFieldsTest extends UpmUiTestBase
{

    private static PageState<ManageApplicationsPage> testPage = pageState(ManageApplicationsPage.class);

    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage);

    @After
    public void ensureLicenseIsCleanedUp()
    {
        ApplicationLicenseRepresentation license = asSysadmin.tester.getApplicationLicense(JIRA_SOFTWARE.getKey());

        // The two user-count tests replace the Jira Software license without restoring it, and
        // this check only requires that some license remains.
        assertThat("Jira Software license was not present after test!", license, not(unlicensedApplication()));
    }

    @Test
    public void unlicensedSaysUnlicensed()
    {
        // Installed but given no license, so the user-count field is expected to show exactly
        // "Unlicensed".
        asSysadmin.ops.installApplication(FAKE_APPLICATION);

        assertThat(testPage.getPage().getApplication(FAKE_APPLICATION).getUserCountDetailsText(), is(equalTo("Unlicensed")));
    }

    @Test
    public void evaluationLicenseSaysUnlimitedUsers()
    {
        asSysadmin.ops.setApplicationLicenseAndVerify(JIRA_SOFTWARE.getKey(), JIRA_SOFTWARE.getEvalTimebombLicense());
        // The evaluation license is expected to show unlimited users next to the current count,
        // giving the exact text "Unlimited users (4 used)".
        assertThat(testPage.getPage().getApplication(JIRA_SOFTWARE).getUserCountDetailsText(), is(equalTo("Unlimited users (4 used)")));
    }

    @Test
    public void nonEvaluationLicenseSaysRemainingUsers()
    {
        asSysadmin.ops.setApplicationLicenseAndVerify(JIRA_SOFTWARE.getKey(), JIRA_SOFTWARE.getNonEvalTimebombLicense());
        // With the non-evaluation license the same field shows a fixed total instead, "10 users",
        // with the same 4 used.
        assertThat(testPage.getPage().getApplication(JIRA_SOFTWARE).getUserCountDetailsText(), is(equalTo("10 users (4 used)")));
    }

    @Test
    public void canSubmitLicenseKey()
    {
        try
        {
            asSysadmin.ops.installApplication(FAKE_APPLICATION);

            InstalledApplication fakeApp = testPage.getPage().getApplication(FAKE_APPLICATION);
            // The license key editor must be offered while the application has no license, before
            // a key is submitted.
            assertTrue(fakeApp.canEditLicenseKeyUnlicensed());

            // Submitted through the page rather than the ops client, so the license details and
            // flag checked below come from the UI path.
            fakeApp.submitInitialLicenseKey(FAKE_APPLICATION.getEvalTimebombLicense());
            assertTrue(fakeApp.getLicenseDetails().contains("License type"));
            assertTrue(fakeApp.getLicenseDetails().contains("Evaluation"));
            // Passes if any flag notification is a success flag whose text contains both the
            // application name and "license has been added"; other flags may also be present.
            assertThat(testPage.getPage().getFlagNotifications(), hasItem(allOf(
                    flagNotificationType().is(FlagType.SUCCESS),
                    flagNotificationText().is(allOf(containsString(FAKE_APPLICATION.getName()), containsString("license has been added")))
            )));
        }
        finally
        {
            // Removes only the license; the fake application installed above stays installed.
            asSysadmin.ops.removeApplicationLicense(FAKE_APPLICATION.getKey());
        }
    }

    @Test
    public void platformAppCanSubmitLicenseKey()
    {
        try
        {
            InstalledApplication jiraCore = testPage.getPage().getApplication(JIRA_CORE);
            // Jira Core goes through the platform submit path instead of submitInitialLicenseKey,
            // and there is no editability check beforehand.
            jiraCore.submitPlatformLicenseKey(JIRA_CORE.getEvalTimebombLicense());

            assertTrue(jiraCore.getLicenseDetails().contains("License type"));
            assertTrue(jiraCore.getLicenseDetails().contains("Evaluation"));

            assertThat(
                    testPage.getPage().getFlagNotifications(),
                    hasItem(allOf(
                            flagNotificationType().is(FlagType.SUCCESS),
                            flagNotificationText().is(allOf(containsString("Jira Core"), containsString("license has been added")))
                    ))
            );
        }
        finally
        {
            asSysadmin.ops.removeApplicationLicense(JIRA_CORE.getKey());
        }
    }

    @Test
    public void canDeleteLicenseKey()
    {
        try
        {
            // A license is set through the ops client first, so that the page has a key to offer
            // for deletion.
            asSysadmin.ops.setApplicationLicenseAndVerify(JIRA_CORE.getKey(), JIRA_CORE.getEvalTimebombLicense());

            InstalledApplication jiraCore = testPage.getPage().getApplication(JIRA_CORE);
            assertTrue(jiraCore.canDeleteLicenseKey());

            jiraCore.deleteLicenseKey();
            assertThat(
                    testPage.getPage().getFlagNotifications(),
                    hasItem(allOf(
                            flagNotificationType().is(FlagType.SUCCESS),
                            flagNotificationText().is(allOf(containsString("Jira Core"), containsString("license has been removed")))
                    ))
            );
        }
        finally
        {
            // Removes the license again in case the delete through the page did not go through, so
            // Jira Core's license does not carry over into other tests.
            asSysadmin.ops.removeApplicationLicense(JIRA_CORE.getKey());
        }
    }
}
