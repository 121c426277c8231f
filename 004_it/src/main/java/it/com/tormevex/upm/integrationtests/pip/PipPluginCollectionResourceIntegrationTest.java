/*
 * Exercises installing plugins through the plugin installer plugin route of the REST API, selected
 * by withPip(true): a malformed URI, JAR and OBR URIs, an OSGi bundle, a local file, a rejected
 * token, and the resulting audit entry. Most tests call checkNotInstalled first, so a plugin left
 * over from an earlier test cannot make a pass meaningless. When a test takes the raw 202 Accepted
 * response, it then calls waitForCompletion, so the asynchronous install finishes before the test
 * ends. The ...AndVerifyPip and ...AndWaitForCompletion helpers do the waiting themselves.
 */
package it.com.tormevex.upm.integrationtests.pip;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.sun.jersey.api.client.ClientResponse;
import com.rometools.rome.feed.atom.Feed;

import javax.ws.rs.core.Response;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

public class PipPluginCollectionResourceIntegrationTest extends UpmResourceTestBase
{
    @Test
    public void installPluginWithInvalidUriReturnsBadRequest() throws Exception
    {
        // "bad url" contains a space and is not a valid URI, so the request is answered with 400
        // instead of the 202 accepted response used for real installs.
        ClientResponse resp = asSysadmin.ops.installPluginAndReturnAcceptedResponse(RestTester.InstallParams.forPluginKey(
            "dummy.plugin.key").withUriString("bad url").withPip(true));
        MatcherAssert.assertThat(resp.getResponseStatus(), Matchers.is(Response.Status.BAD_REQUEST));
    }

    @Test
    public void installPluginWithPluginInstallerPlugin() throws Exception
    {
        checkNotInstalled(TestPlugins.INSTALLABLE);

        ClientResponse response = asSysadmin.ops.installPluginAndReturnAcceptedResponse(
            RestTester.InstallParams.forTestPlugin(TestPlugins.INSTALLABLE).withPip(true));
        // The Location header of the accepted response must point under the installer plugin's
        // REST base, which shows the request went through that route.
        MatcherAssert.assertThat(response.getLocation().toASCIIString(),
            Matchers.containsString("/rest/plugins/installer/1.0/"));
        // Waiting on the returned location keeps the test from ending while the install is still
        // running.
        asSysadmin.tester.waitForCompletion(response, String.class, RestTester.DEFAULT_INSTALL_TIMEOUT);
    }

    @Test
    public void installPluginWithValidJarUri() throws Exception
    {
        checkNotInstalled(TestPlugins.INSTALLABLE);

        asSysadmin.ops.installPluginsAndVerifyPip(TestPlugins.INSTALLABLE);        
        // Looking the plugin up by key after the install and expecting 200 confirms that the
        // install actually took effect.
        MatcherAssert.assertThat(asSysadmin.tester.getPlugin(TestPlugins.INSTALLABLE.getKey(), ClientResponse.class).getResponseStatus(),
            Matchers.is(Response.Status.OK));
    }

    @Test
    public void installPluginWithValidJarUriAndCheckInitialResponse() throws Exception
    {
        checkNotInstalled(TestPlugins.INSTALLABLE);

        ClientResponse response = asSysadmin.ops.installPluginAndReturnAcceptedResponse(
            RestTester.InstallParams.forTestPlugin(TestPlugins.INSTALLABLE).withPip(true));
        // 202 Accepted means the install was queued, not finished, which is why the wait follows.
        MatcherAssert.assertThat(response.getResponseStatus(), Matchers.is(Response.Status.ACCEPTED));

        asSysadmin.tester.waitForCompletion(response, String.class, RestTester.DEFAULT_INSTALL_TIMEOUT);
    }

    @Test
    public void installPluginWithValidObrUri() throws Exception
    {
        checkNotInstalled(TestPlugins.OBR);
        checkNotInstalled(TestPlugins.OBR_DEP);

        asSysadmin.ops.installPluginsAndVerifyPip(TestPlugins.OBR);
        // Installing from OBR also pulls in OBR_DEP, which the test never requested directly;
        // registering its key schedules it for uninstall on exit along with OBR.
        asSysadmin.ops.shouldUninstallAdditionalPluginOnExit(TestPlugins.OBR_DEP.getKey());

        MatcherAssert.assertThat(asSysadmin.tester.getPlugin(TestPlugins.OBR.getKey(), ClientResponse.class).getResponseStatus(), Matchers.is(Response.Status.OK));
        // Both keys must resolve, proving the dependency was installed alongside the requested
        // plugin.
        MatcherAssert.assertThat(asSysadmin.tester.getPlugin(TestPlugins.OBR_DEP.getKey(), ClientResponse.class).getResponseStatus(), Matchers.is(Response.Status.OK));
    }

    @Test
    public void installBundle() throws Exception
    {
        checkNotInstalled(TestPlugins.OSGI_BUNDLE);
        
        asSysadmin.ops.installPluginsAndVerifyPip(TestPlugins.OSGI_BUNDLE);               
        MatcherAssert.assertThat(asSysadmin.tester.getPlugin(TestPlugins.OSGI_BUNDLE.getKey(), ClientResponse.class).getResponseStatus(), Matchers.is(Response.Status.OK));
    }

    @Test
    public void installPluginFromFileSystem() throws Exception
    {
        checkNotInstalled(TestPlugins.INSTALLABLE);

        // The plugin is installed from a file path instead of a URI; the jar named here has to be
        // the INSTALLABLE plugin, because the following lookup uses that plugin's key.
        asSysadmin.ops.installPluginAndWaitForCompletion(RestTester.InstallParams.forPluginKey(TestPlugins.INSTALLABLE.getKey())
                .withFilePath("atlassian-universal-plugin-manager-test-plugin-v2-installable.jar").withPip(true));
        asSysadmin.tester.getPlugin(TestPlugins.INSTALLABLE.getKey(), ClientResponse.class);
    }
    
    @Test
    public void installPluginFromFileSystemFailsAndReturnsForbiddenWhenNoTokenIsIncluded() throws Exception
    {
        // withBadToken(true) makes the upload carry a token the server must reject, so no install
        // is started.
        ClientResponse response = asSysadmin.ops.installPluginAndReturnAcceptedResponse(RestTester.InstallParams.forPluginKey(TestPlugins.INSTALLABLE.getKey())
        .withFilePath("atlassian-universal-plugin-manager-test-plugin-v2-installable.jar").withPip(true).withBadToken(true));

        // getStatus returns the raw int, so it is compared with FORBIDDEN's numeric code rather
        // than the enum value.
        MatcherAssert.assertThat(response.getStatus(), Matchers.is(Matchers.equalTo(Response.Status.FORBIDDEN.getStatusCode())));
    }


    @Test
    @Ignore ("UPM-4175 connect add-ons can't be installed through the plugin install plugin")
    @TestGroups(value = {"jira", "confluence"}, reason = "only need to run when OnDemand")
    public void installConnectPlugin() throws Exception
    {
        checkNotInstalled(TestPlugins.REMOTABLE_FREE);

        // Switching to on-demand mode before installing is what the Connect add-on path requires;
        // the test is ignored, so none of this currently runs.
        asSysadmin.ops.setIsOnDemand(true);
        asSysadmin.ops.installPluginAndWaitForCompletion(RestTester.InstallParams.forTestPlugin(TestPlugins.REMOTABLE_FREE).withPip(true));

        Assert.assertTrue(asSysadmin.tester.isPluginInstalled(TestPlugins.REMOTABLE_FREE));
    }

    @Test
    public void pipInstallationGetsIncludedInUpmAuditLog() throws Exception
    {
        // clear UPM audit log before testing it
        asSysadmin.tester.getAuditLogFeed();
        // Only the main feed is purged, since the assertions below read that feed alone and expect
        // the install to be its single entry.
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask()
        {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception
            {
                ops.purgeAuditLogFeed();
            }
        });

        asSysadmin.ops.installPluginsAndVerifyPip(TestPlugins.INSTALLABLE);

        Feed feed = asSysadmin.tester.getAuditLogFeed();
        MatcherAssert.assertThat(feed.getEntries().size(), Matchers.is(Matchers.equalTo(1)));
        // The title must name the action, the plugin's name and its key, so the entry can be
        // traced to this specific install.
        MatcherAssert.assertThat(feed.getEntries().get(0).getTitle(), Matchers.allOf(
            Matchers.containsString("Installed add-on"),
            Matchers.containsString(TestPlugins.INSTALLABLE.getName()),
            Matchers.containsString(TestPlugins.INSTALLABLE.getKey())
        ));
    }
}
