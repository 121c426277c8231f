/*
 * Integration tests for the license token REST resource, run against a product put into on-demand
 * mode. A class rule runs one setup for all tests: it turns on on-demand mode, registers fake
 * marketplace entries that report one remotable plugin's token as valid and the other's as
 * invalid, installs three plugins and sets a host license. Each test then calls the resource as a
 * sysadmin, regular admin or non-admin and checks the HTTP status or the token list. Tests that
 * change shared state, such as the on-demand flag or an installed plugin, put it back in a finally
 * block, because the class setup does not run again between tests.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.rest.representations.LicenseTokenCollectionRepresentation;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.atlassian.upm.test.rule.TestRules;
import com.sun.jersey.api.client.ClientResponse;

import org.hamcrest.Matchers;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.upm.license.internal.LicenseTokenState.ACTIVE_TRIAL;
import static com.atlassian.upm.license.internal.LicenseTokenState.NONE;
import static com.atlassian.upm.test.TestPlugins.MARKETPLACE;
import static com.atlassian.upm.test.TestPlugins.REMOTABLE_FREE;
import static com.atlassian.upm.test.TestPlugins.REMOTABLE_MARKETPLACE;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.FORBIDDEN;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;
import static javax.ws.rs.core.Response.Status.OK;
import static javax.ws.rs.core.Response.Status.UNAUTHORIZED;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

@TestGroups(
    value = {"jira", "confluence"},
    reason = "License tokens are only for remote apps, and remote apps are only for latest jira/confluence"
)
public class LicenseTokenResourceIntegrationTest extends UpmResourceTestBase
{
    // The token text itself is arbitrary; whether it is accepted depends on the validToken flag
    // given to the fake plugin, not on this value.
    private static final String TOKEN = "thisisatoken";

    // A JUnit class rule runs once for the whole class, so everything set here is shared by all
    // tests and must be restored by any test that changes it.
    @ClassRule
    public static TestRule setupData = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask()
    {
        @Override
        public void run(RestTester.StateChangingOperations ops) throws Exception
        {
            // License tokens are only served in on-demand mode; the two on-premise tests below
            // switch this off to check for FORBIDDEN.
            ops.setIsOnDemand(true);
            // REMOTABLE_MARKETPLACE is faked with a valid token and REMOTABLE_FREE with an invalid
            // one, so adding a token returns OK for the first and FORBIDDEN for the second.
            ops.setFakeMpacOverrides(mpacOverrides().plugins(
                fakePlugin(REMOTABLE_MARKETPLACE)
                    .validToken(true),
                fakePlugin(REMOTABLE_FREE)
                    .validToken(false)
            ));
            // MARKETPLACE is installed as the non-remotable case, for which adding a token is
            // refused with FORBIDDEN.
            ops.installPluginAndWaitForCompletion(MARKETPLACE);
            ops.installPluginAndWaitForCompletion(REMOTABLE_MARKETPLACE);
            ops.installPluginAndWaitForCompletion(REMOTABLE_FREE);
            ops.setHostLicense("AAAB3Q0ODAoPeNqFU0tvm0AQvvMrVuqZaImCtfV5I0bR7B0XfGSxCaGrkIIff+prxXug5wbEPDJse\npaAJLWhE+xs83EitOSyPGEVj3jk7vX+J9EivOpadNeS8R7LutrXq8+R+6JjoFw+z4zCa7Mr/ORIN\nATjMtdjCHoNSPdjPOK+MpGPulJb9nQ6AmKe0fspQ0jdF6/IhYcdxXaOugZnrqobMvSDZwPSEkhoU\nOKrJU0pvxqRwbwaYob2af8mwnWiktMfoce5HHhahb7uQTWfrgLJU3XLuOUmFxpAaZgHHJUKJQGyi\nXpuFWfJTs81KTF4TYHcUCc7tA67N2MiFQzRDVFe6yz+Y4alFcaEaW1VpzU3uN5vsauAMIit1t/e/\nDIoaBelFLKhT50bu2LaeTAJSmI5vtZzoFIYncx0V0HTFmWw4/T0cQ6CxQIEMwEhlA86tS1hsgGRm\n8L2+Fgoy6hYNYXsCFUV7Oek/k5VmTB9dCYKLBnorEiZ78Wjyk1XcECQIe1PvFN5ryOpT78GEtGyo\no7L40z/ksN71Uj3JV6nXGXjlLDxSulxZaTrpHvGqHBqr20R5w930+6llO6y08S925nziHCqw6tfg\n7wf1j4jiar38xAtt/+duUI9yC0dp2lXsVZcEhNSKsgGIVhYr65Jj+bJcMwnSDgJnJDJJByLIZ5rZ\naO81XH1LG+5PNeTpq6=N01gj");
            // No token is left for this key after setup, which is what
            // assertThatNoLicenseTokensExistByDefault expects when it finds an empty collection.
            ops.removeLicenseToken(REMOTABLE_MARKETPLACE.getKey());
        }
    });

    @Test
    public void assertThatSysadminIsAllowedToViewLicenseTokens()
            throws Exception
    {
        ClientResponse response = asSysadmin.tester.getLicenseTokens();
        assertThat(response.getResponseStatus(), is(OK));
    }
    
    @Test
    @TestGroups(
        excludes = {"fecru*", "bamboo*"},
        reason = "Not all products have the required users to test with"
    )
    public void assertThatAdminIsAllowedToViewLicenseTokens()
        throws Exception
    {
        ClientResponse response = asRegularAdmin.tester.getLicenseTokens();
        assertThat(response.getResponseStatus(), is(OK));
    }

    @Test
    @TestGroups(
        excludes = {"fecru*", "bamboo*"},
        reason = "Not all products have the required users to test with"
    )
    public void assertThatRegularUserIsNotAllowedToViewLicenseTokens()
        throws Exception
    {
        // A non-admin is refused with UNAUTHORIZED, not FORBIDDEN, which is kept for plugins or
        // modes that cannot have tokens.
        ClientResponse response = asNonAdmin.tester.getLicenseTokens();
        assertThat(response.getResponseStatus(), is(UNAUTHORIZED));
    }

    @Test
    public void assertThatNoLicenseTokensExistByDefault()
            throws Exception
    {
        ClientResponse response = asSysadmin.tester.getLicenseTokens();
        // Only the size is checked, so any token present at this point fails the test whatever its
        // plugin.
        assertThat(response.getEntity(LicenseTokenCollectionRepresentation.class).getTokens(), Matchers.hasSize(0));
    }

    @Test
    public void assertSysadminCanAddLicenseTokens()
            throws Exception
    {
        ClientResponse response = asSysadmin.ops.addLicenseToken(
            REMOTABLE_MARKETPLACE.getKey(),
            TOKEN,
            NONE);
        assertThat(response.getResponseStatus(), is(OK));
    }

    @Test
    public void assertLicenseTokensCannotBeAddedForNonRemotablePlugins()
            throws Exception
    {
        ClientResponse response = asSysadmin.ops.addLicenseToken(
            MARKETPLACE.getKey(),
            TOKEN,
            NONE);
        assertThat(response.getResponseStatus(), is(FORBIDDEN));
    }

    @Test
    public void assertLicenseTokensCannotBeAddedForNonExistentPlugins()
            throws Exception
    {
        // An unknown plugin key gives BAD_REQUEST, while a known but non-remotable plugin gives
        // FORBIDDEN, so the two cases can be told apart by status.
        ClientResponse response = asSysadmin.ops.addLicenseToken(
            "dummypluginkey",
            TOKEN,
            NONE);
        assertThat(response.getResponseStatus(), is(BAD_REQUEST));
    }

    @Test
    @TestGroups(
        excludes = {"fecru*", "bamboo*"},
        reason = "Not all products have the required users to test with"
    )
    public void assertAdminCanAddLicenseTokens()
        throws Exception
    {
        ClientResponse response = asRegularAdmin.ops.addLicenseToken(
            REMOTABLE_MARKETPLACE.getKey(),
            TOKEN,
            NONE);
        assertThat(response.getResponseStatus(), is(OK));
    }

    @Test
    @TestGroups(
        excludes = {"fecru*", "bamboo*"},
        reason = "Not all products have the required users to test with"
    )
    public void assertRegularUserCannotAddLicenseTokens()
        throws Exception
    {
        ClientResponse response = asNonAdmin.ops.addLicenseToken(
            REMOTABLE_MARKETPLACE.getKey(),
            TOKEN,
            NONE);
        assertThat(response.getResponseStatus(), is(UNAUTHORIZED));
    }

    @Test
    public void assertLicenseTokenIsNotAddedIfTokenIsInvalid()
            throws Exception
    {
        ClientResponse response = asSysadmin.ops.addLicenseToken(
            REMOTABLE_FREE.getKey(),
            TOKEN,
            NONE);
        assertThat(response.getResponseStatus(), is(FORBIDDEN));
    }

    @Test
    public void assertSysadminCanRemoveLicenseTokens()
            throws Exception
    {
        // The test adds a token first, so it does not depend on any token from another test.
        ClientResponse response = asSysadmin.ops.addLicenseToken(
            REMOTABLE_MARKETPLACE.getKey(),
            TOKEN,
            NONE);
        assertThat(response.getResponseStatus(), is(OK));

        response = asSysadmin.tester.getLicenseToken(REMOTABLE_MARKETPLACE.getKey());
        assertThat(response.getResponseStatus(), is(OK));

        // The removal response is not checked; the NOT_FOUND lookup that follows is what shows the
        // token is gone.
        asSysadmin.ops.removeLicenseToken(REMOTABLE_MARKETPLACE.getKey());
        response = asSysadmin.tester.getLicenseToken(REMOTABLE_MARKETPLACE.getKey());
        assertThat(response.getResponseStatus(), is(NOT_FOUND));
    }

    @Test
    @TestGroups(
        excludes = {"fecru*", "bamboo*"},
        reason = "Not all products have the required users to test with"
    )
    public void assertAdminsCanRemoveLicenseTokens()
        throws Exception
    {
        ClientResponse response = asRegularAdmin.ops.addLicenseToken(
            REMOTABLE_MARKETPLACE.getKey(),
            TOKEN,
            NONE);
        assertThat(response.getResponseStatus(), is(OK));

        response = asRegularAdmin.tester.getLicenseToken(REMOTABLE_MARKETPLACE.getKey());
        assertThat(response.getResponseStatus(), is(OK));

        asRegularAdmin.ops.removeLicenseToken(REMOTABLE_MARKETPLACE.getKey());
        response = asRegularAdmin.tester.getLicenseToken(REMOTABLE_MARKETPLACE.getKey());
        assertThat(response.getResponseStatus(), is(NOT_FOUND));
    }

    @Test
    public void assertLicenseTokensAreNotAllowedWhenOnPremise()
            throws Exception
    {
        // The flag is switched off inside the shared state, so the finally block must turn it back
        // on or every later test would run on premise.
        asSysadmin.ops.setIsOnDemand(false);
        try
        {
            ClientResponse response = asSysadmin.tester.getLicenseTokens();
            assertThat(response.getResponseStatus(), is(FORBIDDEN));
        }
        finally
        {
            asSysadmin.ops.setIsOnDemand(true);
            // Called after the flag is restored, in the same finally block, so it runs even when
            // the assertion above fails.
            asSysadmin.ops.clearUndoState();
        }
    }

    @Test
    public void assertSysadminCannotAddLicenseTokensWhenInOnPremise()
            throws Exception
    {
        asSysadmin.ops.setIsOnDemand(false);
        try
        {
            ClientResponse response = asSysadmin.ops.addLicenseToken(
                REMOTABLE_MARKETPLACE.getKey(),
                TOKEN,
                NONE);
            assertThat(response.getResponseStatus(), is(FORBIDDEN));
        }
        finally
        {
            asSysadmin.ops.setIsOnDemand(true);
            asSysadmin.ops.clearUndoState();
        }
    }

    @Test
    public void licenseTokenIsRemovedWhenAddonIsRemoved()
            throws Exception
    {
        // The add response is not checked; the test only asserts on the lookup after the
        // uninstall.
        asSysadmin.ops.addLicenseToken(
            REMOTABLE_FREE.getKey(),
            TOKEN,
            ACTIVE_TRIAL);

        try
        {
            // uninstall the plugin
            asSysadmin.ops.uninstallPlugin(REMOTABLE_FREE.getKey());
            ClientResponse response2 = asSysadmin.tester.getLicenseToken(REMOTABLE_FREE.getKey());
            assertThat(response2.getResponseStatus(), is(NOT_FOUND));
        }
        finally
        {
            // Reinstalling in finally keeps REMOTABLE_FREE present for later tests, since the
            // class rule installed it only once.
            asSysadmin.ops.installPluginAndWaitForCompletion(REMOTABLE_FREE);
        }
    }
}
