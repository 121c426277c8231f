/*
 * Integration tests that check when the plugin manager's update check job installs a newer plugin
 * version by itself. Each test sets fake marketplace data offering an old version 1.0 and a new
 * version 1.1, varying the auto-update flag, the marketplace type, remotable scopes or the release
 * date, and may install the plugin first. It then calls runUpdateJob and asserts the installed
 * version, audit log entries, notifications or the bundle id. A JUnit rule turns auto-update on
 * before every test, so a test that expects no install must switch that off or leave out some
 * other precondition itself.
 */
package it.com.tormevex.upm.integrationtests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.marketplace.client.model.MarketplaceType;
import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.marketplace.fake.data.PluginXmlBuilder;
import com.atlassian.sal.usercompatibility.UserKey;
import com.atlassian.upm.notification.NotificationType;
import com.atlassian.upm.notification.rest.representations.NotificationGroupRepresentation;
import com.atlassian.upm.schedule.PluginUpdateCheckJob;
import com.atlassian.upm.test.RestTester.NonUndoableStateChangingOperations;
import com.atlassian.upm.test.RestTester.NonUndoableTestTask;
import com.atlassian.upm.test.RestTester.StateChangingOperations;
import com.atlassian.upm.test.RestTester.UnsafeTestTask;
import com.atlassian.upm.test.TestNotificationRepresentationBuilders.NotificationGroupRepresentationBuilder;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.TestRepresentationBuilder.UpmSettingsRepresentationBuilder;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.atlassian.upm.test.rule.TestRules;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeVersion;
import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.buildPluginXml;
import static com.atlassian.upm.test.TestPlugins.REMOTABLE_FREE_JSON;
import static com.atlassian.upm.test.TestPlugins.REMOTABLE_FREE_XML_TO_JSON;
import static com.atlassian.upm.test.TestPlugins.UPM;
import static com.atlassian.upm.test.UpmIntegrationMatchers.feedEntries;
import static com.atlassian.upm.test.UpmIntegrationMatchers.stringValue;
import static it.com.tormevex.upm.integrationtests.SelfUpdateIntegrationTest.resetDependentPluginsIfNecessary;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;

public class AutoUpdateIntegrationTest extends UpmResourceTestBase
{
    /**
     * Key of the throwaway plugin that the fake marketplace serves and the tests install;
     * availableFreeToPaidUpdateWithAutoUpdateFlagIsNotInstalled hides it with a local of the same
     * name.
     */
    private static final String pluginKey = "temp-test-plugin";
    /**
     * Display name built from the key by the same builder class whose buildPluginXml creates the
     * plugin descriptors below; it names the fake listing for pluginKey.
     */
    private static final String pluginName = PluginXmlBuilder.defaultPluginName(pluginKey);
    /**
     * Version that every fake listing offers as the current one, and the value the tests expect to
     * remain when an update is refused.
     */
    private static final String OLD_VERSION = "1.0";
    /**
     * Version flagged for auto-update in the fake listings; tests that expect the update to be
     * installed assert this value or the literal 1.1.
     */
    private static final String NEW_VERSION = "1.1";
    
    /**
     * Runs once after all tests in the class, including
     * availableUpmUpdateWithAutoUpdateFlagIsInstalled, which replaces the manager's own bundle; it
     * reuses the helper from SelfUpdateIntegrationTest.
     */
    @AfterClass
    public static void fixDependentPluginStateInBuggyProducts() throws Exception
    {
        resetDependentPluginsIfNecessary();
    }

    /**
     * Runs as sysadmin before each test and enables auto-update, so tests that need it off, like
     * autoUpdatesAreNotInstalledIfAutoUpdateIsDisabled, must override the setting after the rule
     * has run.
     */
    @Rule
    public TestRule enableAutoUpdateForEachTest = TestRules.setupRule(asSysadmin, new UnsafeTestTask()
    {
        public void run(StateChangingOperations ops) throws Exception
        {
            ops.setUpmSettings(new UpmSettingsRepresentationBuilder().autoUpdateEnabled(true).build());
        }
    });
    
    @Test
    public void autoUpdatesAreNotInstalledInSafeMode() throws Exception
    {
        // Only advertises 1.1 with the flag set; the bundled plugin is expected to be at 1.0
        // already, so nothing is installed here.
        setupAvailableAutoUpdate(TestPlugins.UPDATABLE_BUNDLED.getKey(), true);
        // Safe mode is entered after the listing is configured, so with the flag set and
        // auto-update on it is the only thing left to keep the version at 1.0.
        asSysadmin.ops.enterSafeMode();
        runUpdateJob();
        assertThat(asSysadmin.tester.getPlugin(TestPlugins.UPDATABLE_BUNDLED).getVersion(), equalTo("1.0"));
    }

    @Test
    public void autoUpdatesAreNotInstalledIfAutoUpdateIsDisabled() throws Exception
    {
        setupAvailableAutoUpdate(TestPlugins.UPDATABLE_BUNDLED.getKey(), true);
        // Overrides the setting the rule applied, leaving the disabled setting as the only reason
        // for the update to be skipped.
        asSysadmin.ops.setUpmSettings(new UpmSettingsRepresentationBuilder().autoUpdateEnabled(false).build());
        runUpdateJob();
        assertThat(asSysadmin.tester.getPlugin(TestPlugins.UPDATABLE_BUNDLED).getVersion(), equalTo("1.0"));
    }
    
    @Test
    public void availableUpdateWithoutAutoUpdateFlagIsNotInstalled() throws Exception
    {
        // The listing offers 1.1 but with the auto-update flag false, so the job should leave the
        // bundled plugin at 1.0.
        setupAvailableAutoUpdate(TestPlugins.UPDATABLE_BUNDLED.getKey(), false);
        runUpdateJob();
        assertThat(asSysadmin.tester.getPlugin(TestPlugins.UPDATABLE_BUNDLED).getVersion(), equalTo("1.0"));
    }
    
    @Test
    public void availableUpdateWithAutoUpdateFlagIsInstalled() throws Exception
    {
        // Installs 1.0 from the fake listing and waits for follow-up jobs, so the update job below
        // starts from a settled install.
        installFakePluginAndSetupAvailableAutoUpdate();
        runUpdateJob();
        assertThat(asSysadmin.tester.getPlugin(pluginKey).getVersion(), equalTo(NEW_VERSION));
    }

    @Test
    public void availableFreeToPaidUpdateWithAutoUpdateFlagIsNotInstalled() throws Exception
    {
        // Separate key so this plugin's fake listing and install do not clash with the shared
        // temp-test-plugin.
        String pluginKey = "free-updatable-to-paid";
        // Installs a FREE 1.0 whose flagged 1.1 is PAID_VIA_ATLASSIAN; the job is expected to skip
        // it because of that type change.
        installFreePluginWithAvailablePaidUpdateAndSetupAutoUpdate(pluginKey);
        runUpdateJob();
        assertThat(asSysadmin.tester.getPlugin(pluginKey).getVersion(), equalTo("1.0"));
    }

    @Test
    @TestGroups(value = {"jira", "confluence"}, reason = "Only JIRA OD and Conf OD support remotable plugin installation")
    public void remotableAvailableFreeToPaidUpdateWithAutoUpdateFlagAddsFailureAuditLogMessages() throws Exception
    {
        // On-demand mode is needed before the remotable install, and it also sends runUpdateJob
        // down its triggerUpdateCheckJob branch.
        asSysadmin.ops.setIsOnDemand(true);
        asSysadmin.ops.installRemotablePluginAndWaitForCompletion(REMOTABLE_FREE_JSON);
        // Only the listing changes here; the remotable plugin was already installed by the line
        // above, so this helper does not install anything.
        setupFreeToPaidAvailableAutoUpdate(REMOTABLE_FREE_JSON.getKey());
        // The audit log is purged after the install and before the job, so the assertions below
        // only match entries written by the update attempt.
        asSysadmin.tester.runUnsafely(new NonUndoableTestTask()
        {
            public void run(NonUndoableStateChangingOperations ops) throws Exception
            {
                ops.purgeAuditLogFeed();
            }
        });
        runUpdateJob();
        // Requires two separate entries that both mention the plugin key: one recording the
        // attempt and one saying permission is needed.
        assertThat(asSysadmin.tester.getAuditLogFeed(),
                feedEntries().is(allOf(
                        hasItem(stringValue().is(allOf(containsString(REMOTABLE_FREE_JSON.getKey()),
                                containsString("failed to automatically update because it needs your permission first")))),
                        hasItem(stringValue().is(allOf(containsString(REMOTABLE_FREE_JSON.getKey()),
                                containsString("Attempted automatic update of add-on"))))))
        );
    }

    @Test
    @TestGroups(value = {"jira", "confluence"}, reason = "Only JIRA OD and Conf OD support remotable plugin installation")
    public void remotableAvailableScopeIncreaseUpdateWithAutoUpdateFlagAddsFailureAuditLogMessages() throws Exception
    {
        asSysadmin.ops.setIsOnDemand(true);
        asSysadmin.ops.installRemotablePluginAndWaitForCompletion(REMOTABLE_FREE_JSON);
        // Scopes grow from read to read plus write, a scope increase that should produce the same
        // two audit entries as the free-to-paid case.
        setupAvailableAutoUpdateWithScopes(REMOTABLE_FREE_JSON.getKey(), ImmutableList.of("read"), ImmutableList.of("read", "write"));
        asSysadmin.tester.runUnsafely(new NonUndoableTestTask()
        {
            public void run(NonUndoableStateChangingOperations ops) throws Exception
            {
                ops.purgeAuditLogFeed();
            }
        });
        runUpdateJob();
        assertThat(asSysadmin.tester.getAuditLogFeed(),
                feedEntries().is(allOf(
                        hasItem(stringValue().is(allOf(containsString(REMOTABLE_FREE_JSON.getKey()),
                                containsString("failed to automatically update because it needs your permission first")))),
                        hasItem(stringValue().is(allOf(containsString(REMOTABLE_FREE_JSON.getKey()),
                                containsString("Attempted automatic update of add-on"))))))
        );

    }

    @Test
    @TestGroups(value = {"jira", "confluence"}, reason = "Only JIRA OD and Conf OD support remotable plugin installation")
    public void remotableAvailableFreeToPaidUpdateWithAutoUpdateFlagIsNotInstalled() throws Exception
    {
        asSysadmin.ops.setIsOnDemand(true);
        asSysadmin.ops.installRemotablePluginAndWaitForCompletion(REMOTABLE_FREE_JSON);
        setupFreeToPaidAvailableAutoUpdate(REMOTABLE_FREE_JSON.getKey());
        runUpdateJob();
        assertThat(asSysadmin.tester.getPlugin(REMOTABLE_FREE_JSON).getVersion(), equalTo("1.0"));
    }

    @Test
    @TestGroups(value = {"jira", "confluence"}, reason = "Only JIRA OD and Conf OD support remotable plugin installation")
    public void remotableAvailableUpdateWithAutoUpdateFlagIsInstalled() throws Exception
    {
        asSysadmin.ops.setIsOnDemand(true);
        asSysadmin.ops.installRemotablePluginAndWaitForCompletion(REMOTABLE_FREE_JSON);
        // Uses the TestPlugins overload, which sets no plugin descriptor on either version, unlike
        // setupAvailableAutoUpdate.
        setupNoncustomAvailableAutoUpdate(REMOTABLE_FREE_JSON, true);
        runUpdateJob();
        assertThat(asSysadmin.tester.getPlugin(REMOTABLE_FREE_JSON).getVersion(), equalTo("1.1"));
    }

    @Test
    @TestGroups(value = {"jira", "confluence"}, reason = "Only JIRA OD and Conf OD support remotable plugin installation")
    public void remotableAvailableUpdateWithoutScopeChangeIsInstalled() throws Exception
    {
        asSysadmin.ops.setIsOnDemand(true);
        asSysadmin.ops.installRemotablePluginAndWaitForCompletion(REMOTABLE_FREE_JSON);
        // The same scope list on both versions, so nothing new needs approval and the update is
        // expected to go through.
        setupAvailableAutoUpdateWithScopes(REMOTABLE_FREE_JSON.getKey(), ImmutableList.of("read", "write"), ImmutableList.of("read", "write"));
        runUpdateJob();
        assertThat(asSysadmin.tester.getPlugin(REMOTABLE_FREE_JSON).getVersion(), equalTo("1.1"));
    }

    @Test
    @TestGroups(value = {"jira", "confluence"}, reason = "Only JIRA OD and Conf OD support remotable plugin installation")
    public void remotableAvailableUpdateWithScopeIncreaseIsNotInstalled() throws Exception
    {
        asSysadmin.ops.setIsOnDemand(true);
        asSysadmin.ops.installRemotablePluginAndWaitForCompletion(REMOTABLE_FREE_JSON);
        // Adding admin to an existing read and write set is an increase, so the plugin is expected
        // to stay at 1.0.
        setupAvailableAutoUpdateWithScopes(REMOTABLE_FREE_JSON.getKey(), ImmutableList.of("read", "write"), ImmutableList.of("read", "write", "admin"));
        runUpdateJob();
        assertThat(asSysadmin.tester.getPlugin(REMOTABLE_FREE_JSON).getVersion(), equalTo("1.0"));
    }

    @Test
    @TestGroups(value = {"jira", "confluence"}, reason = "Only JIRA OD and Conf OD support remotable plugin installation")
    public void xmlRemotableAvailableJsonUpdateWithScopeIncreaseIsInstalled() throws Exception
    {
        asSysadmin.ops.setIsOnDemand(true);
        asSysadmin.ops.installRemotablePluginAndWaitForCompletion(REMOTABLE_FREE_XML_TO_JSON);
        // Goes from an empty scope list to three scopes, yet 1.1 is expected; this differs from
        // remotableAvailableUpdateWithScopeIncreaseIsNotInstalled only in the plugin used,
        // REMOTABLE_FREE_XML_TO_JSON.
        setupAvailableAutoUpdateWithScopes(REMOTABLE_FREE_XML_TO_JSON.getKey(),
                ImmutableList.<String>of(),
                ImmutableList.of("read", "write", "admin"));
        runUpdateJob();
        assertThat(asSysadmin.tester.getPlugin(REMOTABLE_FREE_XML_TO_JSON).getVersion(), equalTo("1.1"));
    }

    @Test
    @TestGroups(value = {"jira", "confluence"}, reason = "Only JIRA OD and Conf OD support remotable plugin installation")
    public void remotableAvailableUpdateWithScopeDecreaseIsInstalled() throws Exception
    {
        asSysadmin.ops.setIsOnDemand(true);
        asSysadmin.ops.installRemotablePluginAndWaitForCompletion(REMOTABLE_FREE_JSON);
        // Dropping admin is a decrease; removing permissions does not block the update.
        setupAvailableAutoUpdateWithScopes(REMOTABLE_FREE_JSON.getKey(), ImmutableList.of("read", "write", "admin"), ImmutableList.of("read", "write"));
        runUpdateJob();
        assertThat(asSysadmin.tester.getPlugin(REMOTABLE_FREE_JSON).getVersion(), equalTo("1.1"));
    }

    @Test
    @TestGroups(value = {"jira", "confluence"}, reason = "Only JIRA OD and Conf OD support remotable plugin installation")
    public void remotableAvailableUpdateWithScopeReplacedIsNotInstalled() throws Exception
    {
        asSysadmin.ops.setIsOnDemand(true);
        asSysadmin.ops.installRemotablePluginAndWaitForCompletion(REMOTABLE_FREE_JSON);
        // The count stays at three but project_admin is swapped for space_admin; the new scope
        // counts as added, so the update is refused.
        setupAvailableAutoUpdateWithScopes(REMOTABLE_FREE_JSON.getKey(), ImmutableList.of("read", "write", "project_admin"), ImmutableList.of("read", "write", "space_admin"));
        runUpdateJob();
        assertThat(asSysadmin.tester.getPlugin(REMOTABLE_FREE_JSON).getVersion(), equalTo("1.0"));
    }

    @Test
    @TestGroups(value = {"jira", "confluence"}, reason = "Only JIRA OD and Conf OD support remotable plugin installation")
    public void xmlRemotableAvailableJsonUpdateWithScopeReplacedIsInstalled() throws Exception
    {
        asSysadmin.ops.setIsOnDemand(true);
        asSysadmin.ops.installRemotablePluginAndWaitForCompletion(REMOTABLE_FREE_XML_TO_JSON);
        // The same swap as remotableAvailableUpdateWithScopeReplacedIsNotInstalled, but the
        // XML-to-JSON plugin is expected to update anyway.
        setupAvailableAutoUpdateWithScopes(REMOTABLE_FREE_XML_TO_JSON.getKey(),
                ImmutableList.of("read", "write", "project_admin"),
                ImmutableList.of("read", "write", "space_admin"));
        runUpdateJob();
        assertThat(asSysadmin.tester.getPlugin(REMOTABLE_FREE_XML_TO_JSON).getVersion(), equalTo("1.1"));
    }

    @Test
    @TestGroups(excludes = "refapp*", reason = "Refapp doesn't support timebomb licenses")
    public void availableUpdateIsNotInstalledIfLicenseWouldBecomeInvalid() throws Exception
    {
        // The new version gets a release date 10 days ahead; together with the fixed license
        // below, the test expects the update to be refused.
        DateTime future = new DateTime().plusDays(10);
        // The listing must exist before the install, since installPluginAndWaitForCompletion
        // installs pluginKey from the fake marketplace data.
        asSysadmin.ops.setFakeMpacOverrides(availableAutoUpdateWithReleaseDate(future));
        asSysadmin.ops.installPluginAndWaitForCompletion(pluginKey);
        // The license is forced after the install; the companion test uses the same license
        // string, so the release date is the only difference between the two tests.
        asSysadmin.ops.forceSetLicense(pluginKey, "AAABEg0ODAoPeNpdj1trwkAQhd/3Vyz0rRBJoqFV2AdtQi31Emy0xbcxTtKlm9mwl7T++1olIH088\n" +
                "zEf59wVHvkSTjx85FEyiceT4QPP04LHYRSzVvlakh3cD1a+OaBZVzNoDlpvsNEOpzWSsyJOWIq2N\n" +
                "LJ1UpMo0DquZIlkkVfa8KuEH7FDpVs0lvWyrT0nkbAng/D3m4JDEUdRHISjIEpY1oHyFyIqUBZv+\n" +
                "kDpZIfCGY9sCZIcElCJ2U8rzeniyYdztjY1kLRXxdQpsFYCsTc0HZqXVMyex0Xwsd2Ngtf9fh7Mw\n" +
                "uidLa7Vz3RLX6S/qb/cuD0p2UiHx54VpxZX0KBIs122WOfZhuXelJ9g8f+oX9UrffwwLAIUJNHno\n" +
                "hW0np2gOUoo0JylnriNs/0CFB7JhSGwBh6OCuLZWNH3W+FBoP3DX02dt");
        runUpdateJob();
        assertThat(asSysadmin.tester.getPlugin(pluginKey).getVersion(), equalTo("1.0"));
    }
    
    @Test
    @TestGroups(excludes = "refapp*", reason = "Refapp doesn't support timebomb licenses")
    public void availableUpdateIsInstalledIfLicenseWillNotBecomeInvalid() throws Exception
    {
        DateTime now = new DateTime();
        // Release date is the current time, unlike the 10-days-ahead date in the previous test,
        // and 1.1 is expected to be installed.
        asSysadmin.ops.setFakeMpacOverrides(availableAutoUpdateWithReleaseDate(now));
        asSysadmin.ops.installPluginAndWaitForCompletion(pluginKey);
        asSysadmin.ops.forceSetLicense(pluginKey, "AAABEg0ODAoPeNpdj1trwkAQhd/3Vyz0rRBJoqFV2AdtQi31Emy0xbcxTtKlm9mwl7T++1olIH088\n" +
                "zEf59wVHvkSTjx85FEyiceT4QPP04LHYRSzVvlakh3cD1a+OaBZVzNoDlpvsNEOpzWSsyJOWIq2N\n" +
                "LJ1UpMo0DquZIlkkVfa8KuEH7FDpVs0lvWyrT0nkbAng/D3m4JDEUdRHISjIEpY1oHyFyIqUBZv+\n" +
                "kDpZIfCGY9sCZIcElCJ2U8rzeniyYdztjY1kLRXxdQpsFYCsTc0HZqXVMyex0Xwsd2Ngtf9fh7Mw\n" +
                "uidLa7Vz3RLX6S/qb/cuD0p2UiHx54VpxZX0KBIs122WOfZhuXelJ9g8f+oX9UrffwwLAIUJNHno\n" +
                "hW0np2gOUoo0JylnriNs/0CFB7JhSGwBh6OCuLZWNH3W+FBoP3DX02dt");
        runUpdateJob();
        assertThat(asSysadmin.tester.getPlugin(pluginKey).getVersion(), equalTo("1.1"));
    }
    
    /**
     * Builds the same two-version listing as installFakePluginAndSetupAvailableAutoUpdate, adding
     * a release date to 1.1 only; it neither applies the overrides nor installs anything.
     */
    private MpacOverrides availableAutoUpdateWithReleaseDate(DateTime releaseDate)
    {
        return MpacOverrides.mpacOverrides().plugins(
                fakePlugin(pluginKey).name(pluginName)
                    .versions(fakeVersion(OLD_VERSION).pluginXml(buildPluginXml(pluginKey)),
                              fakeVersion(NEW_VERSION).pluginXml(buildPluginXml(pluginKey)).autoUpdateAllowed(true).releaseDate(releaseDate.toDate()))
                );
    }

    @Test
    public void notificationIsAddedAfterAutoUpdate() throws Exception
    {
        // Calls get() on the returned value, so the sysadmin must have a user key for this test to
        // run.
        UserKey sysAdmin = asSysadmin.tester.getUserKey().get();

        installFakePluginAndSetupAvailableAutoUpdate();
        runUpdateJob();

        NotificationGroupRepresentation notifications = asSysadmin.tester
                .getNotifications(sysAdmin, NotificationType.AUTO_UPDATED_PLUGIN)
                .getEntity(NotificationGroupRepresentation.class);

        // Exactly one auto-update notification is expected for the single plugin updated by the
        // job.
        assertThat(notifications.getNotificationCount(), equalTo(1));

        // Marks the group dismissed after the check, so no undismissed auto-update notification is
        // left for other tests.
        asSysadmin.tester.updateNotificationType(sysAdmin, NotificationType.AUTO_UPDATED_PLUGIN, new NotificationGroupRepresentationBuilder()
                .dismissed(true)
                .build());
    }

    @Test
    public void availableUpmUpdateWithAutoUpdateFlagIsInstalled() throws Exception
    {
        // The installed manager version becomes the listing's old version and 99.0 its new one, so
        // the offer is newer than whatever is installed.
        String upmVersion = asSysadmin.tester.getPlugin(UPM).getVersion();
        asSysadmin.ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides().plugins(
                fakePlugin(UPM).name(pluginName)
                        .versions(fakeVersion(upmVersion),
                                fakeVersion("99.0").autoUpdateAllowed(true))
        ));

        // The bundle id is read before the job; a changed id afterwards is this test's evidence of
        // self-update, and no version is compared.
        long oldBundleId = asSysadmin.tester.getUpmBundleId();
        
        runUpdateJob();

        // The retrying lookup is used after the job, when the bundle has been replaced; the plain
        // lookup is used before it.
        long newBundleId = asSysadmin.tester.getUpmBundleIdWithRetries();
        assertThat(newBundleId, not(equalTo(oldBundleId)));

        // Waits for jobs the self-update started, so they finish within this test.
        asSysadmin.ops.waitForTriggeredJobs();
    }
    
    /**
     * The parameter hides the field of the same name; no name is set, only 1.1 gets a plugin
     * descriptor, and the flag on 1.1 is whatever available says.
     */
    private void setupAvailableAutoUpdate(String pluginKey, boolean available) throws Exception
    {
        asSysadmin.ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides().plugins(
                fakePlugin(pluginKey)
                        .versions(fakeVersion(OLD_VERSION),
                                fakeVersion(NEW_VERSION).pluginXml(buildPluginXml(pluginKey)).autoUpdateAllowed(available))
        ));
    }

    private void setupNoncustomAvailableAutoUpdate(TestPlugins plugin, boolean available) throws Exception
    {
        asSysadmin.ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides().plugins(
                fakePlugin(plugin)
                        .versions(fakeVersion(OLD_VERSION),
                                fakeVersion(NEW_VERSION).autoUpdateAllowed(available))
        ));
    }

    /**
     * Sets the overrides before installing because the install takes version 1.0 from this fake
     * listing; the wait lets install-triggered jobs finish before any update check.
     */
    private void installFakePluginAndSetupAvailableAutoUpdate() throws Exception
    {
        asSysadmin.ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides().plugins(
                fakePlugin(pluginKey).name(pluginName)
                        .versions(fakeVersion(OLD_VERSION).pluginXml(buildPluginXml(pluginKey)), 
                                fakeVersion(NEW_VERSION).pluginXml(buildPluginXml(pluginKey)).autoUpdateAllowed(true))
        ));
        
        asSysadmin.ops.installPluginAndWaitForCompletion(pluginKey);
        asSysadmin.ops.waitForTriggeredJobs();
    }

    /**
     * Only rewrites the listing, with 1.1 typed PAID_VIA_ATLASSIAN and flagged; callers install
     * the plugin themselves, as the remotable tests do first.
     */
    private void setupFreeToPaidAvailableAutoUpdate(String pluginKey) throws Exception
    {
        asSysadmin.ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides().plugins(
                fakePlugin(pluginKey).name(PluginXmlBuilder.defaultPluginName(pluginKey))
                        .versions(fakeVersion(OLD_VERSION),
                                fakeVersion(NEW_VERSION).pluginXml(buildPluginXml(pluginKey))
                                        .marketplaceType(MarketplaceType.PAID_VIA_ATLASSIAN)
                                        .autoUpdateAllowed(true))
        ));
    }

    /**
     * Unlike setupFreeToPaidAvailableAutoUpdate, marks 1.0 explicitly FREE, gives it a descriptor
     * and installs it, then waits for jobs the install triggered.
     */
    private void installFreePluginWithAvailablePaidUpdateAndSetupAutoUpdate(String pluginKey) throws Exception
    {
        asSysadmin.ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides().plugins(
                fakePlugin(pluginKey).name(PluginXmlBuilder.defaultPluginName(pluginKey))
                        .versions(fakeVersion(OLD_VERSION).pluginXml(buildPluginXml(pluginKey)).marketplaceType(MarketplaceType.FREE),
                                fakeVersion(NEW_VERSION).pluginXml(buildPluginXml(pluginKey))
                                        .marketplaceType(MarketplaceType.PAID_VIA_ATLASSIAN)
                                        .autoUpdateAllowed(true))
        ));

        asSysadmin.ops.installPluginAndWaitForCompletion(pluginKey);
        asSysadmin.ops.waitForTriggeredJobs();
    }

    /**
     * Both versions are remotable and only 1.1 is flagged; with no descriptor set, the two scope
     * lists are the only difference between the versions.
     */
    private void setupAvailableAutoUpdateWithScopes(String pluginKey, Iterable<String> v1Scopes, Iterable<String> v2Scopes) throws Exception
    {
        asSysadmin.ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides().plugins(
            fakePlugin(pluginKey).name(PluginXmlBuilder.defaultPluginName(pluginKey))
                    .versions(fakeVersion(OLD_VERSION).remotable(true).scopes(v1Scopes),
                              fakeVersion(NEW_VERSION).remotable(true).scopes(v2Scopes).autoUpdateAllowed(true))
        ));
    }

    /**
     * Runs the update check as sysadmin and blocks until triggered jobs finish, so callers can
     * assert on the result right away.
     */
    private void runUpdateJob() throws Exception
    {
        // An absent on-demand answer counts as false, which selects the scheduled-job branch
        // below.
        if (asSysadmin.tester.isOnDemand().getOrElse(false)) {
            asSysadmin.tester.runUnsafely(new NonUndoableTestTask()
            {
                @Override
                public void run(NonUndoableStateChangingOperations ops) throws Exception
                {
                    // On-demand instances are triggered through the dedicated update-check
                    // operation rather than by job class.
                    ops.triggerUpdateCheckJob();
                    ops.waitForTriggeredJobs();
                }
            });
        } else {
            asSysadmin.tester.runUnsafely(new NonUndoableTestTask()
            {
                @Override
                public void run(NonUndoableStateChangingOperations ops) throws Exception
                {
                    // Other instances fire the scheduled PluginUpdateCheckJob directly; both
                    // branches then wait in the same way.
                    ops.triggerScheduledJob(PluginUpdateCheckJob.class);
                    ops.waitForTriggeredJobs();
                }
            });
        }
    }
}
