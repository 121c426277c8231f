/*
 * Integration tests for the REST switch that disables Marketplace access: a sysadmin can turn it
 * on and read it back as true, while a regular admin's attempt is rejected.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.google.common.base.Preconditions;
import com.sun.jersey.api.client.ClientResponse;

import javax.ws.rs.core.Response;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class PacStatusResourceIntegrationTest extends UpmResourceTestBase
{
    @Test
    public void verifySettingPacDisablementSetsExpectedValue() throws Exception
    {
        ClientResponse result = asSysadmin.ops.setPacDisabled(true);
        // checkState throws if the set call did not return 200 OK, so the read-back below only
        // runs after a successful change.
        Preconditions.checkState(result.getResponseStatus().equals(Response.Status.OK));
        Boolean pacDisabled = asSysadmin.tester.isPacDisabled();
        MatcherAssert.assertThat(pacDisabled, Matchers.is(Matchers.equalTo(Boolean.TRUE)));
    }

    @Test
    @TestGroups(
        excludes = { "fecru*", "bamboo*" },
        reason = "not all apps have a non-sysadmin user in AMPS data"
    )
    public void verifySettingPacDisablementIsDisallowedForAdmins() throws Exception
    {
        // Expects exactly 401 UNAUTHORIZED, so any other refusal status fails the test.
        MatcherAssert.assertThat(asRegularAdmin.ops.setPacDisabled(true).getResponseStatus(), Matchers.is(Response.Status.UNAUTHORIZED));
    }
}
