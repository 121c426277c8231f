/*
 * Integration tests for the scheduled plugin update check. Each test gives a fake Marketplace
 * listing (MpacOverrides) that offers versions 1.0 and 1.1 of a plugin. It then triggers
 * PluginUpdateCheckJob through runUpdateJob and asserts which version is installed afterwards. A
 * JUnit rule turns auto-update on in the UPM settings before every test. Tests that need
 * auto-update off, or need safe mode, open a scoped change with try-with-resources and assert
 * inside it. Cases cover the per-version auto-update flag, safe mode, a free-to-paid update,
 * release dates combined with forced licenses, the notification after an update, and an update of
 * UPM itself.
 */
package it.com.tormevex.upm.integrationtests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.marketplace.fake.data.PluginXmlBuilder;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.upm.notification.NotificationType;
import com.atlassian.upm.notification.rest.representations.NotificationGroupRepresentation;
import com.atlassian.upm.schedule.PluginUpdateCheckJob;
import com.atlassian.upm.test.PluginVersion;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.RestTester.InstallParams;
import com.atlassian.upm.test.TestNotificationRepresentationBuilders;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.TestRepresentationBuilder.UpmSettingsRepresentationBuilder;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.marketplace.client.model.PaymentModel.FREE;
import static com.atlassian.marketplace.client.model.PaymentModel.PAID_VIA_ATLASSIAN;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeVersion;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.buildPluginXml;
import static com.atlassian.upm.test.TestPlugins.UPM;
import static it.com.tormevex.upm.integrationtests.SelfUpdateIntegrationTest.resetDependentPluginsIfNecessary;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.not;

public class AutoUpdateIntegrationTest extends UpmResourceTestBase {
    private static final String pluginKey = "temp-test-plugin";
    private static final String pluginName = PluginXmlBuilder.defaultPluginName(pluginKey);

    /**
     * Tests expect OLD_VERSION when the update is held back and NEW_VERSION when it is installed.
     * The helpers write the literals "1.0" and "1.1", which must stay in step with these
     * constants.
     */
    private static final String OLD_VERSION = "1.0";
    private static final String NEW_VERSION = "1.1";

    @Rule
    public TestRule enableAutoUpdateForEachTest = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask() {
        @Override
        public void run(RestTester.StateChangingOperations ops) throws Exception {
            ops.setUpmSettings(
                new UpmSettingsRepresentationBuilder()
                .autoUpdateEnabled(true)
                .build()
            );
        }
    });

    @AfterClass
    public static void fixDependentPluginStateInBuggyProducts() throws Exception {
        // Runs once after all tests in the class, reusing the reset from
        // SelfUpdateIntegrationTest.
        resetDependentPluginsIfNecessary();
    }

    @Test
    public void autoUpdatesAreNotInstalledInSafeMode() throws Exception {
        // Version 1.1 is offered with the flag and auto-update is on, so safe mode is the only
        // reason left for the version to stay unchanged. The assertion assumes the bundled plugin
        // is already at 1.0.
        setupAvailableAutoUpdate(TestPlugins.UPDATABLE_BUNDLED.getKey(), true);
        // runUpdateJob and the assertion must stay inside this block, where the safe-mode change
        // is in force.
        try (RestTester.StateChangingOperations state = asSysadmin.tester.openChanges(RestTester.StateChangingOperations::enterSafeMode)) {
            runUpdateJob();

            assertThat(asSysadmin.tester.getPlugin(TestPlugins.UPDATABLE_BUNDLED).getVersion(), equalTo(OLD_VERSION));
        }
    }

    @Test
    public void autoUpdatesAreNotInstalledIfAutoUpdateIsDisabled() throws Exception {
        setupAvailableAutoUpdate(TestPlugins.UPDATABLE_BUNDLED.getKey(), true);

        // Disables auto-update only for the life of this block, overriding what the rule set.
        try (RestTester.StateChangingOperations state = asSysadmin.tester.openChanges(ops -> ops.setUpmSettings(
            new UpmSettingsRepresentationBuilder()
                .autoUpdateEnabled(false)
                .build()
        ))) {
            runUpdateJob();

            assertThat(asSysadmin.tester.getPlugin(TestPlugins.UPDATABLE_BUNDLED).getVersion(), equalTo(OLD_VERSION));
        }
    }

    @Test
    public void availableUpdateWithoutAutoUpdateFlagIsNotInstalled() throws Exception {
        // With false, version 1.1 is listed without the auto-update flag while auto-update itself
        // stays enabled by the rule.
        setupAvailableAutoUpdate(TestPlugins.UPDATABLE_BUNDLED.getKey(), false);

        runUpdateJob();

        assertThat(asSysadmin.tester.getPlugin(TestPlugins.UPDATABLE_BUNDLED).getVersion(), equalTo(OLD_VERSION));
    }

    @Test
    public void availableUpdateWithAutoUpdateFlagIsInstalled() throws Exception {
        // Installs 1.0 of the fake plugin, which is listed with a flagged 1.1, so the job has
        // exactly one eligible update to apply.
        installFakePluginAndSetupAvailableAutoUpdate();

        runUpdateJob();

        assertThat(asSysadmin.tester.getPlugin(pluginKey).getVersion(), equalTo(NEW_VERSION));
    }

    @Test
    public void availableFreeToPaidUpdateWithAutoUpdateFlagIsNotInstalled() throws Exception {
        // A different key from the class field, so this test installs and checks its own plugin.
        final String pluginKey = "free-updatable-to-paid";
        installFreePluginWithAvailablePaidUpdateAndSetupAutoUpdate(pluginKey);

        runUpdateJob();

        assertThat(asSysadmin.tester.getPlugin(pluginKey).getVersion(), equalTo(OLD_VERSION));
    }

    @Test
    @TestGroups(excludes = "refapp*", reason = "Refapp doesn't support timebomb licenses")
    public void availableUpdateIsNotInstalledIfLicenseWouldBecomeInvalid() throws Exception {
        // The release date is ten days ahead of now. Together with the license forced below, the
        // job is expected to leave 1.0 in place.
        DateTime future = new DateTime().plusDays(10);
        // As in the helpers, the listing is set before the install so the key being installed
        // appears in the fake Marketplace.
        asSysadmin.ops.setFakeMpacOverrides(availableAutoUpdateWithReleaseDate(future));
        asSysadmin.ops.installPluginAndWaitForCompletion(InstallParams.forPluginKey(pluginKey));
        // Forces a fixed license string onto the installed plugin. The expected outcome depends on
        // this license together with the release date above.
        asSysadmin.ops.forceSetLicense(pluginKey,
            "AAABtA0ODAoPeNp1kVFv2jAUhd/9K660NySHBNppQ4q0knhttzZBENjWbQ8muYC3xI7sG1b+/UwAq\nZvUBz9dn3O/c+6bokP4JDWMxhBGk+vxZPQWbh8LGIXRO5Z1zRptvlk6tC7mEUuMJllSJhuMLcm6c\n1J/kFRL55TUQWka1tbdVmkXDAL/Ue0xJtshm3W23EmHqSSMvfcVj0bcb3hQJWqHxaHF3jQVK/GQz\n8T8MhHPrbKHXtbpWjWKsLpgiEep6tc4Fmj3aO/TeHr7vuBfl6sr/vnp6Y5Pw+jLC8hLxKls1sbMs\nTGEN1vU1OcdDAZZXvCP+ZzP5nm6TIr7POPLhfCDOLHosSpYH4B2CGdgELo0FVporfmFJcH3HVH7Y\nzIcbk3wD+KwPik4nhQ/A0gNaENQKUdWrTtC76wckIGyc2Qaf4aA+dSaUEtdvmxnNr474iZzcVOIl\nE+/HRFf6eaM6stZ6t/a/NFsIbLYP34dhiy3W6mVk6SMjsWzbNoaITFNK/WB9aH94P9DnrOsPOFRN\nmIputKqtjcp0BGcf8DG+G76/qHCPdam9Rom9p70tHIja4fsLx9t5H0wLQIUGdfwLG73nKx6CEkQd\n5BCcDr/5vQCFQCUvP39oeijqaDamZwq8QQuFWGStA==X02l1");

        runUpdateJob();

        assertThat(asSysadmin.tester.getPlugin(pluginKey).getVersion(), equalTo(OLD_VERSION));
    }

    //
    // Refapp doesn't support timebomb licenses
    // Confluence doesn't support this with DC license
    //
    @Test
    @TestGroups(excludes = {"refapp*", "confluence*"},
        reason = "Refapp doesn't support timebomb licenses; "
            + "Test logic doesn't work for Confluence with DC license")
    public void availableUpdateIsInstalledIfLicenseWillNotBecomeInvalid() throws Exception {
        final DateTime now = new DateTime();
        // A release date one day in the past, the opposite of the previous test, with the update
        // expected to install.
        asSysadmin.ops.setFakeMpacOverrides(availableAutoUpdateWithReleaseDate(now.minusDays(1)));
        asSysadmin.ops.installPluginAndWaitForCompletion(InstallParams.forPluginKey(pluginKey));
        asSysadmin.ops.forceSetLicense(pluginKey,
            "AAABHQ0ODAoPeNpdj1trwkAQhd/3Vyz0rRBJooIV9qGapZZaDRpt8W2Moy7dG3tJ9d83KoIUZh7mf\nMM5nKfqGGmBNc0G7Qy76bCX03JZ0TzNeqRAXzthgzCaVegDlaJG7ZHujaNWxoPQdIcNSmPReTKLa\notuvl/59mJZSm4vvvPcuaMRqK0xC1Qm4OsBdfAs75OxQ7iEFBCQXZKTLE+yAeENyHglbA/S44Mh1\nEE0yIKLSD5B6IAadI38ZIU7X33K7oTM3QG08DcLfgJlJdKxURb0mSz5jLWb9NOULNE16N4LNnp7q\nZLv1bqXfGw2k2SUZl9kemvd0pX+0eZX35WHtKilUCLg7s6qs8UZKGQFX/PpvOQLUkZXH8Hj/5p/x\nsaDFzAsAhQYDMFHgF4TybGxlKiwVLDfr+OO0wIUMmiwZH00W8V5iHHLP/Hdk7gegyw=X02ee");

        runUpdateJob();

        assertThat(asSysadmin.tester.getPlugin(pluginKey).getVersion(), equalTo(NEW_VERSION));
    }

    /**
     * Both versions declare licensing in their plugin XML. Only 1.1 carries the auto-update flag
     * and the given release date, which is the value the two license tests vary.
     */
    private MpacOverrides availableAutoUpdateWithReleaseDate(DateTime releaseDate) {
        return mpacOverrides()
            .plugins(
                fakePlugin(pluginKey)
                    .name(pluginName)
                    .versions(
                        fakeVersion("1.0")
                            .pluginXml(buildPluginXml(pluginKey).usesLicensing(true)),
                        fakeVersion("1.1")
                            .pluginXml(buildPluginXml(pluginKey).usesLicensing(true))
                            .autoUpdateAllowed(true)
                            .releaseDate(releaseDate.toDate())
                    )
            );
    }

    @Test
    public void notificationIsAddedAfterAutoUpdate() throws Exception {
        // The user key is read first because the notifications are fetched and then dismissed for
        // this same user.
        final UserKey sysAdmin = asSysadmin.tester.getUserKey().get();

        installFakePluginAndSetupAvailableAutoUpdate();

        runUpdateJob();

        final NotificationGroupRepresentation notifications = asSysadmin.tester.getNotifications(sysAdmin, NotificationType.AUTO_UPDATED_PLUGIN).getEntity(NotificationGroupRepresentation.class);

        // Exactly one auto-update notification is expected, for the single fake plugin that was
        // updated. The dismissal below keeps it from being counted by later runs.
        assertThat(notifications.getNotificationCount(), equalTo(1));

        // cleanup
        asSysadmin.tester.updateNotificationType(
            sysAdmin,
            NotificationType.AUTO_UPDATED_PLUGIN,
            new TestNotificationRepresentationBuilders.NotificationGroupRepresentationBuilder().dismissed(true).build()
        );
    }

    @Test
    public void availableUpmUpdateWithAutoUpdateFlagIsInstalled() throws Exception {
        final String upmVersion = asSysadmin.tester.getPlugin(TestPlugins.UPM).getVersion();
        // The listing offers both the running UPM version and a bumped one. Only the bumped one is
        // flagged for auto-update.
        final String updatedVersion = PluginVersion.bumpVersion(upmVersion);
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides()
            .plugins(fakePlugin(UPM)
                    .name(pluginName)
                    .versions(
                        fakeVersion(upmVersion),
                        fakeVersion(updatedVersion).autoUpdateAllowed(true))
            ));

        // The id is read before the job because a different id afterwards is the evidence that UPM
        // was replaced. No version string is compared.
        final long oldBundleId = asSysadmin.tester.getUpmBundleId();

        runUpdateJob();

        // The UPM bundle is replaced by the update, so its new id is read with retries
        final long newBundleId = asSysadmin.tester.getUpmBundleIdWithRetries();
        assertThat(newBundleId, not(equalTo(oldBundleId)));

        // Waits for jobs set off after the new UPM starts, so the test ends only once they are
        // done.
        asSysadmin.ops.waitForTriggeredJobs();
    }

    /**
     * Unlike the other helpers, this one installs nothing and sets no name. The given key must
     * already be installed at 1.0, as UPDATABLE_BUNDLED is in the callers. Only 1.1 gets plugin
     * XML.
     */
    private void setupAvailableAutoUpdate(String pluginKey, boolean available) throws Exception {
        asSysadmin.ops.setFakeMpacOverrides(
            mpacOverrides()
                .plugins(
                    fakePlugin(pluginKey)
                        .versions(
                            fakeVersion("1.0"),
                            fakeVersion("1.1")
                                .pluginXml(buildPluginXml(pluginKey))
                                .autoUpdateAllowed(available)
                        )
                )
        );
    }

    private void installFakePluginAndSetupAvailableAutoUpdate() throws Exception {
        asSysadmin.ops.setFakeMpacOverrides(
            mpacOverrides()
                .plugins(fakePlugin(pluginKey)
                        .name(pluginName)
                        .versions(
                            fakeVersion("1.0").pluginXml(buildPluginXml(pluginKey)),
                            fakeVersion("1.1").pluginXml(buildPluginXml(pluginKey)).autoUpdateAllowed(true)
                        )
                )
            );
        asSysadmin.ops.installPluginAndWaitForCompletion(InstallParams.forPluginKey(pluginKey));

        // Lets jobs started by the install finish before runUpdateJob triggers the update check.
        asSysadmin.ops.waitForTriggeredJobs();
    }

    private void installFreePluginWithAvailablePaidUpdateAndSetupAutoUpdate(String pluginKey) throws Exception {
        // 1.0 is FREE and 1.1 is PAID_VIA_ATLASSIAN with the flag set. The only thing that should
        // hold the update back is the change of payment model.
        asSysadmin.ops.setFakeMpacOverrides(
            mpacOverrides()
                .plugins(fakePlugin(pluginKey)
                    .name(PluginXmlBuilder.defaultPluginName(pluginKey))
                    .versions(
                        fakeVersion("1.0")
                            .pluginXml(buildPluginXml(pluginKey))
                            .paymentModel(FREE),
                        fakeVersion("1.1")
                            .pluginXml(buildPluginXml(pluginKey))
                            .paymentModel(PAID_VIA_ATLASSIAN)
                            .autoUpdateAllowed(true)
                    )
                )
        );
        asSysadmin.ops.installPluginAndWaitForCompletion(InstallParams.forPluginKey(pluginKey));

        asSysadmin.ops.waitForTriggeredJobs();
    }

    private void runUpdateJob() throws Exception {
        // runUnsafely with a NonUndoableTestTask, because triggering a job cannot be undone the
        // way the scoped changes from openChanges are.
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask() {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception {
                ops.triggerScheduledJob(PluginUpdateCheckJob.class);
                // Waiting here means callers assert on the state left after the job, not while the
                // update may still be running.
                ops.waitForTriggeredJobs();
            }
        });
    }
}
