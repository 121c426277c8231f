/*
 * Drives the plugin marketplace page in a browser against faked marketplace data and checks how
 * available plugins are listed, priced, labelled and expanded. Two class rules run once before the
 * tests. One files a plugin request for INSTALLABLE as a non-admin. The other, as sysadmin,
 * installs marketplace overrides that give chosen plugins descriptions, payment types, support
 * statuses, a vendor and an error code, and fill the featured, popular and recently-updated views.
 * All tests share one static page that is not reloaded between tests, so each test selects the
 * filter it needs itself. Detail panels are opened and closed through
 * withAvailablePluginDetailsOpened.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.marketplace.client.api.PluginQuery;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.pageobjects.AvailablePlugin;
import com.atlassian.upm.pageobjects.AvailablePluginDetails;
import com.atlassian.upm.pageobjects.PluginMarketplace;
import com.atlassian.upm.pageobjects.PluginMarketplace.Filter;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.openqa.selenium.By;

import static com.atlassian.marketplace.client.model.MarketplaceType.FREE;
import static com.atlassian.marketplace.client.model.MarketplaceType.PAID_VIA_ATLASSIAN;
import static com.atlassian.marketplace.client.model.MarketplaceType.PAID_VIA_VENDOR;
import static com.atlassian.marketplace.client.model.SupportStatus.ATLASSIAN_SUPPORTED;
import static com.atlassian.marketplace.client.model.SupportStatus.VENDOR_SUPPORTED;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeVersion;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeView;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.upm.pageobjects.PluginMarketplace.Filter.FEATURED;
import static com.atlassian.upm.pageobjects.PluginMarketplace.Filter.HIGHESTRATED;
import static com.atlassian.upm.pageobjects.PluginMarketplace.Filter.MOST_REQUESTED;
import static com.atlassian.upm.pageobjects.PluginMarketplace.Filter.POPULAR;
import static com.atlassian.upm.pageobjects.PluginMarketplace.Filter.RECENT;
import static com.atlassian.upm.pageobjects.PluginMarketplace.Filter.TOPGROSSING;
import static com.atlassian.upm.test.TestPlugins.BUNDLED;
import static com.atlassian.upm.test.TestPlugins.INSTALLABLE;
import static com.atlassian.upm.test.TestPlugins.JIRA_CALENDAR;
import static com.atlassian.upm.test.TestPlugins.LICENSE_CHECKER_ROLE_BASED;
import static com.atlassian.upm.test.TestPlugins.MARKETPLACE;
import static com.atlassian.upm.test.TestPlugins.NONDEPLOYABLE;
import static com.atlassian.upm.test.TestPlugins.USER_INSTALLED_WITH_MODULES;
import static com.atlassian.upm.test.rule.TestRules.setupRule;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.text.IsEmptyString.isEmptyOrNullString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The runner skips this class in environments whose group names match bamboo* or fecru*.
 */
@TestGroups(
        excludes = { "bamboo*", "fecru*" },
        reason = "UPM-1183 ui tests are disabled for bamboo and fecru"
)
public class InstallTabReadOnlyTest extends UpmUiTestBase
{
    // Fake plugin given no version override and placed alone in the FEATURED view; the tests
    // expect its title to be this raw key and its details to offer no install.
    private static final String NO_BINARY_URL = "plugin-listing-with-no-binary-url";
    // Paid-via-Atlassian, vendor-supported plugin from the verified vendor; the tests expect the
    // "Atlassian Verified" label.
    private static final String PVA_VERIFIED = "pva-plugin-from-verified-vendor";
    // Free counterpart of PVA_VERIFIED with the same vendor and support status, so only the
    // payment type differs between the two label checks.
    private static final String FREE_VERIFIED = "free-plugin-from-verified-vendor";
    // The only fake plugin marked data-center compatible; it is used to check that the lozenge
    // stays hidden on this host.
    private static final String DATA_CENTER_COMPATIBLE = "free-data-center-compatible";

    // INSTALLABLE's description; assertThatPluginDescriptionLinkWithValidUriIsNotRemoved expects this
    // href to come through unchanged and finds the link by its upm-test-validate-link class.
    private static final String DESCRIPTION_WITH_GOOD_LINK = "This is a valid link to <a href=\"http://localhost:9990/upm/nowhere\" class=\"upm-test-validate-link\">nowhere</a>";
    // NONDEPLOYABLE's description; assertThatPluginDescriptionLinkWithMaliciousUriIsRemoved expects the
    // rendered anchor to have an empty or missing href.
    private static final String DESCRIPTION_WITH_BAD_LINK = "This is a malicious link calling a javascript function <a href=\"javascript:alert(1);\" class=\"upm-test-validate-link\">;click me to win $100,000</a>";

    // Given as vendor to both PVA_VERIFIED and FREE_VERIFIED and also registered through
    // verifiedVendors, so that vendor verification is the same for both.
    private static final String VERIFIED_VENDOR_NAME = "AAA Trusty Vendor";

    // Matches the first anchor inside a description, which for NONDEPLOYABLE is the single link in
    // DESCRIPTION_WITH_BAD_LINK.
    private static final By ANCHOR_TAG = By.tagName("a");

    // Runs once as a non-admin and files a request for INSTALLABLE with an empty message, giving
    // that plugin a request for the request-lozenge and MOST_REQUESTED checks.
    @ClassRule
    public static TestRule setupUserRequest = setupRule(asNonAdmin,
        new RestTester.UnsafeTestTask()
        {
            // Called once by the setup rule with the operations handle; it only adds the request.
            public void run(RestTester.StateChangingOperations ops) throws Exception
            {
                ops.addPluginRequest(INSTALLABLE, "");
            }
        });

    // Runs once as sysadmin and replaces the fake marketplace data every test in this class reads.
    @ClassRule
    public static TestRule setupPlugins = setupRule(asSysadmin,
            new RestTester.UnsafeTestTask()
            {
                // Called once by the setup rule; it sets all overrides in a single call.
                public void run(RestTester.StateChangingOperations ops) throws Exception
                {
                    // JIRA_CALENDAR is given a 404 error so that expanding it shows an error
                    // message. NONDEPLOYABLE is paid via vendor and carries the malicious link.
                    // USER_INSTALLED_WITH_MODULES is paid via Atlassian and Atlassian supported.
                    // RECENTLY_UPDATED lists INSTALLABLE first and JIRA_CALENDAR second, and the
                    // row-index test depends on that order.
                    ops.setFakeMpacOverrides(mpacOverrides()
                            .plugins(
                                fakePlugin(NO_BINARY_URL),
                                fakePlugin(JIRA_CALENDAR).errorCode(404),
                                fakePlugin(INSTALLABLE).description(DESCRIPTION_WITH_GOOD_LINK),
                                fakePlugin(NONDEPLOYABLE).description(DESCRIPTION_WITH_BAD_LINK)
                                    .versions(fakeVersion("1.0").marketplaceType(PAID_VIA_VENDOR)),
                                fakePlugin(USER_INSTALLED_WITH_MODULES).versions(fakeVersion("1.0").marketplaceType(PAID_VIA_ATLASSIAN).supportStatus(ATLASSIAN_SUPPORTED)),
                                fakePlugin(PVA_VERIFIED).vendorName(VERIFIED_VENDOR_NAME).versions(fakeVersion("1.0").marketplaceType(PAID_VIA_ATLASSIAN).supportStatus(VENDOR_SUPPORTED)),
                                fakePlugin(FREE_VERIFIED).vendorName(VERIFIED_VENDOR_NAME).versions(fakeVersion("1.0").marketplaceType(FREE).supportStatus(VENDOR_SUPPORTED)),
                                fakePlugin(DATA_CENTER_COMPATIBLE).versions(fakeVersion("1.0").marketplaceType(FREE).dataCenterCompatible(true))
                            )

                            .verifiedVendors(VERIFIED_VENDOR_NAME)
                            .views(
                                    fakeView(PluginQuery.View.FEATURED, NO_BINARY_URL),
                                    fakeView(PluginQuery.View.POPULAR, INSTALLABLE.getKey()),
                                    fakeView(PluginQuery.View.RECENTLY_UPDATED,
                                            INSTALLABLE.getKey(),
                                            JIRA_CALENDAR.getKey(),
                                            MARKETPLACE.getKey(),
                                            NONDEPLOYABLE.getKey(),
                                            USER_INSTALLED_WITH_MODULES.getKey(),
                                            PVA_VERIFIED,
                                            FREE_VERIFIED,
                                            DATA_CENTER_COMPATIBLE,
                                            TestPlugins.BUNDLED.getKey())
                            ));
                }
            }
    );

    // A single page instance held across all tests in the class; every test reaches the UI through
    // it.
    private static PageState<PluginMarketplace> testPage = PageState.pageState(PluginMarketplace.class);

    // With reloading off, whatever filter or expanded row a test leaves behind is what the next
    // test starts from.
    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage).reloadForEachTest(false);

    @Test
    public void assertThatFeaturedPluginsAreDisplayedWhenSelected() throws Exception
    {
        testPage.getPage().show(FEATURED);

        // The FEATURED view holds only NO_BINARY_URL, so row 0 must be it. The title is compared
        // with the key because the override sets no name.
        assertEquals(testPage.getPage().getPluginTitleAtRow(0), NO_BINARY_URL);
    }

    @Test
    public void assertThatPopularPluginsAreDisplayedWhenSelected() throws Exception
    {
        testPage.getPage().show(POPULAR);

        // POPULAR holds only INSTALLABLE, so its display name must appear at row 0.
        assertEquals(testPage.getPage().getPluginTitleAtRow(0), INSTALLABLE.getName());
    }

    @Test
    public void assertThatAvailablePluginsAreDisplayedWhenSelected() throws Exception
    {
        testPage.getPage().show(RECENT);

        // Rows are zero-based, so row 1 is the second RECENTLY_UPDATED entry, JIRA_CALENDAR.
        assertEquals(testPage.getPage().getPluginTitleAtRow(1), JIRA_CALENDAR.getName());
    }

    @Test
    public void assertThatClickingAvailablePluginRowShowsPluginDetails() throws Exception
    {
        // The details object is not inspected; the check reads the row's own expanded state while
        // the panel is open.
        withAvailablePluginDetailsOpened(RECENT, INSTALLABLE, new RunnableWith<AvailablePluginDetails>()  {
            public void apply(AvailablePluginDetails details) {
                assertTrue(testPage.getPage().getPlugin(INSTALLABLE).isExpanded());
            }
        });
    }

    @Test
    public void assertThatClickingFeaturedPluginRowShowsPluginDetails() throws Exception
    {
        // Same expansion check, reached through the single-entry FEATURED view by raw key.
        withAvailablePluginDetailsOpened(FEATURED, NO_BINARY_URL, new RunnableWith<AvailablePluginDetails>()  {
            public void apply(AvailablePluginDetails details) {
                assertTrue(testPage.getPage().getPlugin(NO_BINARY_URL).isExpanded());
            }
        });
    }

    @Test
    public void assertThatClickingPopularPluginRowShowsPluginDetails() throws Exception
    {
        // Same expansion check as the RECENT case, but INSTALLABLE is found through the POPULAR
        // view.
        withAvailablePluginDetailsOpened(POPULAR, INSTALLABLE, new RunnableWith<AvailablePluginDetails>()  {
            public void apply(AvailablePluginDetails details) {
                assertTrue(testPage.getPage().getPlugin(INSTALLABLE).isExpanded());
            }
        });
    }

    @Test
    public void assertThatPluginDescriptionLinkWithValidUriIsNotRemoved() throws Exception
    {
        withAvailablePluginDetailsOpened(RECENT, INSTALLABLE, new RunnableWith<AvailablePluginDetails>()  {
            public void apply(AvailablePluginDetails details) {
                // The http href from DESCRIPTION_WITH_GOOD_LINK is expected to come through
                // unchanged.
                assertThat(details.getDescription().find(By.cssSelector("a.upm-test-validate-link")).getAttribute("href"), equalTo("http://localhost:9990/upm/nowhere"));
            }
        });
    }

    @Test
    public void assertThatPluginDescriptionLinkWithMaliciousUriIsRemoved() throws Exception
    {
        withAvailablePluginDetailsOpened(RECENT, NONDEPLOYABLE, new RunnableWith<AvailablePluginDetails>()  {
            public void apply(AvailablePluginDetails details) {
                // The javascript: href from DESCRIPTION_WITH_BAD_LINK must come out empty or
                // missing; either passes.
                assertThat(details.getDescription().find(ANCHOR_TAG).getAttribute("href"), isEmptyOrNullString());
            }
        });
    }

    @Test
    public void assertThatPluginDescriptionLinkOpensInNewWindow() throws Exception
    {
        withAvailablePluginDetailsOpened(RECENT, NONDEPLOYABLE, new RunnableWith<AvailablePluginDetails>()  {
            public void apply(AvailablePluginDetails details) {
                // Reuses NONDEPLOYABLE's link: even with its href stripped, the anchor is expected
                // to open in a new window.
                assertThat(details.getDescription().find(ANCHOR_TAG).getAttribute("target"), equalTo("_blank"));
            }
        });
    }

    @Test
    public void assertThatCannotInstallPluginsWithNoBinaryUrl() throws Exception
    {
        withAvailablePluginDetailsOpened(FEATURED, NO_BINARY_URL, new RunnableWith<AvailablePluginDetails>()  {
            public void apply(AvailablePluginDetails details) {
                // NO_BINARY_URL has no version override, and its details are expected to offer no
                // install action.
                assertFalse(details.canInstall());
            }
        });
    }

    @Test
    public void assertThatReviewContainerIsHiddenIfPluginIsNotInstalled() throws Exception
    {
        withAvailablePluginDetailsOpened(RECENT, INSTALLABLE, new RunnableWith<AvailablePluginDetails>()  {
            public void apply(AvailablePluginDetails details) {
                // INSTALLABLE is not installed here, so the review container must be absent.
                assertFalse(details.hasReviewContainer());
            }
        });
    }

    @Test
    public void assertThatWatchLinkIsHiddenIfPluginIsNotInstalled() throws Exception
    {
        withAvailablePluginDetailsOpened(RECENT, INSTALLABLE, new RunnableWith<AvailablePluginDetails>()  {
            public void apply(AvailablePluginDetails details) {
                // The watch link is expected only for installed plugins, so it must be absent
                // here.
                assertFalse(details.hasWatchLink());
            }
        });
    }

    @Test
    public void assertThatUnwatchLinkIsHiddenIfPluginIsNotInstalled() throws Exception
    {
        withAvailablePluginDetailsOpened(RECENT, INSTALLABLE, new RunnableWith<AvailablePluginDetails>()  {
            public void apply(AvailablePluginDetails details) {
                // The unwatch link is expected only for installed plugins, so it must be absent
                // here.
                assertFalse(details.hasUnwatchLink());
            }
        });
    }

    @Test
    public void assertThatExpandingPluginWithUnavailableDetailsShowsErrorMessage() throws Exception
    {
        withAvailablePluginDetailsOpened(RECENT, JIRA_CALENDAR, new RunnableWith<AvailablePluginDetails>() {
            public void apply(AvailablePluginDetails details) {
                // The 404 override on JIRA_CALENDAR makes its details unavailable, and the panel
                // must show an error instead.
                assertTrue(details.isErrorMessage());
            }
        });
    }

    @Test
    public void verifyPluginHasAvailablePluginVersion() throws Exception
    {
        withAvailablePluginDetailsOpened(RECENT, INSTALLABLE, new RunnableWith<AvailablePluginDetails>()  {
            public void apply(AvailablePluginDetails details) {
                // The version is expected in the label form "v. " followed by the number, here
                // 1.0.
                assertThat(details.getAvailablePluginVersion(), equalTo("v. 1.0"));
            }
        });
    }

    @Test
    public void verifyP2PluginDoesNotHaveScopes() throws Exception
    {
        withAvailablePluginDetailsOpened(RECENT, INSTALLABLE, new RunnableWith<AvailablePluginDetails>()  {
            public void apply(AvailablePluginDetails details) {
                // INSTALLABLE is expected to show no scope list in its details.
                assertFalse(details.hasScopeList());
            }
        });
    }

    // Excluded for refapp because that host has no license from which to price a plugin.
    @TestGroups(excludes="refapp*", reason="Can't show pricing in an app that has no license at all")
    @Test
    public void verifyMarketplacePluginShowsPrice() throws Exception
    {
        // The expected price is the commercial price for a tier of 5, or 0 if there is none,
        // truncated to an int. For example, 10.0 becomes "$10", and a missing price gives "$0".
        int priceShouldBe = MARKETPLACE.getMarketplacePricing(LicenseType.COMMERCIAL, 5).getOrElse(0f).intValue();
        assertThat(testPage.getPage().show(RECENT).getPlugin(MARKETPLACE).getPluginPrice(), equalTo("$" + priceShouldBe));
    }

    @Test
    public void verifyMarketplacePluginWithNoPricingShowsAsMarketplacePaid() throws Exception
    {
        // This plugin is paid via Atlassian, and the override gives it no price, so the page falls
        // back to the text "Paid via Atlassian".
        assertThat(testPage.getPage().show(RECENT).getPlugin(USER_INSTALLED_WITH_MODULES).getPluginPrice(), equalTo("Paid via Atlassian"));
    }

    @Test
    public void verifyFreePluginIsShownAsFree() throws Exception
    {
        // INSTALLABLE has no payment-type override and is expected to show "Free".
        assertThat(testPage.getPage().show(RECENT).getPlugin(INSTALLABLE).getPluginPrice(), equalTo("Free"));
    }

    @Test
    public void verifyOffMarketPaidPluginIsShownAsPaid() throws Exception
    {
        // The PAID_VIA_VENDOR override on NONDEPLOYABLE maps to "Paid via vendor".
        assertThat(testPage.getPage().show(RECENT).getPlugin(NONDEPLOYABLE).getPluginPrice(), equalTo("Paid via vendor"));
    }

    @Test
    public void assertThatNonRequestedPluginDoesNotHaveRequestCountLozenge()
    {
        // NONDEPLOYABLE has no request filed against it, so no count lozenge appears.
        assertFalse(testPage.getPage().show(RECENT).getPlugin(NONDEPLOYABLE).hasRequestCountLozenge());
    }

    @Test
    public void assertThatRequestedPluginDoesNotHaveRequestCountLozengeWhenMostRequestedFilterIsNotSelected()
    {
        // INSTALLABLE does have a request from setupUserRequest, but the count lozenge is expected
        // only under the most-requested filter, not under RECENT.
        assertFalse(testPage.getPage().show(RECENT).getPlugin(INSTALLABLE).hasRequestCountLozenge());
    }

    @Test
    public void assertThatSysadminDoesNotSeeRequestButton()
    {
        // On this page a request button is not expected for INSTALLABLE.
        assertFalse(testPage.getPage().show(RECENT).getPlugin(INSTALLABLE).hasRequestButton());
    }

    @Test
    public void unsupportedPluginShowsSupportStatus() throws Exception
    {
        // INSTALLABLE has no support-status override, which is expected to display as
        // "Unsupported".
        assertThat(testPage.getPage().show(RECENT).getPlugin(INSTALLABLE).getSupportTypeLabel(), equalTo("Unsupported"));
    }

    @Test
    public void atlassianSupportedPluginShowsSupportStatus() throws Exception
    {
        // The ATLASSIAN_SUPPORTED override maps to "Atlassian supported".
        assertThat(testPage.getPage().show(RECENT).getPlugin(USER_INSTALLED_WITH_MODULES).getSupportTypeLabel(), equalTo("Atlassian supported"));
    }

    @Test
    public void pvaPluginFromVerifiedVendorShowsVerifiedLabel() throws Exception
    {
        // The verified vendor combined with payment via Atlassian yields "Atlassian Verified".
        assertThat(testPage.getPage().show(RECENT).getPlugin(PVA_VERIFIED).getSupportTypeLabel(), equalTo("Atlassian Verified"));
    }

    @Test
    public void freePluginFromVerifiedVendorDoesNotShowVerifiedLabel() throws Exception
    {
        // The same verified vendor on a free plugin must not get the verified label; it falls back
        // to "Vendor supported".
        assertThat(testPage.getPage().show(RECENT).getPlugin(FREE_VERIFIED).getSupportTypeLabel(), equalTo("Vendor supported"));
    }

    @Test
    public void roleBasedPricingPluginDisplaysRoleBasedPrice() throws Exception
    {
        // LICENSE_CHECKER_ROLE_BASED is looked up under TOPGROSSING, and its role-based price is
        // rendered as a starting price for a number of agents.
        assertThat(testPage.getPage().show(TOPGROSSING).getPlugin(LICENSE_CHECKER_ROLE_BASED).getPluginPrice(), equalTo("Starting at $13 for 3 agents"));
    }


    @Test
    public void dataCenterCompatibleAddonDoesNotShowDataCenterLozengeWhenHostLicenseIsNotDataCenter() throws Exception
    {
        // The cost filter is widened to paid and free before the lookup. The plugin is data-center
        // compatible, but the lozenge is expected to stay hidden because the host license is not
        // Data Center.
        assertFalse(testPage.getPage().show(RECENT).selectCost(PluginMarketplace.CostFilter.PAID_AND_FREE).getPlugin(DATA_CENTER_COMPATIBLE).isDataCenterCompatible());
    }

    @Test
    public void nonDataCenterCompatibleAddonDoesNotShowDataCenterLozenge() throws Exception
    {
        // FREE_VERIFIED has no data-center flag, so no lozenge is expected even with all costs
        // shown.
        assertFalse(testPage.getPage().show(RECENT).selectCost(PluginMarketplace.CostFilter.PAID_AND_FREE).getPlugin(FREE_VERIFIED).isDataCenterCompatible());
    }

    public void unTrialedUnpurchasedAddonHasPrimaryFreeTrialAndSecondaryBuyAndManageLinks() throws Exception
    {
        AvailablePlugin plugin = testPage.getPage().show(RECENT).getPlugin(MARKETPLACE);
        assertTrue(plugin.hasPrimaryFreeTrialButton());
        assertTrue(plugin.hasSecondaryBuyTextLink());
    }

    @Test
    public void assertThatInstallablePluginHasPrimaryInstallButton()
    {
        // INSTALLABLE is found under MOST_REQUESTED and, not being installed, must offer install
        // as its primary action.
        assertTrue(testPage.getPage().show(MOST_REQUESTED).getPlugin(INSTALLABLE).hasPrimaryInstallButton());
    }

    @Test
    public void installedPluginHasSecondaryManageButton() throws Exception
    {
        // BUNDLED is already on the host, so its row under HIGHESTRATED offers manage as a
        // secondary action.
        assertTrue(testPage.getPage().show(HIGHESTRATED).getPlugin(BUNDLED).hasSecondaryManageButton());
    }

    // Shows the filter, finds the row by key, opens its details and hands them to the task.
    // Closing runs in finally, so a failed assertion still collapses the row. This matters because
    // the shared page is not reloaded for the next test.
    protected static void withAvailablePluginDetailsOpened(Filter filter, String pluginKey, RunnableWith<AvailablePluginDetails> task)
    {
        AvailablePlugin plugin = testPage.getPage().show(filter).getPlugin(pluginKey);
        try
        {
            // openPluginDetails must run before the task, which expects an open panel.
            task.apply(plugin.openPluginDetails());
        }
        finally
        {
            plugin.closePluginDetails();
        }
    }

    // Convenience overload that resolves a TestPlugins entry to its key and delegates to the
    // string version.
    protected static void withAvailablePluginDetailsOpened(Filter filter, TestPlugins testPlugin, RunnableWith<AvailablePluginDetails> task)
    {
        withAvailablePluginDetailsOpened(filter, testPlugin.getKey(), task);
    }
}
