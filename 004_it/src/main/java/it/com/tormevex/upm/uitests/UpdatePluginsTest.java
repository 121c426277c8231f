/*
 * Runs browser tests of updating installed add-ons from the plugin manager's action-required view,
 * both one add-on at a time through its details panel and all at once through update-all. A class
 * rule loads fake marketplace listings once: 1.0 and 1.1 for three test plugins, a licensing
 * plugin whose 9.0 release is dated a year ahead, and a plugin whose 1.1 is paid while 1.0 is
 * free. It then licenses one plugin and installs three. A per-test rule puts any of the three
 * updatable test plugins that a prior test moved off 1.0 back through an uninstall and reinstall.
 * Each test then drives the shared testPage and checks status dialogs, update counts, or the pages
 * reached through dialog buttons, and tests that change other server state undo it in finally
 * blocks.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.marketplace.fake.data.PluginXmlBuilder;
import com.atlassian.upm.core.rest.representations.PluginRepresentation;
import com.atlassian.upm.pageobjects.FakeMacLicensePage;
import com.atlassian.upm.pageobjects.FakePostActionPage;
import com.atlassian.upm.pageobjects.InstalledPluginDetails;
import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.pageobjects.UpdateAllResultDialog;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmUiTestBase;
import com.google.common.collect.ImmutableList;

import java.util.Date;

import org.joda.time.DateTime;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.marketplace.client.model.PaymentModel.FREE;
import static com.atlassian.marketplace.client.model.PaymentModel.PAID_VIA_ATLASSIAN;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeVersion;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.buildPluginXml;
import static com.atlassian.utt.matchers.GeneralMatchers.testAllOf;
import static com.atlassian.upm.pageobjects.FakeMacLicensePage.macMessage;
import static com.atlassian.upm.pageobjects.FakeMacLicensePage.macPluginKey;
import static com.atlassian.upm.pageobjects.ManageExistingCategory.ACTION_REQUIRED;
import static com.atlassian.upm.pageobjects.PluginStatusDialog.dialogPluginName;
import static com.atlassian.upm.pageobjects.PluginStatusDialog.dialogPluginVersion;
import static com.atlassian.upm.pageobjects.PluginStatusDialog.dialogText;
import static com.atlassian.upm.pageobjects.UpdateAllResultAction.actionButtons;
import static com.atlassian.upm.pageobjects.UpdateAllResultAction.actionMessage;
import static com.atlassian.upm.pageobjects.UpdateAllResultDialog.updateAllActions;
import static com.atlassian.upm.pageobjects.UpdateAllResultDialog.updateAllHeading;
import static com.atlassian.upm.pageobjects.UpdateAllResultDialog.updateAllIntroText;
import static com.atlassian.upm.pageobjects.UpdateAllResultDialog.updateAllMessages;
import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.TestPlugins.INSTALLABLE;
import static com.atlassian.upm.test.TestPlugins.MARKETPLACE;
import static com.atlassian.upm.test.TestPlugins.MARKETPLACE_WITH_POST_INSTALL_URL;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static com.atlassian.upm.test.rule.TestRules.setupRule;
import static com.google.common.collect.Iterables.getOnlyElement;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.emptyIterable;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertTrue;

/**
 * Keeps every test in this class out of the listed excluded test groups.
 */
@TestGroups(excludes = { "bamboo*", "fecru*" }, reason = "UPM-1183 ui tests are disabled for bamboo and fecru")
public class UpdatePluginsTest extends UpmUiTestBase
{

    // Key of the plugin whose newer listed version carries a future release date; the display name
    // below comes from PluginXmlBuilder.defaultPluginName, so the fake listing and the generated
    // plugin XML use the same name.
    private static final String pluginThatHasVersionBuiltInFuture = "temp-test-plugin-1";
    private static final String pluginThatHasVersionBuiltInFutureName = PluginXmlBuilder.defaultPluginName(pluginThatHasVersionBuiltInFuture);
    // Key of the plugin whose listing has a free 1.0 and a paid 1.1; its name is built the same
    // way as the one above.
    private static final String pluginThatHasFreeVersionAndPaidVersion = "temp-test-plugin-2";
    private static final String pluginThatHasFreeVersionAndPaidVersionName = PluginXmlBuilder.defaultPluginName(pluginThatHasFreeVersionAndPaidVersion);

    // Computed once, when the class is initialised, as one year after that moment, so version 9.0
    // below is always dated in the future while these tests run.
    private static final Date futureDate = new DateTime().plusYears(1).toDate();

    // The plugin XML for this listing declares that it uses licensing, which is why the class rule
    // force-sets a license for this key; 1.0 has no release date set here, and 9.0 gets
    // futureDate.
    private static final MpacOverrides.Plugin fakePluginThatHasVersionBuiltInFuture = fakePlugin(pluginThatHasVersionBuiltInFuture)
                    .name(pluginThatHasVersionBuiltInFutureName)
                    .versions(buildPluginXml(pluginThatHasVersionBuiltInFuture).usesLicensing(true),
                            fakeVersion("1.0"),
                            fakeVersion("9.0").releaseDate(futureDate));

    // Two versions that differ only in payment model: 1.0 is FREE and 1.1 is PAID_VIA_ATLASSIAN.
    private static final MpacOverrides.Plugin fakePluginThatHasFreeVersionAndPaidVersion = fakePlugin(pluginThatHasFreeVersionAndPaidVersion)
                    .name(pluginThatHasFreeVersionAndPaidVersionName)
                    .versions(buildPluginXml(pluginThatHasFreeVersionAndPaidVersion), 
                            fakeVersion("1.0").marketplaceType(FREE),
                            fakeVersion("1.1").marketplaceType(PAID_VIA_ATLASSIAN));

    private static final int INITIAL_AVAILABLE_UPDATE_COUNT = 2;
    // Both update-count tests compare getUpdateCount against this value, one after updating
    // INSTALLABLE alone and one after closing the update-all result dialog.
    private static final int UPDATES_INSTALLABLE = 1;

    // Runs once for the class as the system administrator; the data it sets up is shared by every
    // test, and the per-test rule only resets plugin versions on top of it.
    @ClassRule
    public static TestRule setupData = setupRule(asSysadmin, new RestTester.UnsafeTestTask()
    {
        @Override
        public void run(RestTester.StateChangingOperations ops) throws Exception
        {
            // Setup test data
            ops.setFakeMpacOverrides(mpacOverrides()
                    .plugins(updatablePluginFrom(INSTALLABLE),
                             updatablePluginFrom(MARKETPLACE),
                             fakePlugin(MARKETPLACE_WITH_POST_INSTALL_URL).versions("1.0", "1.1"),
                             fakePluginThatHasVersionBuiltInFuture,
                             fakePluginThatHasFreeVersionAndPaidVersion));

            // Gives the licensing-enabled future-date plugin a license before it is installed
            // below.
            ops.forceSetLicense(pluginThatHasVersionBuiltInFuture,
                    "AAABEQ0ODAoPeNpdj1tLw0AQhd/3Vyz4JqRkY4Na2Ie0CbZoL2iq0rdpOo2Lm9mwl2j/vW1Dofg45\n" +
                    "+N8nLkpA/I5HHj8wEU6EskoveervORJLBLW6lArcoPbwSI0W7TL/RiarTGv2BiPWY3knYwEy9FVV\n" +
                    "rVeGZIlOs+1qpAc8r2xvJfwHXaoTYvWsYts7Y7XqT+xCKdyDh5lIkQSxcNIpKzoQIczkXvQDq8GQ\n" +
                    "eVVh9LbgGwOijwSUIXFb6vs4exZ3U3Z0tZAyvWKzGtwTgGxN7Qd2lkux0+PZfS5fh9Gz5vNNBrH4\n" +
                    "oO99NuPdE3fZH7okly5A2nVKI+7CysPLS6gQZlNsryYzyZsFWz1BQ7///QHkNt9lzAtAhUAkI6m7\n" +
                    "5Abeh64BBXdPkLCOj+zC2gCFA1bnSRmLTPVKHqpPmfuQ2qTNj9XX02dt");

            // Only these three plugins are installed for the class; MARKETPLACE and
            // MARKETPLACE_WITH_POST_INSTALL_URL are installed by the individual tests that need
            // them.
            ops.installPluginsAndVerify(INSTALLABLE);
            ops.installPluginsAndVerify(pluginThatHasVersionBuiltInFuture);
            ops.installPluginsAndVerify(pluginThatHasFreeVersionAndPaidVersion);
        }
    });

    // Builds a listing from the test plugin's own XML with versions 1.0 and 1.1, so an installed
    // 1.0 copy has an update to 1.1 on offer.
    private static MpacOverrides.Plugin updatablePluginFrom(TestPlugins plugin)
    {
        return fakePlugin(plugin).versions(buildPluginXml(plugin), "1.0", "1.1");
    }

    // Runs before each test so that an update made by an earlier test does not remove the update
    // the next test expects to find.
    @Rule
    public TestRule reinstallPluginBeforeEachTest = setupRule(asSysadmin, new RestTester.UnsafeTestTask()
    {
        @Override
        public void run(RestTester.StateChangingOperations ops) throws Exception 
        {                                                      
            for (TestPlugins p : ImmutableList.<TestPlugins>of(INSTALLABLE, MARKETPLACE, MARKETPLACE_WITH_POST_INSTALL_URL))
            {
                // A plugin with no representation returned is not installed and is skipped; for an
                // installed one, any version other than 1.0 means an earlier test updated it.
                for (PluginRepresentation pr: asSysadmin.tester.getOptionalPlugin(p.getKey(), PluginRepresentation.class))
                {
                    if (!pr.getVersion().equals("1.0"))
                    {
                        // Uninstalling and then installing again brings back the version the
                        // install step provides.
                        ops.uninstallPluginAndVerify(p);
                        ops.installPluginsAndVerify(p);
                        // Clears the recorded undo steps so that this reinstall is kept after the
                        // test rather than reverted.
                        ops.clearUndoState();
                    }
                }
            }
        }
    });

    // Shared across tests and opened with the ACTION_REQUIRED category, so the page lists the
    // add-ons with pending updates; pageRule loads it for each test.
    private static PageState<PluginManager> testPage = pageState(PluginManager.class).withPageParams(ACTION_REQUIRED);

    @Rule
    public TestRule pageRule = pageStateRule(testPage);

    @Test
    public void updateSuccessfulMessageAppearsUponUpdate() throws Exception
    {
        // Updates INSTALLABLE from its details panel; the assertions expect the status dialog to
        // name the plugin and report version 1.1, the newer version in its fake listing.
        InstalledPluginDetails pluginDetails = testPage.getPage().getPlugin(INSTALLABLE).openPluginDetails();
        pluginDetails.update();
        assertThat(testPage.getPage().waitForPluginStatusDialog(),
                allOf(dialogText().is(containsString("This add-on has updated to")),
                       dialogPluginName().is(INSTALLABLE.getName()),
                       dialogPluginVersion().is("1.1"),
                       dialogText().is(containsString("version 1.1"))));
    }

    @Test
    public void disablingAndClosingAnUpdatablePluginDoesNotRemoveItFromActionRequiredList() throws Exception
    {
        // Disables the plugin through the page, which leaves its details open; the next step
        // closes them and checks that the plugin is still listed.
        testPage.getPage().getPlugin(INSTALLABLE).disable();
        
        try
        {
            testPage.getPage().getPlugin(INSTALLABLE).closePluginDetails();
            assertTrue(testPage.getPage().contains(INSTALLABLE));
        }
        finally
        {
            // Re-enables the plugin even if an assertion fails, so later tests start with
            // INSTALLABLE enabled.
            asSysadmin.ops.enablePlugin(INSTALLABLE);
        }
    }

    @Test
    public void verifyUpmKnowsHowManyPluginsUpdatedAfterUpdatingAPlugin() throws Exception
    {
        InstalledPluginDetails pluginDetails = testPage.getPage().getPlugin(INSTALLABLE).openPluginDetails();
        pluginDetails.update();
        // The status dialog is closed before the count is read.
        testPage.getPage().waitForPluginStatusDialog().close();
        assertThat(testPage.getPage().getUpdateCount(), is(equalTo(UPDATES_INSTALLABLE)));
    }

    @Test
    public void updateAllShowsSuccessDialog() throws Exception
    {
        // Updates every listed add-on at once; the assertions expect the heading "Success!"
        // together with exactly one message containing "failed to update", since contains with a
        // single matcher requires a one-element list, and no follow-up actions.
        testPage.getPage().updateAll();
        final UpdateAllResultDialog dialog = testPage.getPage().waitForUpdateAllResultDialog();
        assertThat(dialog, allOf(
                updateAllHeading().is("Success!"),
                updateAllIntroText().is(containsString("finished updating")),
                updateAllActions().is(emptyIterable()),
                updateAllMessages().is(contains(containsString("failed to update")))));
    }

    @Test
    public void verifyUpdateCountIsAccurateAfterUpdatingAll() throws Exception
    {
        // Same update-all flow as above, but the result dialog is closed first and only the
        // remaining update count is checked.
        testPage.getPage().updateAll();
        testPage.getPage().waitForUpdateAllResultDialog().close();
        assertThat(testPage.getPage().getUpdateCount(), is(equalTo(UPDATES_INSTALLABLE)));
    }

    @Test
    public void updateAllWithLicenseablePluginShowsTryBuyButtons() throws Exception
    {
        // Installs MARKETPLACE, which is not installed by the class rule, so its update is part of
        // update-all; contains then requires exactly one action, for MARKETPLACE, saying it needs
        // a license and showing "Buy now" then "Free trial" in that order.
        asSysadmin.ops.installPluginsAndVerify(MARKETPLACE);

        testPage.getPage().updateAll();
        final UpdateAllResultDialog dialog = testPage.getPage().waitForUpdateAllResultDialog();

        assertThat(dialog, allOf(
                updateAllActions().is(contains(testAllOf(
                        actionMessage().is(containsString(MARKETPLACE.getName())),
                        actionMessage().is(containsString("requires a license")),
                        actionButtons().is(contains("Buy now", "Free trial"))
                        )))));
    }

    @Test
    public void updateAllTryButtonGoesToMACWithParameters() throws Exception
    {
        asSysadmin.ops.installPluginsAndVerify(MARKETPLACE);

        testPage.getPage().updateAll();
        final UpdateAllResultDialog dialog = testPage.getPage().waitForUpdateAllResultDialog();

        // getOnlyElement throws unless the dialog holds exactly one action; clicking "Free trial"
        // is expected to land on the fake license page, which must show MARKETPLACE's key and an
        // evaluation-license message.
        final FakeMacLicensePage fakeMac = getOnlyElement(dialog.getActions()).clickButton("Free trial", FakeMacLicensePage.class);
        assertThat(fakeMac, testAllOf(
                macPluginKey().is(MARKETPLACE.getKey()),
                macMessage().is(containsString("evaluation license"))));
    }

    @Test
    public void updateAllBuyButtonGoesToMACWithParameters() throws Exception
    {
        asSysadmin.ops.installPluginsAndVerify(MARKETPLACE);

        testPage.getPage().updateAll();
        final UpdateAllResultDialog dialog = testPage.getPage().waitForUpdateAllResultDialog();

        // Same path as the free-trial test, but "Buy now" must lead to the fake license page with
        // an add-on-license message instead.
        final FakeMacLicensePage fakeMac = getOnlyElement(dialog.getActions()).clickButton("Buy now", FakeMacLicensePage.class);
        assertThat(fakeMac, testAllOf(
                macPluginKey().is(MARKETPLACE.getKey()),
                macMessage().is(containsString("addon license"))));
    }

    @Test
    public void updateAllShowsPluginPostUpdateAction() throws Exception
    {
        asSysadmin.ops.installPluginsAndVerify(MARKETPLACE_WITH_POST_INSTALL_URL);
        // Licenses the post-install-URL plugin right after installing it, which the next assertion
        // relies on: its action must not say that a license is required and must offer only "Next
        // Steps".
        asSysadmin.ops.setLicense(MARKETPLACE_WITH_POST_INSTALL_URL,
                "AAABLQ0ODAoPeNqVkM1uwjAQhO9+Cks9u4oNrRQkH6CJ2qr8iQaouC1hAQvHtmwnlLdvSoSEeutxd\n" +
                "7Tzzc7DGnd0AheapJT3B+JpIHp0nhVUJFyQDEPplYvKGllgiFSrEk1AureeOl0flKE7bFBbhz6Qa\n" +
                "V1t0c/2y9BOknHy4hF+jzOIKAXngiV9xp9J3oCur4rcgw5IYmvOOkPWCFaBP2F0GkpkZxWPzNlWV\n" +
                "yZE0PoRyqgalNHXSCagTEQDpsT82yl/6VBpmrKW1uNk5g9gVOhgw6ghBAWGfKJv0L9ncvSaFuxru\n" +
                "eqzj83mjY0Svv5fmtvTI6i21i6wshGHBzTx2sC4K6wFLc3J2LO5be7S1karSkXc3bTi4nAKFcosX\n" +
                "+Xj2TxfkHntyyME/NvkDxy2mpQwLAIUNeLNcoOVfCV/kUkPBO1pFq4PCY4CFBNSTolwtTkC298Kb\n" +
                "88j8vb7llC7X02f3");
        testPage.getPage().updateAll();
        final UpdateAllResultDialog dialog = testPage.getPage().waitForUpdateAllResultDialog();

        assertThat(dialog, allOf(
                updateAllActions().is(contains(testAllOf(
                        actionMessage().is(containsString(MARKETPLACE_WITH_POST_INSTALL_URL.getName())),
                        actionMessage().is(not(containsString("requires a license"))),
                        actionButtons().is(contains("Next Steps")))))));
    }

    @Test
    public void updateAllNextStepsButtonTriggersPluginPostUpdateAction() throws Exception
    {
        asSysadmin.ops.installPluginsAndVerify(MARKETPLACE_WITH_POST_INSTALL_URL);
        // Same install and license steps as the test above, so the single action shows "Next
        // Steps".
        asSysadmin.ops.setLicense(MARKETPLACE_WITH_POST_INSTALL_URL,
                "AAABLQ0ODAoPeNqVkM1uwjAQhO9+Cks9u4oNrRQkH6CJ2qr8iQaouC1hAQvHtmwnlLdvSoSEeutxd\n" +
                "7Tzzc7DGnd0AheapJT3B+JpIHp0nhVUJFyQDEPplYvKGllgiFSrEk1AureeOl0flKE7bFBbhz6Qa\n" +
                "V1t0c/2y9BOknHy4hF+jzOIKAXngiV9xp9J3oCur4rcgw5IYmvOOkPWCFaBP2F0GkpkZxWPzNlWV\n" +
                "yZE0PoRyqgalNHXSCagTEQDpsT82yl/6VBpmrKW1uNk5g9gVOhgw6ghBAWGfKJv0L9ncvSaFuxru\n" +
                "eqzj83mjY0Svv5fmtvTI6i21i6wshGHBzTx2sC4K6wFLc3J2LO5be7S1karSkXc3bTi4nAKFcosX\n" +
                "+Xj2TxfkHntyyME/NvkDxy2mpQwLAIUNeLNcoOVfCV/kUkPBO1pFq4PCY4CFBNSTolwtTkC298Kb\n" +
                "88j8vb7llC7X02f3");
        testPage.getPage().updateAll();
        final UpdateAllResultDialog dialog = testPage.getPage().waitForUpdateAllResultDialog();

        // The button must open the fake post-action page, whose message is checked to mention the
        // post-update action.
        final FakePostActionPage postActionPage = getOnlyElement(dialog.getActions())
                .clickButton("Next Steps", FakePostActionPage.class);

        assertThat(postActionPage.getMessage(), containsString("post-update action"));
    }

    @Test
    public void updateAllSucceedsIfFirstXsrfTokenIsRejectedButNextTokenIsValid() throws Exception
    {
        // Uses up the page's current XSRF token through the REST tester, so the first update-all
        // request is rejected; the test expects the page to retry with a new token and still reach
        // "Success!".
        asSysadmin.tester.validateAndConsumeXsrfToken(testPage.getPage().getXsrfToken());

        testPage.getPage().updateAll();
        final UpdateAllResultDialog dialog = testPage.getPage().waitForUpdateAllResultDialog();

        assertThat(dialog, allOf(
                updateAllHeading().is("Success!"),
                updateAllIntroText().is(containsString("finished updating"))));
    }

    @Test
    public void updateAllFailsIfXsrfTokensAreRejectedMoreThanOnce() throws Exception
    {
        // Makes the server reject every XSRF token; the update count is read before updating all
        // so it can be compared with the count afterwards.
        asSysadmin.tester.setXsrfTokensAlwaysRejected(true);
        int initialUpdateCount = testPage.getPage().getUpdateCount();

        try
        {
            testPage.getPage().updateAll();
            // No result dialog is awaited here; an unchanged count is what shows that no update
            // went through.
            assertThat(testPage.getPage().getUpdateCount(), equalTo(initialUpdateCount));
        }
        finally
        {
            // Turns token rejection off even when the assertion fails, so later tests can submit
            // requests.
            asSysadmin.tester.setXsrfTokensAlwaysRejected(false);
        }
    }
    
    @Test
    public void successfulUpdateForDisabledPluginDisplaysAppropriateStatus() throws Exception
    {
        // Installs MARKETPLACE and disables it before updating it, so the status dialog must use
        // the message for a successful update whose previous version was disabled.
        asSysadmin.ops.installPluginsAndVerify(MARKETPLACE);
        asSysadmin.ops.disablePlugin(MARKETPLACE);
        testPage.getPage().getPlugin(MARKETPLACE).openPluginDetails().update();
        
        assertThat(testPage.getPage().waitForPluginStatusDialog(),
                allOf(dialogText().is(containsString("This add-on installed successfully, but the previous version was disabled. Re-enable the add-on to use it.")),
                       dialogPluginName().is(MARKETPLACE.getName())));
    }
}
