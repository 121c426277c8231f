package com.atlassian.upm.test;

import com.atlassian.upm.core.rest.representations.ErrorRepresentation;
import com.atlassian.upm.test.rule.RestTesterRule;
import com.atlassian.upm.test.runner.UpmResourceTestRunner;
import com.sun.jersey.api.client.ClientResponse;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.runner.RunWith;

/**
 * A base class of UPM JUnit tests, run by the {@link UpmResourceTestRunner}, that provides
 * a REST tester state for each test user.
 */
@RunWith(UpmResourceTestRunner.class)
public class UpmResourceTestBase
{
    /**
     * One shared static state per test user. The rules below wrap these same instances, so tests
     * and rules see the same testers.
     */
    public static RestTesterState asSysadmin = new RestTesterState(TestUser.SYSADMIN);
    public static RestTesterState asRegularAdmin = new RestTesterState(TestUser.REGULAR_ADMIN);
    public static RestTesterState asNonAdmin = new RestTesterState(TestUser.NON_ADMIN);
    public static RestTesterState asAnonymous = new RestTesterState(TestUser.ANONYMOUS);

    @ClassRule
    @Rule
    public static RestTesterRule asSysadminRule = new RestTesterRule(asSysadmin);
    @ClassRule
    @Rule
    public static RestTesterRule asRegularAdminRule = new RestTesterRule(asRegularAdmin);
    @ClassRule
    @Rule
    public static RestTesterRule asNonAdminRule = new RestTesterRule(asNonAdmin);
    @ClassRule
    @Rule
    public static RestTesterRule asAnonymousRule = new RestTesterRule(asAnonymous);

    protected ErrorRepresentation getErrorRepresentationFromResponse(ClientResponse response)
    {
        // A null response yields null instead of throwing, so callers must handle null.
        if (response != null)
        {
            return response.getEntity(ErrorRepresentation.class);
        }
        return null;
    }
    
    protected final void checkNotInstalled(final TestPlugins testPlugin)
    {
        asSysadmin.tester.checkNotInstalled(testPlugin);
    }

    /**
     * Asserts the message, then rethrows the same exception so an expected-exception check still
     * sees it. A failed assertion throws an AssertionError instead.
     */
    public void checkExceptionMessageAndRethrow(final RuntimeException exn, final String message)
    {
        MatcherAssert.assertThat(exn.getMessage(), Matchers.containsString(message));
        throw exn;
    }

    /**
     * Test helper method to check if the license checker test plugin is CBS server-specific
     *
     * @return true if the plugin is CBS server-specific, false if not
     */
    public static boolean isCareBearServerSpecificPlugin()
    {
        // Always queried through the sysadmin tester, whichever user the calling test runs as.
        return asSysadmin.tester.getInstalledMarketplacePlugin(TestPlugins.LICENSE_CHECKER).isCarebearServerSpecific();
    }
}
