/*
 * Exercises the per-plugin endpoints of the plugin installer plugin route: enable, disable,
 * uninstall and reading a plugin. The ...AndVerifyPip helpers send the request and perform their
 * own checks, so tests with no assertion pass as long as the helper returns without throwing. The
 * enable test disables the plugin first, so enabling is an actual change of state.
 */
package it.com.tormevex.upm.integrationtests.pip;

import com.atlassian.upm.core.rest.representations.PluginRepresentation;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.sun.jersey.api.client.ClientResponse;

import javax.ws.rs.core.Response;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class PipPluginResourceIntegrationTest extends UpmResourceTestBase
{
    @Test
    public void enablePluginWithValidKeyReturnsOK() throws Exception
    {
        asSysadmin.ops.disablePluginAndVerifyPip(TestPlugins.BUNDLED);
        asSysadmin.ops.enablePluginAndVerifyPip(TestPlugins.BUNDLED);
    }

    @Test
    public void disablePluginWithValidKeyReturnsOK() throws Exception
    {
        asSysadmin.ops.disablePluginAndVerifyPip(TestPlugins.BUNDLED);
    }
    
    @Test
    public void uninstallPluginThatCanBeUninstalled() throws Exception
    {        
        // install a plugin that can be uninstalled
        asSysadmin.ops.installPluginAndWaitForCompletion(TestPlugins.INSTALLABLE);

        // uninstall    
        ClientResponse resp = asSysadmin.ops.uninstallPluginAndVerifyPip(TestPlugins.INSTALLABLE);
        
        // The plugin is installed through the normal route first, so there is an uninstallable
        // plugin; 204 No Content is the expected result of a successful uninstall.
        MatcherAssert.assertThat(resp.getResponseStatus(), Matchers.is(Response.Status.NO_CONTENT));
    }
    
    @Test
    public void pluginCanBeAccessed() throws Exception
    {
        PluginRepresentation pluginRep = asSysadmin.tester.getPluginPip(TestPlugins.BUNDLED.getKey(), PluginRepresentation.class);
        // The self link must sit under the installer plugin's REST base with the plugin key
        // appended, showing the representation was served through that route.
        MatcherAssert.assertThat(pluginRep.getSelfLink().toASCIIString(), Matchers.containsString("/rest/plugins/installer/1.0/" + TestPlugins.BUNDLED.getKey()));
    }
}
