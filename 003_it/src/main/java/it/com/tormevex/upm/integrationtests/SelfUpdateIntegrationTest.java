package it.com.tormevex.upm.integrationtests;

import com.atlassian.upm.test.PluginVersion;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.google.common.collect.ImmutableList;

import org.junit.AfterClass;
import org.junit.Test;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeVersion;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.upm.test.TestPlugins.UPM;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertFalse;

/**
 * The plugin manager updates itself from the marketplace: its bundle is replaced and the
 * self-update cleans up after itself.
 */
public class SelfUpdateIntegrationTest extends UpmResourceTestBase
{
    /**
     * The plug-ins that use the plugin manager's licensing API; some products leave them disabled
     * when the plugin manager's bundle is replaced.
     */
    private static final ImmutableList<TestPlugins> DEPENDENT_PLUGINS =
            ImmutableList.of(TestPlugins.LICENSE_CHECKER, TestPlugins.LICENSE_CHECKER_ROLE_BASED);

    /**
     * Runs after the whole suite, even when a test failed, so later suites find the dependent
     * plugins enabled.
     */
    @AfterClass
    public static void fixDependentPluginStateInBuggyProducts() throws Exception
    {
        resetDependentPluginsIfNecessary();
    }

    /**
     * Waits for a self-update to finish its cleanup, then enables again the installed plug-ins
     * that depend on the plugin manager and were left disabled. The re-enabling is not undone.
     */
    public static void resetDependentPluginsIfNecessary() throws Exception
    {
        // At most 30 polls one second apart, about 30 seconds. After that it goes on whether or
        // not cleanup is still pending.
        for (int tries = 0; asSysadmin.tester.isSelfUpdateCleanupNeeded() && tries < 30; tries++)
        {
            Thread.sleep(1000);
        }
        asSysadmin.tester.runWithChanges(ops ->
        {
            for (TestPlugins plugin : DEPENDENT_PLUGINS)
            {
                // Skips plugins that are not installed or are already enabled.
                if (asSysadmin.tester.isPluginInstalled(plugin) && !asSysadmin.tester.getPlugin(plugin).isEnabled())
                {
                    ops.enablePluginAndVerify(plugin);
                }
            }
            // Without this, runWithChanges would disable them again when it finishes.
            ops.clearUndoState();
        });
    }

    @Test
    public void noCleanupIsPendingWithoutSelfUpdate()
    {
        assertFalse(asSysadmin.tester.isSelfUpdateCleanupNeeded());
    }

    @Test
    public void updateAllReplacesThePluginManagerWithItsNewerVersion() throws Exception
    {
        String version = asSysadmin.tester.getPlugin(UPM).getVersion();
        // The fake marketplace offers the running version and the next one, such as "5.1.3" and
        // "5.1.4", so update all finds an update for the plugin manager.
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides()
                .plugins(fakePlugin(UPM).versions(fakeVersion(version), fakeVersion(PluginVersion.bumpVersion(version)))));
        long oldBundleId = asSysadmin.tester.getUpmBundleId();

        asSysadmin.tester.runUnsafely(ops -> ops.updateAllAndWaitForCompletion(true));

        // A different bundle id shows that the bundle was replaced.
        assertThat(asSysadmin.tester.getUpmBundleIdWithRetries(), not(equalTo(oldBundleId)));
        // This also waits for the cleanup, so the next line can expect none to be pending.
        resetDependentPluginsIfNecessary();
        assertFalse(asSysadmin.tester.isSelfUpdateCleanupNeeded());
    }
}
