/*
 * Integration tests that call the plugin-module enable and disable REST operations as a system
 * administrator and check the HTTP status of each response. For successful calls they also check
 * the enabled flag in the returned module representation. Requests go through asSysadmin.ops, and
 * asSysadmin.tester reads plugin details back. Some tests first install a user-installed test
 * plugin and wait for the install to complete, so that later calls can find it. The enable test
 * disables the module first, so it starts from a known state on the shared server.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.upm.core.rest.representations.PluginModuleRepresentation;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.sun.jersey.api.client.ClientResponse;

import org.codehaus.jettison.json.JSONException;
import org.junit.Test;

import static com.atlassian.upm.test.RestTester.InstallParams.forTestPlugin;
import static com.atlassian.upm.test.TestPlugins.CANNOT_DISABLE_MODULE;
import static com.atlassian.upm.test.TestPlugins.NOT_RELOADABLE;
import static com.atlassian.upm.test.TestPlugins.USER_INSTALLED_WITH_MODULES;
import static javax.ws.rs.core.Response.Status.CONFLICT;
import static javax.ws.rs.core.Response.Status.FORBIDDEN;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;
import static javax.ws.rs.core.Response.Status.OK;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

/**
 * Every test acts through asSysadmin, inherited from UpmResourceTestBase, and the class declares
 * no setup or teardown of its own.
 */
public class PluginModuleResourceIntegrationTest extends UpmResourceTestBase
{
    /**
     * The valid-plugin cases target the NOT_RELOADABLE test plugin. The two module keys below are
     * plain strings that must match modules declared by the test plugins.
     */
    private static final String TEST_PLUGIN_KEY = TestPlugins.NOT_RELOADABLE.getKey();
    private static final String TEST_PLUGIN_MODULE_KEY = "blah";
    private static final String USER_INSTALLED_TEST_PLUGIN_MODULE_KEY = "some_module";

    @Test
    public void enablePluginModuleWithInvalidPluginKeyReturnsNotFound() throws Exception
    {
        // The module key is one that exists under the real test plugin, so only the plugin lookup
        // can produce NOT_FOUND.
        ClientResponse response = asSysadmin.ops.enablePluginModule("nonexistent-pluginkey", TEST_PLUGIN_MODULE_KEY);
        assertThat(response.getResponseStatus(), is(NOT_FOUND));
    }

    @Test
    public void disablePluginModuleWithInvalidPluginKeyReturnsNotFound() throws Exception
    {
        ClientResponse response = asSysadmin.ops.disablePluginModule("nonexistent-pluginkey", TEST_PLUGIN_MODULE_KEY);
        assertThat(response.getResponseStatus(), is(NOT_FOUND));
    }

    @Test
    public void enablePluginModuleWithInvalidModuleKeyReturnsNotFound() throws Exception
    {
        // Here the plugin exists and only the module key is unknown, which isolates the module
        // lookup as the cause of NOT_FOUND.
        ClientResponse response = asSysadmin.ops.enablePluginModule(TEST_PLUGIN_KEY, "nonexistent-modulekey");
        assertThat(response.getResponseStatus(), is(NOT_FOUND));
    }

    @Test
    public void disablePluginModuleWithInvalidModuleKeyReturnsNotFound() throws Exception
    {
        ClientResponse response = asSysadmin.ops.disablePluginModule(TEST_PLUGIN_KEY, "nonexistent-modulekey");
        assertThat(response.getResponseStatus(), is(NOT_FOUND));
    }

    @Test
    public void enablePluginModuleWithInvalidPluginAndModuleKeyReturnsNotFound() throws Exception
    {
        // Both keys are unknown; the expected status is the same NOT_FOUND as when either one
        // alone is wrong.
        ClientResponse response = asSysadmin.ops.enablePluginModule("nonexistent-pluginkey", "nonexistent-modulekey");
        assertThat(response.getResponseStatus(), is(NOT_FOUND));
    }

    @Test
    public void disablePluginModuleWithInvalidPluginAndModuleKeyReturnsNotFound() throws Exception
    {
        ClientResponse response = asSysadmin.ops.disablePluginModule("nonexistent-pluginkey", "nonexistent-modulekey");
        assertThat(response.getResponseStatus(), is(NOT_FOUND));
    }

    @Test
    public void enablePluginModuleWithValidPluginAndModuleReturnsOK() throws Exception
    {
        // The response is ignored. This step only ensures the following enable is a real change
        // from disabled to enabled, whatever earlier tests left behind.
        asSysadmin.ops.disablePluginModule(TEST_PLUGIN_KEY, TEST_PLUGIN_MODULE_KEY); // just in case
        ClientResponse response = asSysadmin.ops.enablePluginModule(TEST_PLUGIN_KEY, TEST_PLUGIN_MODULE_KEY);
        assertThat(response.getResponseStatus(), is(OK));
        // Reading the entity checks the state the server reports after the change, not just that
        // the request was accepted.
        PluginModuleRepresentation returnedRepresentation = response.getEntity(PluginModuleRepresentation.class);
        assertThat(returnedRepresentation.isEnabled(), is(true));
    }

    @Test
    public void disablePluginModuleWithValidPluginAndModuleReturnsOK() throws Exception
    {
        // There is no setup here, so the result depends on the module's state as earlier tests
        // left it on the server.
        ClientResponse response = asSysadmin.ops.disablePluginModule(TEST_PLUGIN_KEY, TEST_PLUGIN_MODULE_KEY);
        assertThat(response.getResponseStatus(), is(OK));
        PluginModuleRepresentation returnedRepresentation = response.getEntity(PluginModuleRepresentation.class);
        assertThat(returnedRepresentation.isEnabled(), is(false));
    }

    /**
     * Tests that disabling a plugin module of a disabled user-installed plugin is rejected.
     */
    @Test
    public void disablePluginModuleOfDisabledPluginReturnsError() throws Exception, JSONException {
        asSysadmin.ops.installPluginAndWaitForCompletion(forTestPlugin(USER_INSTALLED_WITH_MODULES)); // install plugin
        // Both the plugin and the module exist, so the module call below must fail with CONFLICT,
        // caused by the disabled plugin, rather than NOT_FOUND.
        asSysadmin.ops.disablePlugin(USER_INSTALLED_WITH_MODULES); // disable plugin
        
        // disable module
        ClientResponse responsePluginModule = asSysadmin.ops.disablePluginModule(USER_INSTALLED_WITH_MODULES.getKey(), USER_INSTALLED_TEST_PLUGIN_MODULE_KEY);
        assertThat(responsePluginModule.getResponseStatus(), is(CONFLICT)); // cannot disable plugin module since its plugin is disabled
    }

    /**
     * Tests that enabling a plugin module of a disabled user-installed plugin is rejected.
     */
    @Test
    public void enablePluginModuleOfDisabledPluginReturnsError() throws Exception, JSONException {
        // The same install-and-disable setup is repeated because each test prepares its own plugin
        // state.
        asSysadmin.ops.installPluginAndWaitForCompletion(forTestPlugin(USER_INSTALLED_WITH_MODULES)); // install plugin
        asSysadmin.ops.disablePlugin(USER_INSTALLED_WITH_MODULES); // disable plugin

        // enable module
        ClientResponse responsePluginModule = asSysadmin.ops.enablePluginModule(USER_INSTALLED_WITH_MODULES.getKey(), USER_INSTALLED_TEST_PLUGIN_MODULE_KEY);
        assertThat(responsePluginModule.getResponseStatus(), is(CONFLICT)); // cannot enable plugin module since its plugin is disabled
    }

    /**
     * Tests that an installed user plugin reports the expected number of modules.
     */
    @Test
    public void checkNumberOfPluginModules() throws Exception
    {
        // install plugin
        asSysadmin.ops.installPluginAndWaitForCompletion(forTestPlugin(USER_INSTALLED_WITH_MODULES));

        // plugin has 2 modules
        assertThat(asSysadmin.tester.getPlugin(USER_INSTALLED_WITH_MODULES).getModules().size(), is(2));
    }
    
    /**
     * Tests that a plugin module of a system plugin can be disabled via REST.
     */
    @Test
    public void disablingASystemRequiredPluginModuleViaRestSucceeds() throws Exception, JSONException {
        // NOT_RELOADABLE is the same plugin as TEST_PLUGIN_KEY, so this repeats the disable
        // request above under the system-required name and expects OK.
        ClientResponse response = asSysadmin.ops.disablePluginModule(NOT_RELOADABLE.getKey(), TEST_PLUGIN_MODULE_KEY);
        assertThat(response.getResponseStatus(), is(OK));
    }

    /**
     * Tests that attempting to disable a module that cannot be disabled returns the status code 'FORBIDDEN'.
     */
    @Test
    public void disablingACannotDisablePluginModuleReturnsForbidden() throws Exception, JSONException {
        // This installs the plugin that declares the module which the server must refuse to
        // disable.
        asSysadmin.ops.installPluginAndWaitForCompletion(forTestPlugin(CANNOT_DISABLE_MODULE));

        ClientResponse response = asSysadmin.ops.disablePluginModule(CANNOT_DISABLE_MODULE.getKey(),
                "module-cannot-be-disabled");
        // FORBIDDEN separates a module that refuses to be disabled from an unknown one (NOT_FOUND)
        // and from one whose plugin is disabled (CONFLICT).
        assertThat(response.getResponseStatus(), is(FORBIDDEN));
    }
}
