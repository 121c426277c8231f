/*
 * UI checks of the plugin manager and marketplace pages after the product build number is set to
 * "1", which the tests expect to produce the development-version banner. Before each test, a
 * basic-authenticated PUT to the refresh-cache populate endpoint fills the marketplace cache. One
 * test also calls the reset endpoint before opening the marketplace page. Both requests go through
 * send, which ignores the response. The page state is not reloaded per test, so tests that leave
 * the manage page reload it in a finally block.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.pageobjects.PluginMarketplace;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;
import com.thoughtworks.xstream.core.util.Base64Encoder;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class ProductVersionDevelopmentTest extends UpmUiTestBase {

    /**
     * Each banner check requires all four fragments; the last two are split so that whatever text
     * lies between them is not matched.
     */
    private static final String UNKNOWN_TO_MARKETPLACE_TEXT = "is unrecognized to the Atlassian Marketplace. It might be a non-standard build or be too new to appear.";
    private static final String DATA_DISPLAYED_BELOW_TEXT = "All app data below is for the latest known product version.";
    private static final String INSTALL_AT_YOUR_OWN_RISK_PART1_TEXT = "App compatibility with this";
    private static final String INSTALL_AT_YOUR_OWN_RISK_PART2_TEXT = "version is unverified; install apps at your own risk.";

    /**
     * Runs once before any test, setting the build number to "1" with the flag true through the
     * sysadmin's state-changing operations.
     */
    @ClassRule
    public static TestRule setDevelopmentBuildNumber = TestRules.setupRule(
            asSysadmin,
            (RestTester.UnsafeTestTask) ops -> ops.setBuildNumber("1", true)
    );

    private static PageState<PluginManager> testPage = PageState.pageState(PluginManager.class);

    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage).reloadForEachTest(false);

    /**
     * Runs before each test, so every page check reads a freshly populated cache; only a malformed
     * URI fails here, wrapped unchecked.
     */
    @Before
    public void setUp() {
        try {
            URI uri = new URI(getBaseUri().toString() + "/rest/plugins/1.0/refresh-cache/populate");
            HttpPut httpPut = new HttpPut(uri);
            
            // Set basic authentication header for admin:admin
            String auth = new Base64Encoder().encode("admin:admin".getBytes());
            httpPut.setHeader("Authorization", "Basic " + auth);
            
            send(httpPut);
        } catch (URISyntaxException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    @Test
    public void marketplaceWebItemIsVisibleToSysadmin() {
        // CareBear server-specific plugins hide the marketplace link, so the expectation is
        // inverted for them.
        if (UpmResourceTestBase.isCareBearServerSpecificPlugin()) {
            Assert.assertFalse(testPage.getPage().isMarketplaceLinkVisible());
        } else {
            Assert.assertTrue(testPage.getPage().isMarketplaceLinkVisible());
        }
    }

    @Test
    public void purchasedAddonsWebItemIsNotVisibleToSysadmin() {
        // Reloads because another test may already have enabled the purchased-addons flag on the
        // page that is kept between tests.
        testPage.reload();
        Assert.assertFalse(testPage.getPage().isPurchasedAddonsLinkVisible());
    }

    @Test
    public void purchasedAddonsWebItemIsVisibleToSysadminWithFeatureFlag() {
        asSysadmin.ops.setPurchasedAddonsFeature(true);
        testPage.reload();
        Assert.assertTrue(testPage.getPage().isPurchasedAddonsLinkVisible());
    }

    @Test
    public void updateCheckLinkIsVisibleToSysadmin() {
        Assert.assertTrue(testPage.getPage().isUpdateCheckVisible());
    }

    @Test
    public void unknownVersionBannerIsHidden() {
        Assert.assertFalse(testPage.getPage().isUnknownVersionBannerVisible());
    }

    @Test
    public void developmentVersionBannerIsVisible() {
        // The development banner is expected only for non-CareBear plugins; for CareBear ones it
        // must be hidden.
        if (UpmResourceTestBase.isCareBearServerSpecificPlugin()) {
            Assert.assertFalse(testPage.getPage().isDevelopmentVersionBannerVisible());
        } else {
            Assert.assertTrue(testPage.getPage().isDevelopmentVersionBannerVisible());
        }
    }

    @Test
    public void bannerTextIsAppropriateOnManagePage() {
        // For CareBear plugins this test and the two marketplace-page tests assert nothing and
        // pass.
        if (!UpmResourceTestBase.isCareBearServerSpecificPlugin()) {
            MatcherAssert.assertThat(testPage.getPage().getDevelopmentVersionBannerText(), Matchers.allOf(
                    Matchers.containsString(UNKNOWN_TO_MARKETPLACE_TEXT),
                    Matchers.containsString(DATA_DISPLAYED_BELOW_TEXT),
                    Matchers.containsString(INSTALL_AT_YOUR_OWN_RISK_PART1_TEXT),
                    Matchers.containsString(INSTALL_AT_YOUR_OWN_RISK_PART2_TEXT)
            ));
        }
    }

    @Test
    public void bannerTextIsAppropriateOnMarketplacePage() {
        if (!UpmResourceTestBase.isCareBearServerSpecificPlugin()) {
            try {
                PluginMarketplace marketplacePage = testPage.getPage().openMarketplacePage();
                MatcherAssert.assertThat(marketplacePage.getDevelopmentVersionBannerText(), Matchers.allOf(
                        Matchers.containsString(UNKNOWN_TO_MARKETPLACE_TEXT),
                        Matchers.containsString(DATA_DISPLAYED_BELOW_TEXT),
                        Matchers.containsString(INSTALL_AT_YOUR_OWN_RISK_PART1_TEXT),
                        Matchers.containsString(INSTALL_AT_YOUR_OWN_RISK_PART2_TEXT)
                ));
            } finally {
                // Navigation left the manage page, and the page state is not reloaded per test, so
                // it is reloaded here even when the assertion fails.
                testPage.reload();
            }
        }
    }

    @Test
    public void bannerTextIsAppropriateOnMarketplacePageAfterCacheReset() {
        if (!UpmResourceTestBase.isCareBearServerSpecificPlugin()) {
            try {
                // Clears the cache that setUp populated, so the banner must still appear when the
                // marketplace page loads after a reset.
                resetMpacApplicationCache();
                PluginMarketplace marketplacePage = testPage.getPage().openMarketplacePage();
                MatcherAssert.assertThat(marketplacePage.getDevelopmentVersionBannerText(), Matchers.allOf(
                        Matchers.containsString(UNKNOWN_TO_MARKETPLACE_TEXT),
                        Matchers.containsString(DATA_DISPLAYED_BELOW_TEXT),
                        Matchers.containsString(INSTALL_AT_YOUR_OWN_RISK_PART1_TEXT),
                        Matchers.containsString(INSTALL_AT_YOUR_OWN_RISK_PART2_TEXT)
                ));
            } catch (URISyntaxException e) {
                // Only building the reset URI throws this exception, and it is reported as a plain
                // failure instead of an error.
                Assert.fail("Unable to reset cache.");
            } finally {
                testPage.reload();
            }
        }
    }
    
    /**
     * Builds the reset URI from the base URI, then sends an authenticated PUT exactly as setUp
     * does against the populate path.
     */
    private void resetMpacApplicationCache() throws URISyntaxException {
        URI uri = new URI(getBaseUri().toString() + "/rest/plugins/1.0/refresh-cache/reset");
        HttpPut httpPut = new HttpPut(uri);
        
        // Set basic authentication header for admin:admin
        String auth = new Base64Encoder().encode("admin:admin".getBytes());
        httpPut.setHeader("Authorization", "Basic " + auth);
    
        send(httpPut);
    }
    
    /**
     * Builds a new client for each request and closes it through try-with-resources. The status
     * code is never read, so a rejected request does not fail the test. An IOException is rethrown
     * unchecked so callers need no throws clause.
     */
    private void send(HttpUriRequest httpRequest) {
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            client.execute(httpRequest);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
