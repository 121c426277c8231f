/*
 * UI tests for the Jira manage-applications page. They check the displayed name of Jira Core and
 * the update notifications for Jira Software and Jira Core. They also check that an application
 * with a license but no installation still appears, marked with an uninstalled notification. Every
 * test reads the page through the static testPage state, which the per-test rule is also built
 * from. After each test, a check fails the run if Jira Software has been left unlicensed. The test
 * group limits the class to Jira.
 */
package it.com.tormevex.upm.uitests.applications;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.application.rest.representations.ApplicationLicenseRepresentation;
import com.atlassian.upm.pageobjects.applications.InlineApplicationNotification.Type;
import com.atlassian.upm.pageobjects.applications.ManageApplicationsPage;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.TestApplication.FAKE_APPLICATION;
import static com.atlassian.upm.test.TestApplication.JIRA_CORE;
import static com.atlassian.upm.test.TestApplication.JIRA_SOFTWARE;
import static com.atlassian.upm.test.application.ApplicationMatchers.unlicensedApplication;
import static com.atlassian.upm.test.matcher.StringContainsIgnoringCase.containsStringIgnoringCase;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalToIgnoringCase;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertTrue;

@TestGroups(value = "jira*", reason = "Only exists for JIRA")
public class InstalledAppBasicPropertiesTest extends UpmUiTestBase
{

    /**
     * Static, so the same PageState is shared by every test in the class and by the rule declared
     * below.
     */
    private static PageState<ManageApplicationsPage> testPage = pageState(ManageApplicationsPage.class);

    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage);

    @After
    public void ensureLicenseIsCleanedUp()
    {
        ApplicationLicenseRepresentation license = asSysadmin.tester.getApplicationLicense(JIRA_SOFTWARE.getKey());

        // None of the tests in this class changes the Jira Software license, so this only checks
        // that some license is still in place afterwards.
        assertThat("Jira Software license was not present after test!", license, not(unlicensedApplication()));
    }

    @Test
    public void jiraCoreHasCorrectName()
    {
        String applicationName = testPage.getPage().getApplication(JIRA_CORE).getApplicationName();
        // The name is compared ignoring case, so "Jira Core" passes as well as "JIRA Core".
        assertThat(applicationName, is(equalToIgnoringCase("JIRA Core")));
    }

    @Test
    public void updatableAppHasNotification()
    {
        assertTrue(testPage.getPage().getApplication(JIRA_SOFTWARE).hasNotificationOfType(Type.UPDATE));
    }

    @Test
    public void updateAppNotificationShowsVersion()
    {
        String updateMessage = testPage.getPage().getApplication(JIRA_SOFTWARE).getNotificationOfType(Type.UPDATE).getText();
        // Matched as a case-insensitive substring, so other text in the notification does not
        // affect the result.
        assertThat(updateMessage, containsStringIgnoringCase("Jira Software 99.0 is now available."));
    }

    @Test
    public void updatablePlatformHasNotification()
    {
        assertTrue(testPage.getPage().getApplication(JIRA_CORE).hasNotificationOfType(Type.UPDATE));
    }

    @Test
    public void updatePlatformNotificationShowsVersion()
    {
        String updateMessage = testPage.getPage().getApplication(JIRA_CORE).getNotificationOfType(Type.UPDATE).getText();
        assertThat(updateMessage, containsStringIgnoringCase("Jira Core 99.0.0.HighestVersion is now available."));
    }

    @Test
    public void licensedButNotInstalledAppsAppearInList()
    {
        try
        {
            // The fake application gets an evaluation license without being installed, which is
            // the case under test.
            asSysadmin.ops.setApplicationLicenseAndVerify(FAKE_APPLICATION.getKey(), FAKE_APPLICATION.getEvalTimebombLicense());
            testPage.getPage().hasApplication(FAKE_APPLICATION);
            assertTrue(testPage.getPage().getApplication(FAKE_APPLICATION).hasNotificationOfType(Type.UNINSTALLED));
        }
        finally
        {
            // Runs even when an assertion fails, so the fake application's license does not carry
            // over into later tests.
            asSysadmin.ops.removeApplicationLicense(FAKE_APPLICATION.getKey());
        }
    }
}
