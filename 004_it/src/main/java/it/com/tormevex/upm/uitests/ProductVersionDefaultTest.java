/*
 * Checks the add-on manager page with no class setup: the marketplace, purchased add-ons and
 * update-check links must be visible, and both version banners hidden. Because
 * reloadForEachTest(false) is set, one loaded page is shared by all tests, which works because
 * every test here only reads it.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * Excludes this class from the test groups matched by the two name patterns.
 */
@TestGroups(excludes={"bamboo*", "fecru*"}, reason="UPM-1183 ui tests are disabled for bamboo and fecru")
public class ProductVersionDefaultTest extends UpmUiTestBase
{
    private static PageState<PluginManager> testPage = PageState.pageState(PluginManager.class);

    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage).reloadForEachTest(false);

    @Test
    public void marketplaceWebItemIsVisibleToSysadminByDefault()
    {
        Assert.assertTrue(testPage.getPage().isMarketplaceLinkVisible());
    }

    @Test
    public void purchasedAddonsWebItemIsVisibleToSysadminByDefault()
    {
        Assert.assertTrue(testPage.getPage().isPurchasedAddonsLinkVisible());
    }

    @Test
    public void updateCheckLinkIsVisibleToSysadminByDefault()
    {
        Assert.assertTrue(testPage.getPage().isUpdateCheckVisible());
    }

    @Test
    public void unknownVersionBannerIsHiddenByDefault()
    {
        Assert.assertFalse(testPage.getPage().isUnknownVersionBannerVisible());
    }

    @Test
    public void developmentVersionBannerIsHiddenByDefault()
    {
        Assert.assertFalse(testPage.getPage().isDevelopmentVersionBannerVisible());
    }
}
