/*
 * UI tests run against a server whose build number is set to "1" once for the whole class, then
 * check what the plugin manager page shows to a sysadmin. A class rule changes the build number
 * before any test runs. Before each test, setUp sends an authenticated PUT to the refresh-cache
 * REST path through send. All tests share one static page state that is not reloaded between
 * tests. Tests that change server state, or leave the page, reload it themselves.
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

public class ProductVersionUnknownTest extends UpmUiTestBase
{
    /**
     * Banner text is checked by substring, so each constant only has to appear somewhere in the
     * rendered banner. Tests also assert that some of them are absent.
     */
    private static final String UNKNOWN_TO_MARKETPLACE_TEXT =
        "is unrecognized by the Atlassian Marketplace. It might be a non-standard build or be too new to appear.";
    private static final String DATA_DISPLAYED_BELOW_TEXT =
        "All app data displayed below is for the latest known product version.";
    private static final String INSTALL_AT_YOUR_OWN_RISK_PART1_TEXT = "App compatibility with this";
    private static final String INSTALL_AT_YOUR_OWN_RISK_PART2_TEXT =
        "version is unverified; install apps at your own risk.";
    private static final String CONTINUE_YOUR_SEARCH_TEXT =
        "Visit the Atlassian Marketplace website to continue your search.";

    /**
     * Being a class rule, this state change runs once before all tests rather than before each
     * one, so every test sees the same build number.
     */
    @ClassRule
    public static TestRule setUnknownBuildNumber = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask()
    {
        @Override
        public void run(RestTester.StateChangingOperations ops) throws Exception
        {
            ops.setBuildNumber("1", false);
        }
    });

    /**
     * This is static and paired with reloadForEachTest(false), so each test finds the page in
     * whatever state the previous test left it.
     */
    private static PageState<PluginManager> testPage = PageState.pageState(PluginManager.class);

    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage).reloadForEachTest(false);

    @Before
    public void setUp()
    {
        try
        {
            // The refresh-cache path is appended to the base URI as a string. A Basic
            // Authorization header is built from the Base64 of the credential bytes and sent with
            // it.
            URI fullPath = new URI(getBaseUri().toString() + "/rest/plugins/1.0/refresh-cache");
            HttpPut httpPut = new HttpPut(fullPath);
            String encoding = new Base64Encoder().encode("admin:admin".getBytes());
            httpPut.setHeader("Authorization", "Basic " + encoding);
            send(httpPut);
        }
        catch (URISyntaxException e)
        {
            // A malformed URI is rethrown unchecked, so setUp fails and the test errors instead of
            // running.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void marketplaceWebItemIsHiddenToSysadmin() throws Exception
    {
        Assert.assertFalse(testPage.getPage().isMarketplaceLinkVisible());
    }

    @Test
    public void purchasedAddonsWebItemIsNotVisibleToSysadmin() throws Exception
    {
        // The shared page is not reloaded per test, so this reload makes the link reflect the
        // current feature flag rather than an earlier page load.
        testPage.reload();

        Assert.assertFalse(testPage.getPage().isPurchasedAddonsLinkVisible());
    }

    @Test
    public void purchasedAddonsWebItemIsVisibleToSysadminWithFeatureFlag() throws Exception
    {
        // The flag is turned on at the server and is not turned off in this class. Later tests can
        // therefore run with it enabled.
        asSysadmin.ops.setPurchasedAddonsFeature(true);

        testPage.reload();

        Assert.assertTrue(testPage.getPage().isPurchasedAddonsLinkVisible());
    }

    @Test
    public void updateCheckLinkIsHiddenToSysadmin() throws Exception
    {
        Assert.assertFalse(testPage.getPage().isUpdateCheckVisible());
    }

    @Test
    public void unknownVersionBannerIsVisible() throws Exception
    {
        // The expected result flips: when isCareBearServerSpecificPlugin returns true, the banner
        // must be absent.
        if(UpmResourceTestBase.isCareBearServerSpecificPlugin())
        {
            Assert.assertFalse(testPage.getPage().isUnknownVersionBannerVisible());
        }
        else
        {
            Assert.assertTrue(testPage.getPage().isUnknownVersionBannerVisible());
        }
    }

    @Test
    public void developmentVersionBannerIsHidden() throws Exception
    {
        Assert.assertFalse(testPage.getPage().isDevelopmentVersionBannerVisible());
    }

    @Test
    public void bannerTextIsAppropriateOnManagePage() throws Exception
    {
        // When isCareBearServerSpecificPlugin returns true, no assertion runs and the test passes.
        if(!UpmResourceTestBase.isCareBearServerSpecificPlugin())
        {
            MatcherAssert.assertThat(testPage.getPage().getUnknownVersionBannerText(),
                Matchers.allOf(
                    Matchers.containsString(UNKNOWN_TO_MARKETPLACE_TEXT),
                    Matchers.not(Matchers.containsString(DATA_DISPLAYED_BELOW_TEXT)),
                    Matchers.not(Matchers.containsString(INSTALL_AT_YOUR_OWN_RISK_PART1_TEXT)),
                    Matchers.not(Matchers.containsString(INSTALL_AT_YOUR_OWN_RISK_PART2_TEXT))
                )
            );
        }
    }

    @Test
    public void bannerTextIsAppropriateOnMarketplacePage() throws Exception
    {
        if(!UpmResourceTestBase.isCareBearServerSpecificPlugin())
        {
            try
            {
                // This navigates away from the manage page. The finally block reloads the shared
                // page, even if the assertion fails, so later tests that do not reload start from
                // the plugin manager again.
                PluginMarketplace marketplace = testPage.getPage().openMarketplacePage();

                MatcherAssert.assertThat(marketplace.getUnknownVersionBannerText(),
                    Matchers.allOf(
                        Matchers.containsString(UNKNOWN_TO_MARKETPLACE_TEXT),
                        Matchers.containsString(CONTINUE_YOUR_SEARCH_TEXT),
                        Matchers.not(Matchers.containsString(DATA_DISPLAYED_BELOW_TEXT)),
                        Matchers.not(Matchers.containsString(INSTALL_AT_YOUR_OWN_RISK_PART1_TEXT)),
                        Matchers.not(Matchers.containsString(INSTALL_AT_YOUR_OWN_RISK_PART2_TEXT))
                    )
                );
            }
            finally
            {
                testPage.reload();
            }
        }
    }

    private void send(HttpUriRequest request)
    {
        // A new client is built for every request and closed by try-with-resources. The response
        // status is never read, so only an IOException fails setUp.
        try (CloseableHttpClient client = HttpClientBuilder.create().build())
        {
            client.execute(request);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }
}
