/*
 * Checks how the manage-applications sidebar shows applications that are available but not
 * installed: presence, title logo or name text, description, Try button and learn-more link. Each
 * expected value comes from the TestApplication constant, so the page is compared against the
 * fixture's own data. Only installedAppDoesNotAppearInSidebar changes server state, by installing
 * FAKE_APPLICATION. The @After check confirms the JIRA_SOFTWARE license is still present.
 */
package it.com.tormevex.upm.uitests.applications;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.application.rest.representations.ApplicationLicenseRepresentation;
import com.atlassian.upm.pageobjects.applications.ManageApplicationsPage;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.TestApplication;
import com.atlassian.upm.test.UpmUiTestBase;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.TestApplication.FAKE_APPLICATION;
import static com.atlassian.upm.test.TestApplication.INVALID_APPLICATION;
import static com.atlassian.upm.test.application.ApplicationMatchers.unlicensedApplication;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertTrue;

@TestGroups(value = { "jira*" }, reason = "Only exists for JIRA")
public class AvailableAppPropertiesTest extends UpmUiTestBase
{
    private static PageState<ManageApplicationsPage> testPage = pageState(ManageApplicationsPage.class);

    @Rule
    public TestRule pageRule = pageStateRule(testPage);

    @After
    public void ensureLicenseIsCleanedUp() throws Exception
    {
        ApplicationLicenseRepresentation license = asSysadmin.tester.getApplicationLicense(TestApplication.JIRA_SOFTWARE.getKey());
        assertThat("JIRA Software license was not present after test!",
                license, not(unlicensedApplication()));
    }

    @Test
    public void availableAppAppearsInSidebar() throws Exception
    {
        // Relies on FAKE_APPLICATION not being installed when the test starts; otherwise it would
        // not be in the available list.
        assertTrue(testPage.getPage().hasAvailableApplication(FAKE_APPLICATION));
    }

    @Test
    public void availableAppHasTitleLogo() throws Exception
    {
        // Only the logo file name has to appear in the URL. The get() call requires the fixture to
        // define a title logo file name.
        assertThat(testPage.getPage().getAvailableApplication(FAKE_APPLICATION).getApplicationTitleLogoUrl(),
                containsString(FAKE_APPLICATION.getTitleLogoFileName().get()));
    }

    @Test
    public void availableAppWithNoTitleLogoHasNameAsText()
    {
        // INVALID_APPLICATION is the case with no title logo, so the sidebar is expected to show
        // its name as plain text instead.
        assertThat(testPage.getPage().getAvailableApplication(INVALID_APPLICATION).getApplicationName(),
                equalTo(INVALID_APPLICATION.getName()));
    }

    @Test
    public void availableAppHasDescription() throws Exception
    {
        assertThat(testPage.getPage().getAvailableApplication(FAKE_APPLICATION).getApplicationDescription(),
                equalTo(FAKE_APPLICATION.getDescription()));
    }

    @Test
    public void availableAppHasTryButton() throws Exception
    {
        assertTrue(testPage.getPage().getAvailableApplication(FAKE_APPLICATION).hasTryButton());
    }

    @Test
    public void availableAppHasLearnMoreLink() throws Exception
    {
        // The fixture's learn-more URI is converted to a string before being compared with the
        // link value read from the page.
        assertThat(testPage.getPage().getAvailableApplication(FAKE_APPLICATION).getLearnMoreUri(),
                equalTo(FAKE_APPLICATION.getLearnMoreUri().toString()));
    }

    @Test
    public void installedAppDoesNotAppearInSidebar() throws Exception
    {
        // Installing moves the application out of the available list; this test does not uninstall
        // it afterwards.
        asSysadmin.ops.installApplication(FAKE_APPLICATION);
        assertThat(testPage.getPage().hasAvailableApplication(FAKE_APPLICATION), equalTo(false));
    }
}
