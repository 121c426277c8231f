/*
 * Sets the product's build number once for the class, then checks that the add-on manager shows
 * the development-version banner rather than the unknown-version one, with the same three links
 * visible as in the default case. The banner text is checked on both the manage page and the
 * marketplace page against four fragments. The page is loaded once and is not reloaded per test,
 * so the one test that navigates away reloads it in finally.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.pageobjects.PluginMarketplace;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

@TestGroups(excludes={"bamboo*", "fecru*"}, reason="UPM-1183 ui tests are disabled for bamboo and fecru")
public class ProductVersionDevelopmentTest extends UpmUiTestBase
{
    // The banner fragments are matched separately with containsString, so each must appear
    // somewhere in the text, but their order and any text between them are not checked.
    private static final String UNKNOWN_TO_MARKETPLACE_TEXT = "is unrecognized to the Atlassian Marketplace. It might be a non-standard build or be too new to appear.";
    private static final String DATA_DISPLAYED_BELOW_TEXT = "All add-on data below is for the latest known product version.";
    private static final String INSTALL_AT_YOUR_OWN_RISK_PART1_TEXT = "Add-on compatibility with this";
    private static final String INSTALL_AT_YOUR_OWN_RISK_PART2_TEXT = "version is unverified; install add-ons at your own risk.";

    // Runs before any test in the class, so every test sees the changed build number.
    @ClassRule
    public static TestRule setDevelopmentBuildNumber = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask()
    {
        @Override
        public void run(RestTester.StateChangingOperations ops) throws Exception
        {
            // a build number of 1 puts the product into a development version
            ops.setBuildNumber("1", true);
        }
    });

    private static PageState<PluginManager> testPage = PageState.pageState(PluginManager.class);

    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage).reloadForEachTest(false);

    @Test
    public void marketplaceWebItemIsVisibleToSysadmin() throws Exception
    {
        Assert.assertTrue(testPage.getPage().isMarketplaceLinkVisible());
    }

    @Test
    public void purchasedAddonsWebItemIsVisibleToSysadmin() throws Exception
    {
        Assert.assertTrue(testPage.getPage().isPurchasedAddonsLinkVisible());
    }

    @Test
    public void updateCheckLinkIsVisibleToSysadmin() throws Exception
    {
        Assert.assertTrue(testPage.getPage().isUpdateCheckVisible());
    }

    @Test
    public void unknownVersionBannerIsHidden() throws Exception
    {
        // The unknown-version banner stays hidden here just as in the default case; only the
        // development banner below differs.
        Assert.assertFalse(testPage.getPage().isUnknownVersionBannerVisible());
    }

    @Test
    public void developmentVersionBannerIsVisible() throws Exception
    {
        Assert.assertTrue(testPage.getPage().isDevelopmentVersionBannerVisible());
    }

    @Test
    public void bannerTextIsAppropriateOnManagePage() throws Exception
    {
        MatcherAssert.assertThat(testPage.getPage().getDevelopmentVersionBannerText(),
                Matchers.allOf(
                        Matchers.containsString(UNKNOWN_TO_MARKETPLACE_TEXT),
                        Matchers.containsString(DATA_DISPLAYED_BELOW_TEXT),
                        Matchers.containsString(INSTALL_AT_YOUR_OWN_RISK_PART1_TEXT),
                        Matchers.containsString(INSTALL_AT_YOUR_OWN_RISK_PART2_TEXT)
                )
        );
    }

    @Test
    public void bannerTextIsAppropriateOnMarketplacePage() throws Exception
    {
        try
        {
            // Moves the shared page to the marketplace view, which is why the finally block
            // reloads it.
            PluginMarketplace marketplace = testPage.getPage().openMarketplacePage();
            MatcherAssert.assertThat(marketplace.getDevelopmentVersionBannerText(),
                    Matchers.allOf(
                            Matchers.containsString(UNKNOWN_TO_MARKETPLACE_TEXT),
                            Matchers.containsString(DATA_DISPLAYED_BELOW_TEXT),
                            Matchers.containsString(INSTALL_AT_YOUR_OWN_RISK_PART1_TEXT),
                            Matchers.containsString(INSTALL_AT_YOUR_OWN_RISK_PART2_TEXT)
                    )
            );
        }
        finally
        {
            // refresh the page so we can go back to the manage add-ons page
            testPage.reload();
        }
    }
}
