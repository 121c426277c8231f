/*
 * UI tests that check who sees the banner saying plugin requests are disabled on the marketplace
 * page. Each test may first, as sysadmin, turn requests off, and in one case also turn on-demand
 * mode on. It may then switch the page to another user before checking whether the banner shows.
 * Regular admins and non-admins expect it only when requests are disabled. The tests never change
 * the page user when they expect the sysadmin view.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.pageobjects.PluginMarketplace;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.TestUser;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@TestGroups(
        excludes = {"bamboo*", "fecru*"},
        reason = "UPM-1183 ui tests are disabled for bamboo and fecru"
)
public class PluginRequestsDisabledTest extends UpmUiTestBase
{
    // Static page holder handed to the per-test rule below, and switched between users by some
    // tests.
    private static PageState<PluginMarketplace> testPage = PageState.pageState(PluginMarketplace.class);

    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage);

    @Test
    public void sysadminDoesNotSeeBannerWhenRequestsAreDisabled() throws Exception
    {
        // With no changeUser call the page keeps the user it starts with, which the test name
        // takes to be the sysadmin.
        asSysadmin.ops.setPluginRequestsDisablement(true);
        assertFalse(testPage.getPage().isPluginRequestsDisabledMessageShowing());
    }

    @Test
    public void adminSeesBannerWhenRequestsAreDisabled() throws Exception
    {
        asSysadmin.ops.setPluginRequestsDisablement(true);
        // The setting is changed through the sysadmin REST ops before the page switches to the
        // regular admin.
        testPage.changeUser(TestUser.REGULAR_ADMIN);
        assertTrue(testPage.getPage().isPluginRequestsDisabledMessageShowing());
    }

    @Test
    public void userSeesBannerWhenRequestsAreDisabled() throws Exception
    {
        asSysadmin.ops.setPluginRequestsDisablement(true);
        testPage.changeUser(TestUser.NON_ADMIN);
        assertTrue(testPage.getPage().isPluginRequestsDisabledMessageShowing());
    }

    @Test
    public void adminDoesNotSeeBannerWhenRequestsAreEnabled() throws Exception
    {
        // No disablement call, so this relies on requests being enabled when the test starts.
        testPage.changeUser(TestUser.REGULAR_ADMIN);
        assertFalse(testPage.getPage().isPluginRequestsDisabledMessageShowing());
    }

    @Test
    public void userDoesNotSeeBannerWhenRequestsAreEnabled() throws Exception
    {
        testPage.changeUser(TestUser.NON_ADMIN);
        assertFalse(testPage.getPage().isPluginRequestsDisabledMessageShowing());
    }

    // Adds one more excluded group pattern to those set on the class.
    @Test
    @TestGroups(
            excludes = {"stash*"},
            reason = "Stash is not offered OD"
    )
    public void adminDoesNotSeeBannerWhenRequestsAreDisabledOnDemandBecauseRequestsAreAlwaysDisabledOnDemand() throws Exception
    {
        asSysadmin.ops.setPluginRequestsDisablement(true);
        // Requests are disabled here as in the banner-showing tests, but with on-demand mode also
        // on, the regular admin is expected not to see the banner.
        asSysadmin.ops.setIsOnDemand(true);
        testPage.changeUser(TestUser.REGULAR_ADMIN);
        assertFalse(testPage.getPage().isPluginRequestsDisabledMessageShowing());
    }
}
