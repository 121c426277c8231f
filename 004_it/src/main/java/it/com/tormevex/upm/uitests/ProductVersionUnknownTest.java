/*
 * Checks how the plugin manager UI behaves when the host product reports a build number that
 * marketplace data does not recognise. A class rule sets the host build number to "1" once, as
 * sysadmin, before any test runs. One static PluginManager page state is shared by every test and
 * is not reloaded between them. Most tests only read link and banner visibility from that page.
 * The marketplace test navigates away, so it must restore the page afterwards.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.pageobjects.PluginMarketplace;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.RestTester.StateChangingOperations;
import com.atlassian.upm.test.UpmUiTestBase;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static com.atlassian.upm.test.rule.TestRules.setupRule;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@TestGroups(excludes = {"bamboo*", "fecru*"}, reason = "UPM-1183 ui tests are disabled for bamboo and fecru")
public class ProductVersionUnknownTest extends UpmUiTestBase
{
    // These constants are fragments matched with containsString, so a banner may hold other text
    // around them. The own-risk sentence is split in two parts, and each part is checked on its
    // own.
    private static final String UNKNOWN_TO_MARKETPLACE_TEXT =
        "is unrecognized by the Atlassian Marketplace. It might be a non-standard build or be too new to appear.";
    private static final String DATA_DISPLAYED_BELOW_TEXT =
        "All add-on data displayed below is for the latest known product version.";
    private static final String INSTALL_AT_YOUR_OWN_RISK_PART1_TEXT =
        "Add-on compatibility with this";
    private static final String INSTALL_AT_YOUR_OWN_RISK_PART2_TEXT =
        "version is unverified; install add-ons at your own risk.";
    private static final String CONTINUE_YOUR_SEARCH_TEXT =
        "Visit the Atlassian Marketplace website to continue your search.";
    
    // A class rule runs once for the whole class, so every test sees the changed build number. The
    // second argument to setBuildNumber is passed exactly as shown.
    @ClassRule
    public static TestRule setUnknownBuildNumber = setupRule(asSysadmin, new RestTester.UnsafeTestTask()
    {
        @Override
        public void run(StateChangingOperations ops) throws Exception
        {
            ops.setBuildNumber("1", false);
        }
    });
    
    // The field is static and tests do not reload the page, so each test reads the same loaded
    // page and must leave it showing the plugin manager.
    private static PageState<PluginManager> testPage = pageState(PluginManager.class);
    
    @Rule
    public TestRule pageRule = pageStateRule(testPage).reloadForEachTest(false);

    @Test
    public void marketplaceWebItemIsHiddenToSysadmin() throws Exception
    {
        assertFalse(testPage.getPage().isMarketplaceLinkVisible());
    }

    @Test
    public void purchasedAddonsWebItemIsVisible() throws Exception
    {
        assertTrue(testPage.getPage().isPurchasedAddonsLinkVisible());
    }

    @Test
    public void updateCheckLinkIsHiddenToSysadmin() throws Exception
    {
        assertFalse(testPage.getPage().isUpdateCheckVisible());
    }
    
    @Test
    public void unknownVersionBannerIsVisible() throws Exception
    {
        assertTrue(testPage.getPage().isUnknownVersionBannerVisible());
    }
    
    @Test
    public void developmentVersionBannerIsHidden() throws Exception
    {
        assertFalse(testPage.getPage().isDevelopmentVersionBannerVisible());
    }
    
    @Test
    public void bannerTextIsAppropriateOnManagePage() throws Exception
    {
        // On the manage page the banner must give the unrecognised-version sentence and none of
        // the latest-version or own-risk sentences.
        assertThat(testPage.getPage().getUnknownVersionBannerText(), allOf(
            containsString(UNKNOWN_TO_MARKETPLACE_TEXT),
            not(containsString(DATA_DISPLAYED_BELOW_TEXT)),
            not(containsString(INSTALL_AT_YOUR_OWN_RISK_PART1_TEXT)),
            not(containsString(INSTALL_AT_YOUR_OWN_RISK_PART2_TEXT))
        ));
    }

    @Test
    public void bannerTextIsAppropriateOnMarketplacePage() throws Exception
    {
        try
        {
            // Opening the marketplace changes the view held by the shared page state. The reload
            // in the finally block runs even when the assertion fails.
            PluginMarketplace marketplace = testPage.getPage().openMarketplacePage();
            // Compared with the manage page, the marketplace banner must also carry the
            // continue-your-search sentence.
            assertThat(marketplace.getUnknownVersionBannerText(), allOf(
                containsString(UNKNOWN_TO_MARKETPLACE_TEXT),
                containsString(CONTINUE_YOUR_SEARCH_TEXT),
                not(containsString(DATA_DISPLAYED_BELOW_TEXT)),
                not(containsString(INSTALL_AT_YOUR_OWN_RISK_PART1_TEXT)),
                not(containsString(INSTALL_AT_YOUR_OWN_RISK_PART2_TEXT))
            ));
        }
        finally
        {
            // reset page state to avoid confusing subsequent tests
            testPage.reload();
        }
    }
}
