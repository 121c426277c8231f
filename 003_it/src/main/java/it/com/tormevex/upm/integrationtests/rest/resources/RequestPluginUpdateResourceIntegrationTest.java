/*
 * Checks who may send a plugin update request through the REST resource, and how dev mode changes
 * the answer. A class rule installs the INSTALLABLE test plugin once and sets fake MPAC overrides
 * for it. Each test then sends requestPluginUpdate as a sysadmin, a regular admin or a non-admin
 * and asserts on the HTTP status. Outside dev mode only the sysadmin gets OK and the other two get
 * UNAUTHORIZED; once the sysadmin has turned dev mode on, every user gets FORBIDDEN.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.RestTester.StateChangingOperations;
import com.atlassian.upm.test.RestTester.UnsafeTestTask;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.sun.jersey.api.client.ClientResponse;

import javax.ws.rs.core.Response;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeVersion;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.upm.test.TestPlugins.INSTALLABLE;
import static com.atlassian.upm.test.rule.TestRules.setupRule;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

/**
 * Verifies that plugin update requests on the REST resources are authorised appropriately when request come from the client.
 */
public class RequestPluginUpdateResourceIntegrationTest extends UpmResourceTestBase
{
    /**
     * Text sent with every request; the tests check only the response status, never how the
     * message is handled.
     */
    private static final String MESSAGE = "I want an update for this plugin!";

    /**
     * A class rule, so the install and the overrides below are applied once for all tests here
     * rather than before each one.
     */
    @ClassRule
    public static TestRule setupPlugins = setupRule(asSysadmin, new UnsafeTestTask() {
        @Override
        public void run(StateChangingOperations ops) throws Exception
        {
            ops.installPluginAndWaitForCompletion(RestTester.InstallParams.forTestPlugin(INSTALLABLE));
            // The fake MPAC data gives the plugin a single version, "1.0", with a minimum app
            // build number of 1 and a maximum of 2.
            ops.setFakeMpacOverrides(mpacOverrides().plugins(
                    fakePlugin(INSTALLABLE).versions(
                            fakeVersion("1.0").minAppBuildNumber(1L).maxAppBuildNumber(2L))));
        }
    });

    @Test
    public void assertSysadminIsAllowedToRequestPluginUpdates() throws Exception
    {
        ClientResponse response = asSysadmin.ops.requestPluginUpdate(INSTALLABLE, MESSAGE);

        assertThat(response.getResponseStatus(), is(Response.Status.OK));
    }

    @Test
    @TestGroups(excludes={"fecru*", "bamboo*"}, reason="Not all products have the required users to test with")
    public void assertAdminIsUnauthorizedToRequestPluginUpdates() throws Exception
    {
        ClientResponse response = asRegularAdmin.ops.requestPluginUpdate(INSTALLABLE, MESSAGE);

        assertThat(response.getResponseStatus(), is(Response.Status.UNAUTHORIZED));
    }

    @Test
    @TestGroups(excludes={"fecru*", "bamboo*"}, reason="Not all products have the required users to test with")
    public void assertRegularUserIsUnauthorizedToRequestPluginUpdates() throws Exception
    {
        ClientResponse response = asNonAdmin.ops.requestPluginUpdate(INSTALLABLE, MESSAGE);

        assertThat(response.getResponseStatus(), is(Response.Status.UNAUTHORIZED));
    }

    @Test
    public void assertSysadminIsForbiddenToRequestPluginUpdatesIfInDevMode() throws Exception
    {
        // Dev mode is switched on first through the sysadmin's own ops, and with it on the same
        // sysadmin who gets OK in the first test is now refused.
        asSysadmin.ops.setIsDevMode(true);
        ClientResponse response = asSysadmin.ops.requestPluginUpdate(INSTALLABLE, MESSAGE);

        assertThat(response.getResponseStatus(), is(Response.Status.FORBIDDEN));
    }

    @Test
    @TestGroups(excludes={"fecru*", "bamboo*"}, reason="Not all products have the required users to test with")
    public void assertAdminIsForbiddenToRequestPluginUpdatesIfInDevMode() throws Exception
    {
        // The switch is always made as the sysadmin, while the request comes from the regular
        // admin, who gets FORBIDDEN here instead of the UNAUTHORIZED seen without dev mode.
        asSysadmin.ops.setIsDevMode(true);
        ClientResponse response = asRegularAdmin.ops.requestPluginUpdate(INSTALLABLE, MESSAGE);

        assertThat(response.getResponseStatus(), is(Response.Status.FORBIDDEN));
    }

    @Test
    @TestGroups(excludes={"fecru*", "bamboo*"}, reason="Not all products have the required users to test with")
    public void assertRegularUserIsForbiddenToRequestPluginUpdatesIfInDevMode() throws Exception
    {
        asSysadmin.ops.setIsDevMode(true);
        ClientResponse response = asNonAdmin.ops.requestPluginUpdate(INSTALLABLE, MESSAGE);

        assertThat(response.getResponseStatus(), is(Response.Status.FORBIDDEN));
    }
}
