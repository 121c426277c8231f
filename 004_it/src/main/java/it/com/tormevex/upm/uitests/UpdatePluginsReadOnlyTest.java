/*
 * UI tests for how available plugin updates appear on the plugin manager's action-required view. A
 * class rule installs the test plugins once and registers fake Marketplace data, giving several
 * plugins newer versions: one with release notes containing a link, one with a future release
 * date, and one that moves from free to paid. Each test then opens the shared page and checks
 * version numbers, release-note text, action lozenges and labels, the update count, or list
 * filtering. One test replaces the fake Marketplace data partway through the run.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.marketplace.client.model.PaymentModel;
import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.upm.pageobjects.ManageExistingCategory;
import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import java.util.Date;

import org.joda.time.DateTime;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeVersion;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.buildPluginXml;
import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.defaultPluginName;
import static com.atlassian.upm.test.TestPlugins.INSTALLABLE;
import static com.atlassian.upm.test.TestUser.REGULAR_ADMIN;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.anyOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.emptyIterable;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@TestGroups(excludes = {"bamboo*", "fecru*"},
    reason = "UPM-1183 ui tests are disabled for bamboo and fecru")
public class UpdatePluginsReadOnlyTest extends UpmUiTestBase
{
    // Plugin key whose fake newer version, 9.0, carries a release date one year after the data is
    // built.
    private static final String pluginThatHasVersionBuiltInFuture = "temp-test-plugin-1";
    private static final String pluginThatHasVersionBuiltInFutureName = defaultPluginName(pluginThatHasVersionBuiltInFuture);

    // Plugin key whose fake 1.0 version is free and whose 1.1 version is paid via Atlassian.
    private static final String pluginThatHasFreeVersionAndPaidVersion = "temp-test-plugin-2";
    private static final String pluginThatHasFreeVersionAndPaidVersionName = defaultPluginName(pluginThatHasFreeVersionAndPaidVersion);

    // Number of updates the page is expected to report after the class setup, compared against
    // getUpdateCount().
    private static final int INITIAL_AVAILABLE_UPDATE_COUNT = 3;

    // Runs once, as the system administrator, before any test in the class.
    @ClassRule
    public static TestRule setupPlugins = TestRules.setupRule(asSysadmin,
        new RestTester.UnsafeTestTask()
        {
            @Override
            public void run(final RestTester.StateChangingOperations ops) throws Exception
            {
                // These two are installed before the fake overrides are set.
                ops.installPluginsAndVerify(TestPlugins.MARKETPLACE);
                ops.installPluginsAndVerify(TestPlugins.INSTALLABLE);

                ops.setFakeMpacOverrides(defaultUpdatablePlugins());
                // these two plugins are installed only after the overrides are in place
                ops.installPluginsAndVerify(pluginThatHasVersionBuiltInFuture);
                ops.installPluginsAndVerify(pluginThatHasFreeVersionAndPaidVersion);
            }
        });
    
    // Opens the plugin manager on the action-required category, where updatable plugins are
    // listed.
    private static PageState<PluginManager> testPage = PageState.pageState(PluginManager.class)
            .withPageParams(ManageExistingCategory.ACTION_REQUIRED);
    
    @Rule
    public TestRule pageRule = pageStateRule(testPage);

    // Builds the fake Marketplace catalogue. INSTALLABLE gets 1.0 and 1.1, and only 1.1's notes
    // contain a link. LEGACY_PLUGIN gets 1.0 and 1.1. The future-dated plugin gets 1.0 and 9.0,
    // both built from generated plugin XML for its key. The paid plugin comes from
    // updatableToPaid.
    private static MpacOverrides defaultUpdatablePlugins()
    {
        // Computed when the overrides are built, so 9.0 is always dated one year after the class
        // setup ran.
        Date futureDate = new DateTime().plusYears(1).toDate();

        return mpacOverrides()
                .plugins(fakePlugin(TestPlugins.INSTALLABLE).versions(

                        fakeVersion("1.0").releaseNotes("<p>v1.0 Release Notes</p>"),
                        fakeVersion("1.1").releaseNotes("<p>v1.1 Release Notes with <a href='http://test.url.com/'>Test Url</a></p>")

                    ),

                    fakePlugin(TestPlugins.LEGACY_PLUGIN).versions("1.0", "1.1"),

                    fakePlugin(pluginThatHasVersionBuiltInFuture)
                        .name(pluginThatHasVersionBuiltInFutureName).versions(
                            fakeVersion("1.0").pluginXml(buildPluginXml(pluginThatHasVersionBuiltInFuture)),
                            fakeVersion("9.0").pluginXml(buildPluginXml(pluginThatHasVersionBuiltInFuture)).releaseDate(futureDate)
                    ),

                    updatableToPaid(pluginThatHasFreeVersionAndPaidVersion, pluginThatHasFreeVersionAndPaidVersionName)
                );
    }

    // Returns a fake plugin whose 1.0 is FREE and 1.1 is PAID_VIA_ATLASSIAN. An installed 1.0
    // therefore has a paid update, which drives the paid lozenge, button and warning tests.
    private static MpacOverrides.Plugin updatableToPaid(String pluginKey, String pluginName)
    {
        return fakePlugin(pluginKey).name(pluginName).versions(
                fakeVersion("1.0").pluginXml(buildPluginXml(pluginKey)).marketplaceType(PaymentModel.FREE),
                fakeVersion("1.1").pluginXml(buildPluginXml(pluginKey)).marketplaceType(PaymentModel.PAID_VIA_ATLASSIAN)
        );
    }

    @Test
    public void installableTestPluginIsUpdatableForSysadmin()
    {
        assertTrue(testPage.getPage().containsUpdatable(INSTALLABLE));
    }

    @Test
    public void installableTestPluginIsNotUpdatableForAdmin()
    {
        // Switches the shared page to a regular admin. The same plugin shown as updatable to the
        // sysadmin must then not be offered as an update.
        testPage.changeUser(REGULAR_ADMIN);

        assertFalse(testPage.getPage().containsUpdatable(INSTALLABLE));
    }

    @Test
    public void verifyPluginHasAvailablePluginVersion() throws Exception
    {
        // 1.1 is the higher of the two fake versions registered for INSTALLABLE.
        assertThat(testPage.getPage().getPlugin(INSTALLABLE).openPluginDetails().getAvailablePluginVersion(), is(equalTo("1.1")));
    }

    @Test
    public void updateMessageContainsReleaseNotesWithLinkText() throws Exception
    {
        // The expected text is the 1.1 release notes with markup removed. "<p>v1.1 Release Notes
        // with <a ...>Test Url</a></p>" is shown as "v1.1 Release Notes with Test Url", keeping
        // the link text but dropping the URL.
        assertThat(testPage.getPage().getPlugin(INSTALLABLE).openPluginDetails()
            .getAvailablePluginReleaseNotes(), is(equalTo("v1.1 Release Notes with Test Url")));
    }

    @Test
    public void updateMessageContainsWorkingLink() throws Exception
    {
        assertThat(testPage.getPage().getPlugin(INSTALLABLE).openPluginDetails()
            .getAvailablePluginReleaseNotesLink(), is(equalTo("http://test.url.com/")));
    }

    @Test
    public void summaryIsDisplayedIfNoReleaseNotesAvailable() throws Exception
    {
        // Replaces the fake catalogue with one where only INSTALLABLE is listed and its 1.1 has a
        // summary but no release notes. The details view is expected to fall back to that summary.
        asSysadmin.ops.setFakeMpacOverrides(
            mpacOverrides()
                .plugins(fakePlugin(TestPlugins.INSTALLABLE)
                    .versions(
                        fakeVersion("1.0").releaseNotes("<p>v1.0 Release Notes</p>"),
                        fakeVersion("1.1").summary("Test Summary")
                    )
                )
        );

        assertThat(testPage.getPage().getPlugin(INSTALLABLE).openPluginDetails()
            .getAvailablePluginReleaseNotes(), is(equalTo("Test Summary")));
    }

    @Test
    public void verifyPluginHasInstalledPluginVersion() throws Exception
    {
        // The installed copy of INSTALLABLE is expected to be version 1.0.
        assertThat(testPage.getPage().getPlugin(INSTALLABLE).openPluginDetails().getInstalledPluginVersion(), is(equalTo("1.0")));
    }

    @Test
    public void verifyUpdatablePluginHasUpdateAvailableLozenge() throws Exception
    {
        assertThat(testPage.getPage().getPlugin(INSTALLABLE).getPrimaryActionLozengeText(), is(equalTo("UPDATE AVAILABLE")));
    }

    @Test
    public void verifyUpdatableToPaidPluginHasPaidUpdateAvailableLozenge() throws Exception
    {
        assertThat(testPage.getPage().getPlugin(pluginThatHasFreeVersionAndPaidVersion)
            .getPrimaryActionLozengeText(), is(equalTo("PAID UPDATE AVAILABLE")));
    }

    @Test
    public void verifyUpdatableToPaidPluginHasPaidUpdatePrimaryAction() throws Exception
    {
        assertThat(testPage.getPage().getPlugin(pluginThatHasFreeVersionAndPaidVersion)
            .getPrimaryActionRowButtonText(), is(equalTo("Paid update")));
    }

    @Test
    public void verifyUpdatableToPaidPluginHasWarningMessage() throws Exception
    {
        assertThat(testPage.getPage().getPlugin(pluginThatHasFreeVersionAndPaidVersion)
            .openPluginDetails().getMessage().getText(), is(equalTo(
                "You may update this add-on but the newest version isn't free. " +
                "You can purchase a license through Atlassian.")));
    }

    @Test
    public void verifyUpmKnowsHowManyPluginsHaveUpdates()
    {
        // This must equal INITIAL_AVAILABLE_UPDATE_COUNT.
        assertThat(testPage.getPage().getUpdateCount(), is(equalTo(INITIAL_AVAILABLE_UPDATE_COUNT)));
    }

    @Test
    public void filteringOnlyShowsPluginsThatMatchFilterValueOnUpdateTab()
    {
        testPage.getPage().filterPluginList("Test");
        // Requiring a non-empty list stops the everyItem check from passing when the filter hides
        // every plugin. Either capitalisation of "test" counts as a match.
        assertThat(testPage.getPage().getHeadings(), allOf(
            not(emptyIterable()), everyItem(anyOf(containsString("test"), containsString("Test")))));
    }

    @Test
    public void filteringWithTextNotContainedInListHidesAllPluginsOnUpdateTab()
    {
        testPage.getPage().filterPluginList("ThisIsARandomText");
        // A filter string that appears in no plugin heading should leave no headings shown.
        assertThat(testPage.getPage().getHeadings(), emptyIterable());
    }
}
