/*
 * Integration tests for the REST resource that lists pending changes needing a restart, each run
 * as the sysadmin user. Most tests first call installRequiringRestartPlugin, which publishes a
 * fake Marketplace plugin whose descriptor sets requiresRestart and installs it. They then fetch
 * the change list and check it: one INSTALL entry for that key, an empty list when nothing was
 * installed, and an icon and a logo on each entry. The change helper builds the per-entry matcher
 * from reflective getters.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.plugin.PluginRestartState;
import com.atlassian.upm.core.rest.representations.ChangesRequiringRestartRepresentation;
import com.atlassian.upm.core.rest.representations.ChangesRequiringRestartRepresentation.ChangeRepresentation;
import com.atlassian.upm.test.UpmResourceTestBase;

import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.junit.Test;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeVersion;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.buildPluginXml;
import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.defaultPluginName;
import static com.atlassian.plugin.PluginRestartState.INSTALL;
import static com.atlassian.upm.test.RestTester.InstallParams.forPluginKey;
import static com.atlassian.upm.test.UpmIntegrationMatchers.hasChangePluginIcon;
import static com.atlassian.upm.test.UpmIntegrationMatchers.hasChangePluginLogo;
import static com.atlassian.utt.reflect.ReflectionFunctions.accessor;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.emptyIterable;
import static org.hamcrest.Matchers.equalToIgnoringCase;
import static org.hamcrest.Matchers.everyItem;

public class ChangeRequiringRestartCollectionResourceIntegrationTest extends UpmResourceTestBase
{
    private static final String REQUIRES_RESTART_PLUGIN = "test-plugin-requires-restart";
    
    @Test
    public void assertThatInstallingOrUpdatingPluginRequiringRestartShowsUpInRequiresRestartResource() throws Exception
    {
        installRequiringRestartPlugin();
        
        final ChangesRequiringRestartRepresentation changes = asSysadmin.tester.getChangesRequiringRestart();
        
        // contains with a single matcher demands exactly one entry, so any other pending change
        // left on the instance makes this test fail.
        assertThat(changes.getChanges(), contains(change(REQUIRES_RESTART_PLUGIN, INSTALL)));
    }

    @Test
    public void assertThatNoPluginsRequiringRestartShowUpInRequiresRestartResourceWhenNoneHaveBeenInstalledOrUpdated() throws Exception
    {
        final ChangesRequiringRestartRepresentation changes = asSysadmin.tester.getChangesRequiringRestart();
        
        // Passes only when no restart-requiring change is pending, so it depends on the other
        // tests' installs being registered for clearing.
        assertThat(changes.getChanges(), emptyIterable());
    }
    
    @Test
    public void assertThatChangesRequiringRestartHasIcon() throws Exception
    {
        installRequiringRestartPlugin();
        
        final ChangesRequiringRestartRepresentation changes = asSysadmin.tester.getChangesRequiringRestart();
        
        // everyItem also holds for an empty list, so the install above is what gives this check an
        // entry to inspect; the same holds for the logo test below.
        assertThat(changes.getChanges(), everyItem(hasChangePluginIcon()));
    }
    
    @Test
    public void assertThatChangesRequiringRestartHasLogo() throws Exception
    {
        installRequiringRestartPlugin();
        
        final ChangesRequiringRestartRepresentation changes = asSysadmin.tester.getChangesRequiringRestart();
        
        assertThat(changes.getChanges(), everyItem(hasChangePluginLogo()));
    }
    
    /**
     * Matches an entry by reading getKey and getAction reflectively; the action is compared with
     * restartState.toString() ignoring case, so letter-case differences between the two strings
     * don't fail the match.
     */
    private Matcher<ChangesRequiringRestartRepresentation.ChangeRepresentation> change(String pluginKey, PluginRestartState restartState)
    {
        return Matchers.allOf(
            accessor(ChangeRepresentation.class, String.class, "getKey")
                .is(pluginKey),
            accessor(ChangeRepresentation.class, String.class, "getAction")
                .is(equalToIgnoringCase(restartState.toString())));
    }
    
    private void installRequiringRestartPlugin() throws Exception
    {
        // The overrides must be set before installing, because the install below names the plugin
        // only by key and the fake data supplies its single version 1.0 with a descriptor marked
        // as requiring restart.
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides().plugins(
            fakePlugin(REQUIRES_RESTART_PLUGIN)
                .name(defaultPluginName(REQUIRES_RESTART_PLUGIN))
                .versions(fakeVersion("1.0").pluginXml(buildPluginXml(REQUIRES_RESTART_PLUGIN).requiresRestart(true))))
        );
        
        asSysadmin.ops.installPluginAndWaitForCompletion(forPluginKey(REQUIRES_RESTART_PLUGIN));
        // Registered right after the install so the pending change for this key is cleared when
        // the test ends rather than leaking into the empty-list test.
        asSysadmin.ops.shouldClearChangeRequiringRestartOnExit(REQUIRES_RESTART_PLUGIN);
    }
}
