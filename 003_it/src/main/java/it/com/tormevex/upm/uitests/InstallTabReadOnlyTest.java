/*
 * Runs read-only browser tests on the marketplace (Install) tab: it shows each listing filter and
 * opens plugin details without changing what is installed. Two class rules set up shared state
 * once. A non-admin files a request for INSTALLABLE, and a sysadmin loads fake marketplace data
 * that fixes which plugins each view returns, their vendors and payment models, and one plugin
 * whose details fail with a 404. One page state object holds the marketplace page, and the page
 * rule does not reload it between tests, so each test selects its own filter first. Each test body
 * runs only when isCareBearServerSpecificPlugin returns false; otherwise the test passes without
 * checks.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.upm.pageobjects.AvailablePlugin;
import com.atlassian.upm.pageobjects.AvailablePluginDetails;
import com.atlassian.upm.pageobjects.PluginAction;
import com.atlassian.upm.pageobjects.PluginMarketplace;
import com.atlassian.upm.pageobjects.PluginMarketplace.Filter;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester.StateChangingOperations;
import com.atlassian.upm.test.RestTester.UnsafeTestTask;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.junit.ClassRule;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.marketplace.client.api.AddonQuery.View.FEATURED;
import static com.atlassian.marketplace.client.api.AddonQuery.View.POPULAR;
import static com.atlassian.marketplace.client.api.AddonQuery.View.RECENTLY_UPDATED;
import static com.atlassian.marketplace.client.model.PaymentModel.FREE;
import static com.atlassian.marketplace.client.model.PaymentModel.PAID_VIA_ATLASSIAN;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeVersion;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeView;
import static com.atlassian.upm.test.TestPlugins.BUNDLED;
import static com.atlassian.upm.test.TestPlugins.INSTALLABLE;
import static com.atlassian.upm.test.TestPlugins.JIRA_CALENDAR;
import static com.atlassian.upm.test.TestPlugins.LICENSE_CHECKER_ROLE_BASED;
import static com.atlassian.upm.test.TestPlugins.MARKETPLACE;
import static com.atlassian.upm.test.TestPlugins.NONDEPLOYABLE;
import static com.atlassian.upm.test.TestPlugins.USER_INSTALLED_WITH_MODULES;
import static com.atlassian.upm.test.UpmResourceTestBase.isCareBearServerSpecificPlugin;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Non-destructive tests using the Install tab.
 */
@TestGroups(excludes = "confluence*", reason = "Test does not work on Confluence with DC license")
public class InstallTabReadOnlyTest extends UpmUiTestBase
{
    /**
     * Keys for plugins that exist only in the fake marketplace data below. NO_BINARY_URL is also
     * the exact title expected in the featured view, so it must match what the page shows.
     */
    private static final String NO_BINARY_URL = "plugin-listing-with-no-binary-url";
    private static final String PVA_TOP_VENDOR = "pva-plugin-from-top-vendor";
    private static final String FREE_TOP_VENDOR = "free-plugin-from-top-vendor";
    private static final String DATA_CENTER_COMPATIBLE = "free-data-center-compatible";
    /**
     * Vendor name shared by the two top-vendor fake plugins, which differ only in payment model:
     * one is paid and the other FREE.
     */
    private static final String TOP_VENDOR_NAME = "AAA Trusty Vendor";

    /**
     * Runs once before the class as a non-admin user and files a plugin request for INSTALLABLE
     * with an empty message. The request-lozenge tests below depend on INSTALLABLE being a
     * requested plugin.
     */
    @ClassRule
    public static TestRule setupUserRequest = TestRules.setupRule(asNonAdmin,
        new UnsafeTestTask()
        {
            public void run(StateChangingOperations ops) throws Exception
            {
                ops.addPluginRequest(INSTALLABLE, "");
            }
        }
    );

    /**
     * Runs once as sysadmin, replacing marketplace responses with fake data and then setting a SEN
     * value. The featured, popular and recently updated views the tests select return only the
     * keys given here.
     */
    @ClassRule
    public static TestRule setupPlugins = TestRules.setupRule(asSysadmin,
        new UnsafeTestTask()
        {
            public void run(StateChangingOperations ops) throws Exception
            {
                // The plugins part gives per-key data: JIRA_CALENDAR is faked with error code 404,
                // and the other entries carry one version 1.0 with a payment model, support status
                // or data-center flag. The views part fixes the order of each listing. For
                // example, RECENTLY_UPDATED lists INSTALLABLE first and JIRA_CALENDAR second,
                // which the row-index test relies on.
                ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides()
                        .plugins(fakePlugin(NO_BINARY_URL),
                                fakePlugin(JIRA_CALENDAR).errorCode(404),
                                fakePlugin(USER_INSTALLED_WITH_MODULES).vendorName("Atlassian")
                                        .versions(fakeVersion("1.0")
                                                .paymentModel(PAID_VIA_ATLASSIAN)
                                                .supportStatus(true)
                                        ),
                                fakePlugin(PVA_TOP_VENDOR)
                                        .vendorName(TOP_VENDOR_NAME)
                                        .versions(fakeVersion("1.0")
                                                .paymentModel(PAID_VIA_ATLASSIAN)
                                                .supportStatus(true)
                                        ),
                                fakePlugin(FREE_TOP_VENDOR)
                                        .vendorName(TOP_VENDOR_NAME)
                                        .versions(fakeVersion("1.0")
                                                .paymentModel(FREE)
                                                .supportStatus(true)
                                        ),
                                fakePlugin(DATA_CENTER_COMPATIBLE)
                                        .versions(fakeVersion("1.0")
                                                .marketplaceType(FREE)
                                                .dataCenterCompatible(true)
                                        )
                        )
                        .views(fakeView(FEATURED, NO_BINARY_URL),
                                fakeView(POPULAR, INSTALLABLE.getKey()),
                                fakeView(RECENTLY_UPDATED,
                                        INSTALLABLE.getKey(),
                                        JIRA_CALENDAR.getKey(),
                                        MARKETPLACE.getKey(),
                                        NONDEPLOYABLE.getKey(),
                                        USER_INSTALLED_WITH_MODULES.getKey(),
                                        PVA_TOP_VENDOR,
                                        FREE_TOP_VENDOR,
                                        DATA_CENTER_COMPATIBLE,
                                        BUNDLED.getKey()
                                )
                        )
                );

                ops.setSen("SEN-12345");
            }
        }
    );

    /**
     * Shared by all tests of the class. Since pageRule does not reload it, the chosen filter or an
     * open details panel carries over from one test to the next.
     */
    private static PageState<PluginMarketplace> testPage =
        PageState.pageState(PluginMarketplace.class);

    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage).reloadForEachTest(false);

    @Test
    public void assertThatFeaturedPluginsAreDisplayedWhenSelected() throws Exception
    {
        if (!isCareBearServerSpecificPlugin())
        {
            testPage.getPage().show(Filter.FEATURED);
            // The featured view was faked to hold only NO_BINARY_URL, so row 0 must show that key
            // as its title.
            assertEquals(testPage.getPage().getPluginTitleAtRow(0), NO_BINARY_URL);
        }
    }

    @Test
    public void assertThatPopularPluginsAreDisplayedWhenSelected() throws Exception
    {
        if (!isCareBearServerSpecificPlugin())
        {
            testPage.getPage().show(Filter.POPULAR);
            // POPULAR was faked to contain only INSTALLABLE, so the first row shows INSTALLABLE's
            // display name rather than its key.
            assertEquals(testPage.getPage().getPluginTitleAtRow(0), INSTALLABLE.getName());
        }
    }

    @Test
    public void assertThatAvailablePluginsAreDisplayedWhenSelected() throws Exception
    {
        if (!isCareBearServerSpecificPlugin())
        {
            testPage.getPage().show(Filter.RECENT);
            // Rows are zero-based. RECENTLY_UPDATED lists INSTALLABLE then JIRA_CALENDAR, so
            // JIRA_CALENDAR is expected at row 1.
            assertEquals(testPage.getPage().getPluginTitleAtRow(1), JIRA_CALENDAR.getName());
        }
    }

    @Test
    public void assertThatClickingAvailablePluginRowShowsPluginDetails() throws Exception
    {
        if (!isCareBearServerSpecificPlugin())
        {
            withAvailablePluginDetailsOpened(Filter.RECENT, INSTALLABLE,
                    new RunnableWith<AvailablePluginDetails>()
                    {
                        public void apply(AvailablePluginDetails details)
                        {
                            // Checks the expanded flag through a fresh lookup of the row on the
                            // page, not through the details object passed in.
                            assertTrue(testPage.getPage().getPlugin(INSTALLABLE).isExpanded());
                        }
            });
        }
    }

    @Test
    public void assertThatExpandingPluginWithUnavailableDetailsShowsErrorMessage() throws Exception
    {
        if (!isCareBearServerSpecificPlugin())
        {
            withAvailablePluginDetailsOpened(Filter.RECENT, JIRA_CALENDAR,
                    new RunnableWith<AvailablePluginDetails>()
                    {
                        public void apply(AvailablePluginDetails details)
                        {
                            // JIRA_CALENDAR's details come from a fake entry with error code 404,
                            // so the panel should show an error message instead of plugin data.
                            assertTrue(details.isErrorMessage());
                        }
            });
        }
    }

    @Test
    public void verifyPluginHasAvailablePluginVersion() throws Exception
    {
        if (!isCareBearServerSpecificPlugin())
        {
            withAvailablePluginDetailsOpened(Filter.RECENT, INSTALLABLE,
                new RunnableWith<AvailablePluginDetails>()
                {
                    public void apply(AvailablePluginDetails details)
                    {
                        // Expects the version label in the form "v. " followed by the version
                        // number, here 1.0.
                        assertThat(details.getAvailablePluginVersion(), equalTo("v. 1.0"));
                    }
            });
        }
    }

    @Test
    public void verifyP2PluginDoesNotHaveScopes() throws Exception
    {
        if (!isCareBearServerSpecificPlugin())
        {
            withAvailablePluginDetailsOpened(Filter.RECENT, INSTALLABLE,
                    new RunnableWith<AvailablePluginDetails>()
                    {
                        public void apply(AvailablePluginDetails details)
                        {
                            assertFalse(details.hasScopeList());
                        }
                    });
        }
    }

    @Test
    public void assertThatNonRequestedPluginDoesNotHaveRequestCountLozenge()
    {
        if (!isCareBearServerSpecificPlugin())
        {
            // No request was filed for NONDEPLOYABLE in the class setup, so it should show no
            // request count.
            assertFalse(testPage.getPage().show(Filter.RECENT).getPlugin(NONDEPLOYABLE).hasRequestCountLozenge());
        }
    }

    @Test
    public void assertThatRequestedPluginDoesNotHaveRequestCountLozengeWhenMostRequestedFilterIsNotSelected()
    {
        if (!isCareBearServerSpecificPlugin())
        {
            // INSTALLABLE was requested in setupUserRequest, yet under the RECENT filter the
            // lozenge is still expected to stay hidden.
            assertFalse(testPage.getPage().show(Filter.RECENT).getPlugin(INSTALLABLE).hasRequestCountLozenge());
        }
    }

    @Test
    public void assertThatSysadminDoesNotSeeRequestButton()
    {
        if (!isCareBearServerSpecificPlugin())
        {
            assertFalse(testPage.getPage().show(Filter.RECENT).getPlugin(INSTALLABLE).hasButton(PluginAction.MAKE_REQUEST));
        }
    }

    @Test
    @Ignore
    public void roleBasedPricingPluginDisplaysRoleBasedPrice() throws Exception {
        if (!isCareBearServerSpecificPlugin())
        {
            assertThat(testPage.getPage().show(Filter.TOPGROSSING)
                    .getPlugin(LICENSE_CHECKER_ROLE_BASED).getPluginPrice(),
                    equalTo("Starting at $13 for 3 agents"));
        }
    }

    public void unTrialedUnpurchasedAddonHasPrimaryFreeTrialAndSecondaryBuyAndManageLinks() throws Exception
    {

        AvailablePlugin plugin = testPage.getPage().show(Filter.RECENT).getPlugin(MARKETPLACE);
        assertTrue(plugin.hasPrimaryButton(PluginAction.TRIAL_SUBSCRIBE));
        assertTrue(plugin.hasSecondaryTextLinkButton(PluginAction.BUY));
    }

    @Test
    public void installablePluginHasInstallationCount()
    {
        if (!isCareBearServerSpecificPlugin())
        {
            // Compares the fully formatted text, thousands separator and unit word included, so
            // any change in number formatting breaks this check.
            assertThat(testPage.getPage().show(Filter.RECENT).getPlugin(INSTALLABLE).getInstallationCount(),
                    equalTo("1,000 installations"));
        }
    }

    @Test
    public void installedBundledPluginHasPreinstalledInsteadOfDownloadCount() throws Exception
    {
        if (!isCareBearServerSpecificPlugin())
        {
            // BUNDLED is expected to show the "Preinstalled" label in place of an installation
            // count.
            assertThat(testPage.getPage().show(Filter.RECENT).getPlugin(BUNDLED).getInstallationCount(),
                    equalTo("Preinstalled"));
        }
    }

    // Convenience methods

    protected static void withAvailablePluginDetailsOpened(Filter filter, String pluginKey,
            RunnableWith<AvailablePluginDetails> task)
    {
        // The row is looked up after switching to the given filter. This happens outside the try,
        // so if the lookup fails there is no panel to close.
        AvailablePlugin plugin = testPage.getPage().show(filter).getPlugin(pluginKey);
        try
        {
            // The panel returned by openPluginDetails is handed to the task, which makes its
            // assertions on it.
            task.apply(plugin.openPluginDetails());
        }
        finally
        {
            // Closing in finally keeps the details panel from staying open on the shared,
            // non-reloaded page when an assertion in the task fails.
            plugin.closePluginDetails();
        }
    }

    /**
     * Overload for TestPlugins constants; it only resolves the key and delegates.
     */
    protected static void withAvailablePluginDetailsOpened(Filter filter, TestPlugins testPlugin,
            RunnableWith<AvailablePluginDetails> task)
    {
        withAvailablePluginDetailsOpened(filter, testPlugin.getKey(), task);
    }
}
