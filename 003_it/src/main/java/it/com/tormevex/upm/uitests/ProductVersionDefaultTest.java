/*
 * UI checks of which links and banners the plugin manager shows a sysadmin when no build number
 * has been changed. One static page state is loaded and not reloaded between tests, so tests that
 * change a feature flag, or that may run after one, reload it themselves. For CareBear
 * server-specific plugins the marketplace link must be hidden, and for a regular admin the
 * CareBear banner must appear.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.TestUser;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class ProductVersionDefaultTest extends UpmUiTestBase {
    private static PageState<PluginManager> testPage = PageState.pageState(PluginManager.class);

    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage).reloadForEachTest(false);

    @Test
    public void marketplaceWebItemIsVisibleToSysadminByDefault() {
        // The expected link visibility flips on this check, so the test passes in either product
        // mode as long as the page matches it.
        if (UpmResourceTestBase.isCareBearServerSpecificPlugin()) {
            Assert.assertFalse(testPage.getPage().isMarketplaceLinkVisible());
        } else {
            Assert.assertTrue(testPage.getPage().isMarketplaceLinkVisible());
        }
    }

    @Test
    public void purchasedAddonsWebItemIsNotVisibleToSysadmin() throws Exception {
        // Reloads because the page is not reloaded per test and may still show state from before
        // another test set the purchased-addons flag.
        testPage.reload();
        Assert.assertFalse(testPage.getPage().isPurchasedAddonsLinkVisible());
    }

    @Test
    public void purchasedAddonsWebItemIsVisibleToSysadminWithFeatureFlag() throws Exception {
        asSysadmin.ops.setPurchasedAddonsFeature(true);
        testPage.reload();
        Assert.assertTrue(testPage.getPage().isPurchasedAddonsLinkVisible());
    }

    @Test
    public void updateCheckLinkIsVisibleToSysadminByDefault() {
        Assert.assertTrue(testPage.getPage().isUpdateCheckVisible());
    }

    @Test
    public void unknownVersionBannerIsHiddenByDefault() {
        Assert.assertFalse(testPage.getPage().isUnknownVersionBannerVisible());
    }

    @Test
    public void developmentVersionBannerIsHiddenByDefault() {
        Assert.assertFalse(testPage.getPage().isDevelopmentVersionBannerVisible());
    }
    
    @Test
    @TestGroups(excludes = {"fecru*","refapp*"}, reason="CareBear server specific feature")
    public void findNewAppsCareBearWarningMessageShownByDefault() throws Exception {
        // For other plugins the test makes no assertion and always passes; it also skips the fecru
        // and refapp groups.
        if(UpmResourceTestBase.isCareBearServerSpecificPlugin())  {
        	testPage.changeUser(TestUser.REGULAR_ADMIN);
        	Assert.assertTrue(testPage.getPage().isCareBearBannerMessageVisible());
        }
    }
}
