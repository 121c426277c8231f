/*
 * UI tests for the recommendations section in the details pane of a plugin listed on the
 * marketplace page. A class rule runs once as sysadmin and installs fake marketplace data: a
 * featured view holding four test plugins, with recommendation lists of three, two, one and zero
 * entries. Each test opens one plugin's details through the shared page state. It then checks
 * whether the recommendations container exists, how many entries it holds, which plugins it lists,
 * and where selecting one leads. The last test sets licenses and checks the purchased add-ons page
 * instead.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.upm.pageobjects.AvailablePluginDetails;
import com.atlassian.upm.pageobjects.PluginMarketplace;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.marketplace.client.api.AddonQuery.View.FEATURED;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.upm.pageobjects.PluginMarketplace.CostFilter.PAID;
import static com.atlassian.upm.pageobjects.PluginMarketplace.Filter.RECENT;
import static com.atlassian.upm.test.TestPlugins.INSTALLABLE;
import static com.atlassian.upm.test.TestPlugins.JIRA_CALENDAR;
import static com.atlassian.upm.test.TestPlugins.JIRA_CHART;
import static com.atlassian.upm.test.TestPlugins.MARKETPLACE;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

/**
 * Keeps the class out of any test group whose name matches these patterns.
 */
@TestGroups(
        excludes = {"bamboo*", "fecru*"},
        reason = "UPM-1183 ui tests are disabled for bamboo and fecru"
)
public class PluginRecommendationsTest extends UpmUiTestBase
{
    // Runs once before the first test of the class, so every test sees the same fake data and none
    // of them changes the recommendation lists.
    @ClassRule
    public static TestRule setupData = TestRules.setupRule(
        asSysadmin,
        new RestTester.UnsafeTestTask() {
            public void run(RestTester.StateChangingOperations ops) throws Exception
            {
                // The featured view holds all four plugins the tests look up. The recommendation
                // lists below fix the expected counts: INSTALLABLE 3, JIRA_CALENDAR 2, MARKETPLACE
                // 1, JIRA_CHART 0.
                ops.setFakeMpacOverrides(mpacOverrides().views(
                    MpacOverrides.fakeView(FEATURED,
                        INSTALLABLE.getKey(),
                        JIRA_CALENDAR.getKey(),
                        MARKETPLACE.getKey(),
                        JIRA_CHART.getKey())
                )
                .plugins(
                    fakePlugin(INSTALLABLE).recommendations(JIRA_CALENDAR, JIRA_CHART, MARKETPLACE),
                    fakePlugin(JIRA_CALENDAR).recommendations(INSTALLABLE, MARKETPLACE),
                    fakePlugin(MARKETPLACE).recommendations(INSTALLABLE),
                    fakePlugin(JIRA_CHART)
                ));
            }
        }
    );


    // Static page holder shared by all tests and handed to the per-test rule below.
    private static PageState<PluginMarketplace> testPage = PageState.pageState(PluginMarketplace.class);

    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage);

    @Test
    public void pluginsWithNoRecommendationsHasNoVisibleContainer() throws Exception
    {
        // JIRA_CHART has no recommendations in the setup, so the container itself must be absent,
        // not just present and empty.
        AvailablePluginDetails details = testPage.getPage().getPlugin(JIRA_CHART).openPluginDetails();
        assertFalse(details.hasRecommendationsContainer());
    }

    @Test
    public void pluginsWithOneRecommendationHasVisibleContainer() throws Exception
    {
        // MARKETPLACE recommends exactly one plugin (INSTALLABLE), the smallest list that should
        // still show the container.
        AvailablePluginDetails details = testPage.getPage().getPlugin(MARKETPLACE).openPluginDetails();
        assertTrue(details.hasRecommendationsContainer());
    }

    @Test
    public void pluginsWithMoreThanOneRecommendationHasVisibleContainer() throws Exception
    {
        AvailablePluginDetails details = testPage.getPage().getPlugin(INSTALLABLE).openPluginDetails();
        assertTrue(details.hasRecommendationsContainer());
    }

    @Test
    public void correctNumberOfRecommendationIsRendered() throws Exception
    {
        // Expected counts come straight from the setup lists. INSTALLABLE recommends
        // JIRA_CALENDAR, JIRA_CHART and MARKETPLACE, giving 3.
        AvailablePluginDetails details = testPage.getPage().getPlugin(INSTALLABLE).openPluginDetails();
        assertThat(details.getRecommendationsCount(), is(equalTo(3)));

        // The details are fetched again from the page for each plugin instead of reusing the
        // earlier pane.
        details = testPage.getPage().getPlugin(JIRA_CALENDAR).openPluginDetails();
        assertThat(details.getRecommendationsCount(), is(equalTo(2)));

        details = testPage.getPage().getPlugin(MARKETPLACE).openPluginDetails();
        assertThat(details.getRecommendationsCount(), is(equalTo(1)));

        details = testPage.getPage().getPlugin(JIRA_CHART).openPluginDetails();
        // JIRA_CHART has no container, so this checks that the count reads 0 rather than failing
        // when the section is missing.
        assertThat(details.getRecommendationsCount(), is(equalTo(0)));
    }

    @Test
    public void recommendedPluginsAreDisplayed() throws Exception
    {
        // JIRA_CALENDAR's setup list is exactly these two plugins.
        AvailablePluginDetails details = testPage.getPage().getPlugin(JIRA_CALENDAR).openPluginDetails();
        assertTrue(details.isRecommended(INSTALLABLE));
        assertTrue(details.isRecommended(MARKETPLACE));
    }

    @Test
    public void notRecommendedPluginsAreNotDisplayed() throws Exception
    {
        // Both plugins checked here are in the featured view but not in MARKETPLACE's list, which
        // holds only INSTALLABLE. This shows the displayed entries come from the plugin's own
        // list, not from the view.
        AvailablePluginDetails details = testPage.getPage().getPlugin(MARKETPLACE).openPluginDetails();
        assertFalse(details.isRecommended(JIRA_CHART));
        assertFalse(details.isRecommended(JIRA_CALENDAR));
    }

    @Test
    public void selectingARecommendedPluginOpensSinglePluginView() throws Exception
    {
        AvailablePluginDetails details = testPage.getPage().getPlugin(MARKETPLACE).openPluginDetails();
        // INSTALLABLE is the only entry MARKETPLACE recommends.
        details.selectRecommendedPlugin(INSTALLABLE);

        assertTrue(testPage.getPage().isShowingSinglePluginView());
    }

    @Test
    public void selectingARecommendedPluginOpensTheCorrectPluginInSinglePluginView() throws Exception
    {
        AvailablePluginDetails details = testPage.getPage().getPlugin(MARKETPLACE).openPluginDetails();
        details.selectRecommendedPlugin(INSTALLABLE);
        assertTrue(testPage.getPage().isPluginVisibleInSinglePluginView(INSTALLABLE));
    }

    @Test
    public void backLinkFromSinglePluginViewReturnsToSameFilter() throws Exception
    {
        // Choosing a non-default filter and cost before leaving the list gives the back link some
        // state to restore, which the last two assertions check.
        testPage.getPage().show(RECENT)
                          .selectCost(PAID);

        // Each call in the chain returns the next page object, so details open and the
        // recommendation is selected in one pass.
        testPage.getPage().getPlugin(MARKETPLACE)
                          .openPluginDetails()
                          .selectRecommendedPlugin(INSTALLABLE);

        testPage.getPage().clickSinglePluginBackLink();

        assertTrue(testPage.getPage().isFilterSelected(RECENT));
        assertTrue(testPage.getPage().costOptionIsSelected(PAID));
    }

    @Test
    public void recommendationsDoNotShowUpOnPurchasedAddonsPage() throws Exception
    {
        // The host license is set first and then a license for MARKETPLACE is forced, so
        // MARKETPLACE can be found on the purchased add-ons page below.
        asSysadmin.ops.setHostLicense("AAABrg0ODAoPeNp1UtFumzAUfecrLO2tElGASl0j+SEB2mZrCErJ1lV7ccgl8ebY6F6TNn8/BEGDK\n" +
                "H308fE5557rLw8o2UIg833mBZPgfnL7laVRxvyxFzgbcdgYM3qWOWiCeCutNJrHSRav0tX8JXYKS\n" +
                "Xs4QcfITiXwhxqLT/B7wiI4gjIloJNUhw3gslgTIHFv3Cl3+Kw5PptcqOkOtCXuek6pqp3UNLoZi\n" +
                "dzKI3CLFTi50cUASCvM94IgEha473mBO/Zd/87pZUrEAXi4XCzWyTz71d3EH6XEU/MsDZ66SH3pF\n" +
                "8Aj4Dzis8f7zH1d/7h1v7+9Pbmzsffz+ggrOBgL5xk8549EMSjn23w1ZbG2gCVKGpbUTNYnhzWgK\n" +
                "tD5FV5nG6qKarXEbIH4J72mSuim0eE+G4+W8Vmkfv4r68+xyuVGDfcfnsGB0ELI2kGLepaL2skK2\n" +
                "g83jOZ9eyFZIwO98229mrX+q827dpa4E1qSaDJOrRJEUuj/EfsOIULDu/wyrXOf2X3wPhYB5SjLx\n" +
                "igDsky1YVhhkLWflm27pNR22H8fH4Wq2pyFUATOP4D5QGQwLAIUN4rtnzqNEPwSEysWvai08PEAZ\n" +
                "tgCFCKHJPRpp8a7jDddg4Fo2H2LG4jNX02kk");
        asSysadmin.ops.forceSetLicense(MARKETPLACE.getKey(),
                "AAABCA0ODAoPeNqVkctqwzAQRff5CkPXCpbjPggI2sSitLixnbihdDcVk0RUlo0exvn7us5eJPt7m\n" +
                "MOZu/rko0K4KE4j+rCM02X6GJVZHSUxTWYOrSOd8kepSZ+QBswvuk6BwPkHSO1QgxbIh06acwYOW\n" +
                "UIpJTQhCxpicylQW6zPHW6gQZbxPc+Lkm9D0NogONnqy53RjtCYxPchhPeg/ASxAyiLoe3GNz9oi\n" +
                "sOnRWMZCfqvW+1AuMl9uGLIx1iKDc//y7lomyva3Ny0BOM0mslptkPTo3nL2Oq9qsh3/lWRXfm6I\n" +
                "ov9UzBYYY6gpb0ke3EKrJWgg2e9ESeweMNXxiCyR+aMx9kfOQjf6TAtAhQILyvO1Gdy73gGRQeit\n" +
                "y/B7byLigIVAItBJj7E+g1RpL/nD2T/XrEcKOoHX02dh");

        // MARKETPLACE does have one recommendation in the fake data. A count of 0 here therefore
        // shows the purchased page leaves recommendations out, rather than the plugin lacking any.
        AvailablePluginDetails details = testPage.getPage().openPurchasedAddonsPage().getPlugin(MARKETPLACE).openPluginDetails();
        assertThat(details.getRecommendationsCount(), is(equalTo(0)));
    }
}
