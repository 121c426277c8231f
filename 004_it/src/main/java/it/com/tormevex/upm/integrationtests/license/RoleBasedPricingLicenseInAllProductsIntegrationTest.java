/*
 * Checks how the plugin manager's REST API describes a user-tiered test add-on after a
 * role-based-pricing license is installed into it. The class rule installs the license once as
 * sysadmin before any test runs. Each test then fetches the add-on's license representation and
 * asserts a single field. TestGroups annotations pair the tests: one variant runs outside the
 * groups matching bamboo* and its twin runs only inside them, for both the error code and the tier
 * type labels. The tests only read, so their order among themselves does not matter.
 */
package it.com.tormevex.upm.integrationtests.license;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class RoleBasedPricingLicenseInAllProductsIntegrationTest extends UpmResourceTestBase
{
    @ClassRule
    public static TestRule installRbpLicenseIntoUserTieredAddon = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask()
    {
        @Override
        public void run(RestTester.StateChangingOperations ops)
            throws Exception
        {
            // The encoded license text is passed unchanged, and every expected value in the tests
            // below depends on what it grants, so replacing it means revisiting each assertion.
            ops.setLicense(TestPlugins.LICENSE_CHECKER,
                "AAABGA0ODAoPeNplj01PwkAQhu/7KzbxZlLSFhQk2QNfAlGhgUUNt6EOsHE72+xHlX9PBUmIHt958\nj4zcyP3gT/ihqcxT9rdu2Y3bfJsKeuctFipw06Ra9w2ZqHYoJ1v+1BsjFlgYTz2dkjeiZgN0eVWl\nV4ZEhKd51rlSA751lh+dvAPrFCbEq1jF9fK1amuDyzCT3cIHkWaJK0oTqK0w0YV6HAiYgva4dU5F\nIqF0TgwgbxIrwDkXlUovA3IXkCRRwLKcfRdKns4Lcg67ft4wuZ2B6TcWd/zGpxTQGyJtkI7HYr++\nEFG76vXVvS0Xk+ifpy8sefzWzVd0SeZL7pM/ut/gTyUOIMChRwt5XQ2Zlmw+R4c/v31CMx5hFwwL\nQIVAIVXcu1qhwgyGZP0cW100Ezdcsk1AhQ4ewStwSjY29lkJAj0rPuIoOHF7Q==X02ea");
        }
    });

    /**
     * The license allows zero users, not an unlimited or missing count.
     */
    @Test
    public void pvaUserTieredAddonReturnsZeroAllowedUsersWithRbpLicense() throws Exception
    {
        // equalTo(0) is plain equality with the Integer 0, so a null maximum fails here just as a
        // positive count would.
        MatcherAssert.assertThat(asSysadmin.tester.getPluginLicense(TestPlugins.LICENSE_CHECKER).getMaximumNumberOfUsers(),
                   Matchers.is(Matchers.equalTo(0)));
    }

    /**
     * This test is excluded from groups matching bamboo*, and the next test runs only inside them,
     * so each environment checks exactly one of the two error codes for the same license.
     */
    @Test
    @TestGroups(excludes = "bamboo*",
                reason = "Bamboo reports EDITION_MISMATCH instead of USER_MISMATCH")
    public void pvaUserTieredAddonReturnsUserMismatchErrorWithRbpLicense() throws Exception
    {
        MatcherAssert.assertThat(asSysadmin.tester.getPluginLicense(TestPlugins.LICENSE_CHECKER).getError(),
                   Matchers.is(Matchers.equalTo(LicenseError.USER_MISMATCH)));
    }
    
    @Test
    @TestGroups(value = "bamboo*",
                reason = "Bamboo reports EDITION_MISMATCH instead of USER_MISMATCH")
    public void pvaUserTieredAddonReturnsEditionMismatchErrorWithRbpLicense() throws Exception
    {
        MatcherAssert.assertThat(asSysadmin.tester.getPluginLicense(TestPlugins.LICENSE_CHECKER).getError(),
                   Matchers.is(Matchers.equalTo(LicenseError.EDITION_MISMATCH)));
    }

    /**
     * A null here means the representation leaves the role count out entirely; a reported count of
     * zero would fail the nullValue matcher.
     */
    @Test
    public void pvaUserTieredAddonDoesNotReturnCurrentRoleCountWithRbpLicense() throws Exception
    {
        MatcherAssert.assertThat(asSysadmin.tester.getPluginLicense(TestPlugins.LICENSE_CHECKER).getCurrentRoleCount(),
                   Matchers.is(Matchers.nullValue()));
    }

    /**
     * As with the role count, the role management link must be absent, not merely empty.
     */
    @Test
    public void pvaUserTieredAddonDoesNotReturnRoleManagementUriWithRbpLicense() throws Exception
    {
        MatcherAssert.assertThat(asSysadmin.tester.getPluginLicense(TestPlugins.LICENSE_CHECKER).getRoleManagementUri(),
                   Matchers.is(Matchers.nullValue()));
    }

    /**
     * Even under the role-based license, the tier labels stay user-based; this pair runs outside
     * the bamboo* groups, while the remote-agent pair below runs only inside them.
     */
    @Test
    @TestGroups(excludes = "bamboo*",
                reason = "Bamboo uses remote agents")
    public void pvaUserTieredAddonHasSingularI18nUserTypeEvenWithRbpLicense() throws Exception
    {
        // The label is compared as an exact string, so any change to its text, including case or
        // pluralization, breaks this assertion.
        MatcherAssert.assertThat(asSysadmin.tester.getPluginLicense(TestPlugins.LICENSE_CHECKER).getTypeI18nSingular(),
                   Matchers.is(Matchers.equalTo("user")));
    }

    @Test
    @TestGroups(excludes = "bamboo*",
                reason = "Bamboo uses remote agents")
    public void pvaUserTieredAddonHasPluralI18nUserTypeEvenWithRbpLicense() throws Exception
    {
        MatcherAssert.assertThat(asSysadmin.tester.getPluginLicense(TestPlugins.LICENSE_CHECKER).getTypeI18nPlural(),
                   Matchers.is(Matchers.equalTo("users")));
    }

    @Test
    @TestGroups(value = "bamboo*",
                reason = "Bamboo uses remote agents")
    public void pvaRemoteAgentTieredAddonHasSingularI18nRemoteAgentTypeEvenWithRbpLicense() throws Exception
    {
        MatcherAssert.assertThat(asSysadmin.tester.getPluginLicense(TestPlugins.LICENSE_CHECKER).getTypeI18nSingular(),
                   Matchers.is(Matchers.equalTo("remote agent")));
    }
    
    @Test
    @TestGroups(value = "bamboo*",
                reason = "Bamboo uses remote agents")
    public void pvaRemoteAgentTieredAddonHasPluralI18nRemoteAgentTypeEvenWithRbpLicense() throws Exception
    {
        MatcherAssert.assertThat(asSysadmin.tester.getPluginLicense(TestPlugins.LICENSE_CHECKER).getTypeI18nPlural(),
                   Matchers.is(Matchers.equalTo("remote agents")));
    }
}
