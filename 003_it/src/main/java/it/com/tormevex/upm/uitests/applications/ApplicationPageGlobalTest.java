/*
 * UI tests for the applications management page, checking who may open it, which top-level
 * messages it shows when the Mpac server is unreachable or the build number is unknown, and that
 * loading it logs an analytics event. Every test reaches the page through the shared PageState,
 * which the JUnit rule is built from. Tests that need a different environment change it through
 * asSysadmin.ops before calling getPage, so the page is rendered against the altered state.
 */
package it.com.tormevex.upm.uitests.applications;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.pageobjects.applications.ManageApplicationsPage;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.test.TestUser.REGULAR_ADMIN;
import static com.atlassian.upm.test.analytics.AnalyticsEventInfo.analyticsEventName;
import static com.atlassian.upm.test.analytics.AnalyticsEventInfo.analyticsEventRemoved;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@TestGroups(value = "jira*", reason = "Only exists for JIRA")
public class ApplicationPageGlobalTest extends UpmUiTestBase
{
    private static final String MPAC_UNREACHABLE_MESSAGE = "server is not reachable";
    private static final String UNRECOGNIZED_VERSION_MESSAGE = "This version of JIRA is unrecognized";
    private static final String DEV_VERSION_MESSAGE = "Latest known application data displayed below";

    /**
     * Static, so one PageState object serves every test in the class; pageRule wraps this same
     * instance.
     */
    private static PageState<ManageApplicationsPage> testPage = PageState.pageState(ManageApplicationsPage.class);

    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage);

    @Test
    public void regularAdminCannotAccessPage()
    {
        // The user is switched before getPage so that the permission check runs as the regular
        // admin rather than the default user.
        testPage.changeUser(REGULAR_ADMIN);
        assertFalse(testPage.getPage().isUserPermittedToViewPage());
    }

    @Test
    public void sysAdminCanAccessPage()
    {
        // No changeUser call here, so the test relies on the PageState's default user being one
        // who may view the page.
        assertTrue(testPage.getPage().isUserPermittedToViewPage());
    }

    @Test
    public void messageAppearsIfMpacIsUnreachable() throws Exception
    {
        // An unresolvable base URL makes the Mpac lookup fail, which should surface the "server is
        // not reachable" message.
        asSysadmin.ops.setMpacBaseUrl("http://mpac-doesnt-live-here");
        assertThat(testPage.getPage().getTopLevelMessages(), hasItem(containsString(MPAC_UNREACHABLE_MESSAGE)));
    }

    @Test
    public void messageAppearsForPlatformVersionUnknownToMarketplace() throws Exception
    {
        // Build number "1" with false must yield the unrecognized-version message without the
        // developer text; the sibling test passes true and expects both texts together.
        asSysadmin.ops.setBuildNumber("1", false);
        assertThat(testPage.getPage().getTopLevelMessages(),
            hasItem(allOf(containsString(UNRECOGNIZED_VERSION_MESSAGE), not(containsString(DEV_VERSION_MESSAGE)))));
    }

    @Test
    public void messageAppearsForDeveloperPlatformVersionUnknownToMarketplace() throws Exception
    {
        asSysadmin.ops.setBuildNumber("1", true);
        assertThat(testPage.getPage().getTopLevelMessages(),
            hasItem(allOf(containsString(UNRECOGNIZED_VERSION_MESSAGE), containsString(DEV_VERSION_MESSAGE))));
    }

    @Test
    public void pageLoadEventIsLogged() throws Exception
    {
        // Collection starts before getPage so the page-load event falls inside the captured
        // window; it must be present with removed set to false.
        asSysadmin.ops.startCollectingAnalyticsEvents();
        testPage.getPage();
        assertThat(asSysadmin.tester.getAnalyticsEvents(),
            hasItem(allOf(analyticsEventName.is("manageapps-page"), analyticsEventRemoved.is(false))));
    }
}
