/*
 * Integration tests that fetch a plugin's Marketplace details over REST as a sysadmin and check
 * its version details and its update's license-compatible flag. A class rule installs the test
 * plugin once before any test runs. The two license tests each swap in fake Marketplace data
 * listing versions 1.0 and 1.1. Each then sets a license on the plugin and requests details for
 * version 1.0.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.upm.rest.representations.PacDetailsRepresentation;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class PacPluginDetailsResourceIntegrationTest extends UpmResourceTestBase
{
    @ClassRule
    public static TestRule setupData = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask()
    {
        public void run(RestTester.StateChangingOperations ops) throws Exception
        {
            ops.installPluginsAndVerify(TestPlugins.MARKETPLACE);
        }
    });

    @Test
    public void assertThatPacDetailsIsNullForUnknownVersions() throws Exception
    {
        // No fake Marketplace version is named "unknown-version", so the response should still
        // arrive but carry null version details.
        PacDetailsRepresentation pacDetails = asSysadmin.tester.getPacDetails(TestPlugins.MARKETPLACE, "unknown-version");

        MatcherAssert.assertThat(pacDetails.getVersionDetails(), Matchers.is(Matchers.nullValue()));
    }

    @Test
    public void licenseCompatibleIsFalseForPluginWithAvailableUpdateAndExpiringEvalLicense()
            throws Exception
    {
        // The fake catalogue lists 1.0 and a 1.1 whose release date is one week after now, which
        // gives the installed 1.0 an available update.
        asSysadmin.ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides().plugins(MpacOverrides.fakePlugin(TestPlugins.MARKETPLACE).versions(MpacOverrides.fakeVersion("1.0"), MpacOverrides.fakeVersion("1.1").releaseDate(new DateTime().plusWeeks(1).toDate()))));
        // The license string is passed as written, embedded newlines included, and the test
        // expects it to make that update license-incompatible.
        asSysadmin.ops.setLicense(TestPlugins.MARKETPLACE, "AAABCQ0ODAoPeNpdj0FPg0RHvs/6WrmgLpIUJft6wC5VVKqbC0jLJD4DpTZSrOZ6H0r/ry17MM3N0\n/F+rXabepWhOBX/gaseSrTf1Sj6UrESTgCscs6ENQs5p6Cf4cOgbdqcaiPjuNRJxH6urYbtswRml\nIwt6dILsV53fuFczL/d9BXM42FJNggnCKeQLrn0LNPlDJNhRpMGNlZb7TdEWoDQG2f8tcQf6tSuR\nMnbWiEcQ9CsnSQgVE31MY0uHG7rwIsPDVbNrtlrtSyZpL3FPTfcAzy/5gjoX6fGiejfblHSgvwpx\n4A9OK8dc/WNOmtI+92Khq3W4VQC0a18uLI8f/TdXR0b2bdcMawqesMeYHKDAJA3MRkwbA+aAwtOA\n3b/5yWQmuW+GiTmKNvpB6yOTyhzUdKrhfnqQ+UBVo==P71xj");

        PacDetailsRepresentation pacDetails = asSysadmin.tester.getPacDetails(TestPlugins.MARKETPLACE, "1.0");

        // getUpdate must return non-null here; if no update is found, the test fails with an
        // exception rather than at the assertion.
        Assert.assertFalse(pacDetails.getUpdate().isLicenseCompatible());
    }

    @Test
    public void licenseCompatibleIsFalseForPluginWithAvailableUpdateAndExpiringNonEvalLicense()
            throws Exception
    {
        // Same fake catalogue as the test above, so only the license applied next separates the
        // two cases.
        asSysadmin.ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides().plugins(MpacOverrides.fakePlugin(TestPlugins.MARKETPLACE).versions(MpacOverrides.fakeVersion("1.0"), MpacOverrides.fakeVersion("1.1").releaseDate(new DateTime().plusWeeks(1).toDate()))));
        asSysadmin.ops.setLicense(TestPlugins.MARKETPLACE, "AAABEQ0ODAoPeNpdj1tLw6BPiq/2Cyf3JtNdP0Po4Du9FwNgY6cr7fjjLp7Bp0ijd7u/lI8Egsh57\n+X8aHdaY/S5JNs5kOI2LhbcdggkgTFELBOH0sZdbcUeiPD7O5FT/EamxFDe9BjQSG7uhVdTj4AYH\nyFjZOZzQa+7ddYn6k3tkLlfDYsuZIsHtUcq1C2QbC+hOLnrPn0hLkUQmwXOkCsgUIgkoYyXSo8QM\ndHHo3EsxKlJpqqYLRPKt1au3eqT4H8T6vDKnoUHtYbrKtJzZ8Qu6qmip0+QGeJ9qb1Tf2zIVDaW5\niU96GeFcM8jJN7wywo7R3zAZC+1XohHJU6oXRuDowwGpxHxVDu8IZ3///JDtSe6lrWpPyJDyB0p6\n8Rqwg65HVOpFmJQPz+gC8jTRL9ujQQcKIHNINykXgfbM0nHDf0KM90ah");

        PacDetailsRepresentation pacDetails = asSysadmin.tester.getPacDetails(TestPlugins.MARKETPLACE, "1.0");

        Assert.assertFalse(pacDetails.getUpdate().isLicenseCompatible());
    }
}
