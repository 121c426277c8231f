/*
 * Drives the plugin REST resource end to end as a sysadmin or non-admin client, asserting on HTTP
 * statuses, error sub-codes and fields of the returned plugin representation. The tests enable,
 * disable and uninstall missing, static, bundled, system and installable plugins, and check that
 * safe mode blocks uninstalls. They also check the userInstalled, optional and configure-URL
 * flags, the restart state and restart link after installs that require a restart, and the icon,
 * logo and module self links. Several tests first register a fake plugin descriptor with
 * setFakeMpacOverrides, so that installPluginAndWaitForCompletion can install it by key, and then
 * read the plugin back from the resource. Tests that leave a restart-requiring change behind pass
 * its key to shouldClearChangeRequiringRestartOnExit.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.marketplace.fake.data.PluginXmlBuilder;
import com.atlassian.upm.core.rest.representations.ErrorRepresentation;
import com.atlassian.upm.core.rest.representations.PluginModuleRepresentation;
import com.atlassian.upm.core.rest.representations.PluginRepresentation;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.google.common.collect.Iterables;
import com.sun.jersey.api.client.ClientResponse;

import javax.ws.rs.core.Response;

import org.junit.Ignore;
import org.junit.Test;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeVersion;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.buildPluginXml;
import static com.atlassian.upm.test.JerseyClientMatchers.accepted;
import static com.atlassian.upm.test.UpmIntegrationMatchers.hasPluginIcon;
import static com.atlassian.upm.test.UpmIntegrationMatchers.hasPluginLogo;
import static com.google.common.base.Preconditions.checkState;
import static javax.ws.rs.core.Response.Status.CONFLICT;
import static javax.ws.rs.core.Response.Status.FORBIDDEN;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;
import static javax.ws.rs.core.Response.Status.NO_CONTENT;
import static javax.ws.rs.core.Response.Status.UNAUTHORIZED;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Integration tests for {@link PluginResource}
 */
@SuppressWarnings("unchecked")
public class PluginResourceIntegrationTest extends UpmResourceTestBase
{     
    /**
     * No test here installs a plugin under this key, so the enable, disable and uninstall calls
     * made with it expect NOT_FOUND.
     */
    private static final String TEST_NONEXISTENT_PLUGIN_KEY = "nonexistent-pluginkey";

    @Test
    public void enablePluginWithInvalidPluginKeyReturnsNotFound() throws Exception
    {
        // The plain enablePlugin call returns the raw response instead of verifying it, so the
        // test can assert on the error status itself.
        ClientResponse response = asSysadmin.ops.enablePlugin(TEST_NONEXISTENT_PLUGIN_KEY);
        assertThat(response.getResponseStatus(), is(NOT_FOUND));
    }

    @Test
    public void disablePluginWithInvalidPluginKeyReturnsNotFound() throws Exception
    {
        ClientResponse response = asSysadmin.ops.disablePlugin(TEST_NONEXISTENT_PLUGIN_KEY);
        assertThat(response.getResponseStatus(), is(NOT_FOUND));
    }    
    
    @Test
    public void enablePluginWithValidKeyReturnsOK() throws Exception
    {
        // Disabling first makes the following enable a real state change; enablePluginAndVerify
        // does its own checking, so the test needs no assertion.
        asSysadmin.ops.disablePlugin(TestPlugins.BUNDLED);
        asSysadmin.ops.enablePluginAndVerify(TestPlugins.BUNDLED);
    }

    /**
     * An existing bundled plugin is requested as a non-admin, so the only reason for rejection is
     * the caller's role; TestGroups limits the run to refapp host groups.
     */
    @Test
    @TestGroups(value = "refapp*", reason = "Only refapp has sufficient test data to support this (UPM-821, UPM-820)")
    public void checkThatNonAdminCannotAccessPluginResource()
    {
        ClientResponse response = asNonAdmin.tester.getPlugin(TestPlugins.BUNDLED, ClientResponse.class);
        assertThat(response.getResponseStatus(), is(UNAUTHORIZED));
    }    
    
    @Test
    public void disablePluginWithValidKeyReturnsOK() throws Exception
    {
        // The disable goes through the verifying helper, so success is judged there and not by a
        // status assertion in the test.
        asSysadmin.ops.disablePluginAndVerify(TestPlugins.BUNDLED);
    }
 
    @Test
    public void systemPluginCanBeDisabled() throws Exception
    {
        // Disabling is allowed even for a system plugin, while uninstalling the same plugin
        // returns FORBIDDEN further down.
        asSysadmin.ops.disablePluginAndVerify(TestPlugins.SYSTEM);
    }
    
    @Test
    public void uninstallNonExistentPluginKeyReturnsNotFound() throws Exception
    {
        ClientResponse response = asSysadmin.ops.uninstallPlugin(TEST_NONEXISTENT_PLUGIN_KEY);
        assertThat(response.getResponseStatus(), is(NOT_FOUND));
    }    
    
    @Test
    @TestGroups(excludes = "fecru*", reason = "Fisheye doesn't support static plugins")
    public void uninstallStaticPluginReturnsForbidden() throws Exception
    {
        // A static plugin cannot be uninstalled; besides the status, the error body must carry the
        // static-specific sub-code.
        ClientResponse response = asSysadmin.ops.uninstallPlugin(TestPlugins.STATIC);
        assertThat(response.getResponseStatus(), is(FORBIDDEN));

        // The error body is parsed with the base-class helper so its sub-code can be checked, not
        // just the HTTP status.
        ErrorRepresentation representation = getErrorRepresentationFromResponse(response);
        assertThat(representation.getSubCode(), is("upm.pluginUninstall.error.plugin.is.static"));
    }    
    
    @Test
    public void uninstallBundledPluginReturnsForbidden() throws Exception
    {
        ClientResponse response = asSysadmin.ops.uninstallPlugin(TestPlugins.BUNDLED);
        assertThat(response.getResponseStatus(), is(FORBIDDEN));

        ErrorRepresentation representation = getErrorRepresentationFromResponse(response);
        // Bundled plugins are rejected with the same "is.system" sub-code as system plugins, so
        // the error body does not tell the two apart.
        assertThat(representation.getSubCode(), is("upm.pluginUninstall.error.plugin.is.system"));
    }
       
    @Test
    public void uninstallSystemPluginReturnsForbidden() throws Exception
    {
        ClientResponse response = asSysadmin.ops.uninstallPlugin(TestPlugins.SYSTEM);
        assertThat(response.getResponseStatus(), is(FORBIDDEN));

        ErrorRepresentation representation = getErrorRepresentationFromResponse(response);
        assertThat(representation.getSubCode(), is("upm.pluginUninstall.error.plugin.is.system"));
    }
 
    @Test
    public void uninstallPluginThatCanBeUninstalled() throws Exception
    {
        // install the plugin that we are going to uninstall
        asSysadmin.ops.installPluginAndWaitForCompletion(TestPlugins.INSTALLABLE);

        // NO_CONTENT marks an uninstall that completed with no body, unlike the ACCEPTED response
        // expected for the restart-requiring plugin later on.
        ClientResponse response = asSysadmin.ops.uninstallPluginAndVerify(TestPlugins.INSTALLABLE);
        assertThat(response.getResponseStatus(), is(NO_CONTENT));
    }
    
    @Test
    @TestGroups(excludes = {"stash-v1.2", "stash-v1.3", "stash-v2.0"}, reason = "UPM-2867 Stash HSQLDB deadlock")
    public void uninstallPluginReturnsConflictWhenInSafeMode() throws Exception
    {
        // install the plugin that we are going to uninstall
        asSysadmin.ops.installPluginAndWaitForCompletion(TestPlugins.INSTALLABLE);

        // enter safe mode
        asSysadmin.ops.enterSafeMode();

        // The plugin was just installed, so this uninstall would otherwise be allowed; the only
        // difference is safe mode, which must produce CONFLICT.
        ClientResponse response = asSysadmin.ops.uninstallPlugin(TestPlugins.INSTALLABLE);
        assertThat(response.getResponseStatus(), is(CONFLICT));
    }
    
    @Ignore("PLUG-572 - Bundled plugin wouldn't start correctly after the bundled plugin update was uninstalled")
    public void uninstallingBundledPluginUpdateCorrectlyStartsBundledPlugin() throws Exception
    {
        // Need a version before and after running install/uninstall
        String oldVersion = asSysadmin.tester.getPlugin(TestPlugins.UPDATABLE_BUNDLED).getVersion();
        asSysadmin.ops.installPluginAndWaitForCompletion(TestPlugins.UPDATABLE_BUNDLED);
        String newVersion = asSysadmin.tester.getPlugin(TestPlugins.UPDATABLE_BUNDLED).getVersion();
        // The install must have replaced the bundled version, or the uninstall step below would
        // prove nothing.
        assertThat(newVersion, is(not(equalTo(oldVersion))));
        
        // Now uninstall that version and make sure we're still running bundled version
        asSysadmin.ops.uninstallPlugin(TestPlugins.UPDATABLE_BUNDLED);
        ClientResponse resp = asSysadmin.tester.getPlugin(TestPlugins.UPDATABLE_BUNDLED, ClientResponse.class);
        // checkState throws IllegalStateException with the key in its message instead of failing a
        // Hamcrest assertion; any status other than NOT_FOUND passes.
        checkState(resp.getResponseStatus() != Response.Status.NOT_FOUND,
                "Bundled plugin with key: " + TestPlugins.UPDATABLE_BUNDLED + " failed to start");
    }
    
    @Test
    public void verifyBundledNonSystemPluginRepresentationHasUserInstalledFalse()
    {
        PluginRepresentation plugin = asSysadmin.tester.getPlugin(TestPlugins.BUNDLED);
        // A bundled plugin that is not a system plugin still reports userInstalled as false.
        assertFalse(plugin.isUserInstalled());
    }
    
    @Test
    public void verifySystemPluginRepresentationHasUserInstalledFalse()
    {
        PluginRepresentation plugin = asSysadmin.tester.getPlugin(TestPlugins.SYSTEM);
        // System plugins report userInstalled as false, the same as bundled ones.
        assertFalse(plugin.isUserInstalled());
    }
    
    @Test
    @TestGroups(excludes = "fecru*", reason = "Fisheye doesn't support static plugins")
    public void verifyStaticPluginRepresentationHasUserInstalledTrue()
    {
        PluginRepresentation plugin = asSysadmin.tester.getPlugin(TestPlugins.STATIC);
        // Static plugins count as user installed, unlike the bundled and system cases above.
        assertTrue(plugin.isUserInstalled());
    }
    
    @Test
    public void verifyUserInstalledPluginRepresentationHasUserInstalledTrue() throws Exception
    {
        // install the plugin that we are going to check has 'userInstalled' set to 'true'
        asSysadmin.ops.installPluginAndWaitForCompletion(TestPlugins.INSTALLABLE);
        
        PluginRepresentation plugin = asSysadmin.tester.getPlugin(TestPlugins.INSTALLABLE);
        // After installing through the resource, the plugin reports userInstalled as true.
        assertTrue(plugin.isUserInstalled());
    }
    
    @Test
    public void verifyUserInstalledPluginRepresentationHasOptionalTrue() throws Exception
    {
        // install the plugin that we are going to check has 'optional' set to 'true'
        asSysadmin.ops.installPluginAndWaitForCompletion(TestPlugins.INSTALLABLE);
        
        PluginRepresentation plugin = asSysadmin.tester.getPlugin(TestPlugins.INSTALLABLE);
        // The same installed plugin must also be marked optional.
        assertTrue(plugin.isOptional());
    }
    
    @Test
    public void verifyInstalledPluginRepresentationIsConfigurable() throws Exception
    {
        // Get integration tests to put up a different plugin
        String pluginKey = "test-plugin-with-config";
        // The descriptor gets a configure.url info parameter, which should make the installed
        // plugin expose a configure URL.
        PluginXmlBuilder pluginXml = buildPluginXml(pluginKey)
                .infoParam("configure.url", "/my/configuration");
        // A fake version 1.0 carrying that descriptor is registered under the key, so the install
        // below fetches this descriptor.
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides().plugins(
                fakePlugin(pluginKey).versions(fakeVersion("1.0").pluginXml(pluginXml))
        ));

        asSysadmin.ops.installPluginAndWaitForCompletion(pluginKey);
        
        PluginRepresentation plugin = asSysadmin.tester.getPlugin(pluginKey);
        // Only the presence of the URL is checked, not that it equals the configured path.
        assertThat(plugin.getConfigureUrl(), is(notNullValue()));
    }

    @Test
    public void verifyBundledPluginRepresentationIsConfigurable()
    {
        // Find plugin with a configuration page
        PluginRepresentation plugin = asSysadmin.tester.getPlugin(TestPlugins.BUNDLED_WITH_CONFIG);
        // Positive and negative cases are checked in one test: a plugin with a configuration page
        // must have a configure URL.
        assertThat(plugin.getConfigureUrl(), is(notNullValue()));
        
        // Then look for a plugin without a configuration page
        plugin = asSysadmin.tester.getPlugin(TestPlugins.BUNDLED);
        // A bundled plugin without a configuration page must have a null configure URL, not an
        // empty one.
        assertThat(plugin.getConfigureUrl(), is(nullValue()));
    }
    
    @Test
    @TestGroups(excludes = {"confluence-v4.1", "fecru-v2.7"}, reason = "CONF-24176, FE-3864 - Confluence 4.0+," +
            " and FeCru 2.6.2+ do not respect @RequiresRestart when installing")
    public void installedPluginThatRequiresRestartHasCorrectRestartState() throws Exception
    {
        // Test 279 uses the same key, but each test registers its own overrides before installing.
        String pluginKey = "test-requires-restart";
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides().plugins(
                fakePlugin(pluginKey).versions(fakeVersion("1.0").pluginXml(
                    buildPluginXml(pluginKey).requiresRestart(true)))
        ));

        // The install response entity is kept because the restart state is read from it, not from
        // a later getPlugin call.
        ClientResponse resp = asSysadmin.ops.installPluginAndWaitForCompletion(pluginKey);
        asSysadmin.ops.shouldClearChangeRequiringRestartOnExit(pluginKey);
        
        PluginRepresentation plugin = resp.getEntity(PluginRepresentation.class);
        // A fresh install of a plugin that requires a restart reports restart state "install".
        assertThat(plugin.getRestartState(), is(equalTo("install")));
    }
    
    @Test
    @TestGroups(excludes = {
            "confluence-v4.1", "fecru-v2.7"}, reason = "CONF-24176, FE-3864 - Confluence 4.0+," +
            " and FeCru 2.6.2+ do not respect @RequiresRestart when installing")
    public void assertThatUpdatingPluginThatRequiresRestartResultsInItHavingRestartStateAsUpdate() throws Exception
    {
        // Send a different version of the plugin, this should set the upgrade state
        ClientResponse resp = asSysadmin.ops.installPluginAndWaitForCompletion(TestPlugins.UPDATABLE_REQUIRES_RESTART);
        asSysadmin.ops.clearUndoState(); // don't care if the plugin installs had a change requiring restart
        asSysadmin.ops.shouldClearChangeRequiringRestartOnExit(TestPlugins.UPDATABLE_REQUIRES_RESTART.getKey());

        PluginRepresentation plugin = resp.getEntity(PluginRepresentation.class);
        // This key is already present, so the restart state is "upgrade" and not the "install"
        // seen for a fresh key.
        assertThat(plugin.getRestartState(), is(equalTo("upgrade")));
    }

    @Test
    @TestGroups(excludes = {
            "bamboo*", "confluence-v4.1", "fecru-v2.7"}, reason = "BAM-10092, CONF-24176, FE-3864 - Bamboo 3.3+," +
            " Confluence 4.0+, and FeCru 2.6.2+ do not respect @RequiresRestart when installing")
    public void assertThatPluginsRequiringRestartHaveLinkToChange() throws Exception
    {
        String pluginKey = "test-requires-restart";
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides().plugins(
                fakePlugin(pluginKey).versions(fakeVersion("1.0").pluginXml(
                    buildPluginXml(pluginKey).requiresRestart(true)))
        ));

        ClientResponse resp = asSysadmin.ops.installPluginAndWaitForCompletion(pluginKey);
        asSysadmin.ops.shouldClearChangeRequiringRestartOnExit(pluginKey);

        PluginRepresentation plugin = resp.getEntity(PluginRepresentation.class);
        // Only the URI suffix is compared, so the host and context path do not matter; the key
        // goes through TestPlugins.escapeKey so the expected text matches its escaped form in the
        // link.
        assertThat(plugin.getChangeRequiringRestartLink().toASCIIString(),
                endsWith("/plugins/1.0/requires-restart/" + TestPlugins.escapeKey(pluginKey)));
    }
    
    @Test
    @TestGroups(excludes = {"refapp*", "confluence*"})
    public void assertThatUninstallingPluginThatRequiresRestartReturnsAcceptedResponse() throws Exception
    {
        // Uninstalling a plugin that requires a restart is expected to answer ACCEPTED, with the
        // removal pending, rather than NO_CONTENT.
        ClientResponse response = asSysadmin.ops.uninstallPlugin(TestPlugins.UPDATABLE_REQUIRES_RESTART);
        asSysadmin.ops.shouldClearChangeRequiringRestartOnExit(TestPlugins.UPDATABLE_REQUIRES_RESTART.getKey());
        assertThat(response, is(accepted()));
    }

    @Test
    public void assertThatPluginRepresentationHasIcon()
    {
        // Icon and logo are checked on the same bundled plugin, using separate matchers from the
        // shared integration matchers.
        PluginRepresentation plugin = asSysadmin.tester.getPlugin(TestPlugins.BUNDLED);
        assertThat(plugin, hasPluginIcon());
    }

    @Test
    public void assertThatPluginRepresentationHasLogo()
    {
        PluginRepresentation plugin = asSysadmin.tester.getPlugin(TestPlugins.BUNDLED);
        assertThat(plugin, hasPluginLogo());
    }
    
    @Test
    public void assertThatPluginModuleSelfLinkIsCorrect()
    {
        // Takes the first module of the plugin's module list; Iterables.get throws
        // IndexOutOfBoundsException if the list is empty.
        PluginModuleRepresentation moduleFromPlugin = Iterables.get(asSysadmin.tester.getPlugin(TestPlugins.UPM).getModules(), 0);
        // The module is fetched again through its own self link; getting a non-null representation
        // back shows the link resolves.
        PluginModuleRepresentation moduleFromSelfLink = asSysadmin.tester.getPluginModule(moduleFromPlugin.getSelfLink());
        assertThat(moduleFromSelfLink, is(notNullValue()));
    }
}
