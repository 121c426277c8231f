/*
 * Runs update-all against a faked marketplace catalogue and checks which plugin updates succeed
 * and which fail. The private helper sets the catalogue overrides, installs the test plugins, sets
 * a license, waits for triggered jobs, runs update-all to completion and matches the result. Four
 * public tests call the helper with different expected success and failure lists, chosen by host
 * test group, because the outcome for LEGACY_PLUGIN and the presence of LEGACY_PLUGIN_NOT_BUNDLED
 * differ between hosts. A fifth test checks that update-all without a token is refused with 403.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.marketplace.fake.data.PluginXmlBuilder;
import com.atlassian.utt.matchers.NamedFunction;
import com.atlassian.upm.core.rest.async.AsynchronousTask;
import com.atlassian.upm.rest.resources.updateall.UpdateAllResults;
import com.atlassian.upm.rest.resources.updateall.UpdateFailed;
import com.atlassian.upm.rest.resources.updateall.UpdateStatus;
import com.atlassian.upm.rest.resources.updateall.UpdateSucceeded;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.atlassian.upm.test.UpmTestGroups;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;

import java.util.Date;

import javax.ws.rs.core.MediaType;

import org.hamcrest.Matcher;
import org.joda.time.DateTime;
import org.junit.Test;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeVersion;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.utt.reflect.ReflectionFunctions.iterableAccessor;
import static com.atlassian.upm.test.TestPlugins.LEGACY_PLUGIN;
import static com.atlassian.upm.test.TestPlugins.LEGACY_PLUGIN_NOT_BUNDLED;
import static com.atlassian.upm.test.TestPlugins.MARKETPLACE;
import static com.atlassian.upm.test.UpmIntegrationMatchers.downloadFailedFor;
import static com.atlassian.upm.test.UpmIntegrationMatchers.updateFailureOf;
import static com.atlassian.upm.test.UpmIntegrationMatchers.updateSucceededFor;
import static javax.ws.rs.core.Response.Status.FORBIDDEN;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.equalTo;
import static org.junit.Assert.assertTrue;

public class UpdateAllResourceIntegrationTest extends UpmResourceTestBase
{
    /**
     * These are plugin keys served by the fake catalogue. Each matching Name constant is built
     * from its key by PluginXmlBuilder.defaultPluginName, and the helper passes the same value to
     * fakePlugin(...).name(...), so the result matchers and the catalogue agree on the display
     * name.
     */
    private static final String pluginThatUpdatesSuccessfully = "temp-test-plugin-1";
    private static final String pluginThatUpdatesSuccessfullyName = PluginXmlBuilder.defaultPluginName(pluginThatUpdatesSuccessfully);
    private static final String pluginWithNonInstallableUpdateVersion = "temp-test-plugin-2";
    private static final String pluginWithNonInstallableUpdateVersionName = PluginXmlBuilder.defaultPluginName(pluginWithNonInstallableUpdateVersion);
    private static final String pluginWithMissingArtifact = "temp-test-plugin-3";
    private static final String pluginWithMissingArtifactName = PluginXmlBuilder.defaultPluginName(pluginWithMissingArtifact);

    @Test
    public void assertThatUpdateAllReturnsForbiddenWhenTokenNotProvided() throws Exception
    {
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask()
        {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception
            {
                // Passing false leaves out the token, and the request is expected to be refused
                // with 403 before any update runs.
                assertThat(ops.updateAll(false).getStatus(), equalTo(FORBIDDEN.getStatusCode()));
            }
        });
    }

    /**
     * Hosts whose group matches the value pattern, minus the listed exclusions, expect two
     * successes, including LEGACY_PLUGIN_NOT_BUNDLED, and four failures, including LEGACY_PLUGIN.
     */
    @Test
    @TestGroups(value = "confluence*", excludes ={ "confluence", "confluence-v5.2", "confluence-v5.3",
            "confluence-v5.4", "confluence-v5.5"})
    public void assertThatUpdatingAllReturnsUpdateResultsWithLegacyPluginUpdatedSuccessfully() throws Exception
    {
        assertThatUpdatingAllReturnsUpdateResults(hasSuccesses(
                updateSucceededFor(LEGACY_PLUGIN_NOT_BUNDLED, "1.1"),
                updateSucceededFor(pluginThatUpdatesSuccessfullyName, "1.1", pluginThatUpdatesSuccessfully)),
                hasFailures(
                        updateFailureOf(pluginWithNonInstallableUpdateVersionName, "1.1", pluginWithNonInstallableUpdateVersion),
                        updateFailureOf(TestPlugins.LEGACY_PLUGIN, "1.1"),
                        downloadFailedFor(pluginWithMissingArtifactName, "1.1", pluginWithMissingArtifact),
                        updateFailureOf(MARKETPLACE, "1.1")));
    }

    /**
     * For exactly the groups excluded above, LEGACY_PLUGIN moves from the failures to the
     * successes, giving three of each.
     */
    @Test
    @TestGroups({ "confluence", "confluence-v5.2", "confluence-v5.3", "confluence-v5.4", "confluence-v5.5"})
    public void assertThatUpdatingAllReturnsUpdateResultsWithLegacyPluginUpdatedSuccessfullyInConfluence52Plus() throws Exception
    {
        assertThatUpdatingAllReturnsUpdateResults(hasSuccesses(
                        updateSucceededFor(LEGACY_PLUGIN_NOT_BUNDLED, "1.1"),
                        updateSucceededFor(pluginThatUpdatesSuccessfullyName, "1.1", pluginThatUpdatesSuccessfully),
                        updateSucceededFor(LEGACY_PLUGIN, "1.1")),
                hasFailures(
                        updateFailureOf(pluginWithNonInstallableUpdateVersionName, "1.1", pluginWithNonInstallableUpdateVersion),
                        downloadFailedFor(pluginWithMissingArtifactName, "1.1", pluginWithMissingArtifact),
                        updateFailureOf(MARKETPLACE, "1.1")));
    }

    /**
     * The other hosts never install LEGACY_PLUGIN_NOT_BUNDLED, because the helper installs it only
     * when UpmTestGroups.isConfluenceRunning() is true, so it appears in neither list: one success
     * and four failures.
     */
    @Test
    @TestGroups(excludes = { "confluence*", "fecru*" })
    public void assertThatUpdatingAllReturnsUpdateResultsWithLegacyPluginUpdateFailure() throws Exception
    {
        assertThatUpdatingAllReturnsUpdateResults(hasSuccesses(
                updateSucceededFor(pluginThatUpdatesSuccessfullyName, "1.1", pluginThatUpdatesSuccessfully)),
                hasFailures(
                        updateFailureOf(pluginWithNonInstallableUpdateVersionName, "1.1", pluginWithNonInstallableUpdateVersion),
                        updateFailureOf(TestPlugins.LEGACY_PLUGIN, "1.1"),
                        downloadFailedFor(pluginWithMissingArtifactName, "1.1", pluginWithMissingArtifact),
                        updateFailureOf(MARKETPLACE, "1.1")));
    }

    /**
     * This is the same as the previous case except that LEGACY_PLUGIN is in neither list, leaving
     * one success and three failures.
     */
    @Test
    @TestGroups("fecru*")
    public void assertThatUpdatingAllReturnsUpdateResultsWithLegacyPluginUpdateFailureFecru() throws Exception
    {
        assertThatUpdatingAllReturnsUpdateResults(hasSuccesses(
                        updateSucceededFor(pluginThatUpdatesSuccessfullyName, "1.1", pluginThatUpdatesSuccessfully)),
                hasFailures(
                        updateFailureOf(pluginWithNonInstallableUpdateVersionName, "1.1",
                                pluginWithNonInstallableUpdateVersion),
                        downloadFailedFor(pluginWithMissingArtifactName, "1.1", pluginWithMissingArtifact),
                        updateFailureOf(MARKETPLACE, "1.1")));
    }

    /**
     * Both matchers must hold at once against the single UpdateAllResults. Because they use
     * containsInAnyOrder, any extra, missing or unmatched success or failure entry fails the
     * caller's test.
     */
    @SuppressWarnings("unchecked")
    private void assertThatUpdatingAllReturnsUpdateResults(
            final Matcher<UpdateAllResults> successes, final Matcher<UpdateAllResults> failures) throws Exception
    {
        // A date one year ahead, used only as the release date of MARKETPLACE 1.1, an update every
        // caller expects to fail.
        Date futureDate = new DateTime().plusYears(1).toDate();
        // 3 plugins that can be updated to version 1.1
        // plugin 1 updates to 1.1 successfully
        // plugin 2 cannot be installed when updating to 1.1
        // plugin 3 has a missing artifact in 1.1
        // plugin LEGACY_PLUGIN has an update to 1.1
        // a non-legacy plugin MARKETPLACE
        asSysadmin.ops.setFakeMpacOverrides(
                mpacOverrides()
                        .plugins(
                                fakePlugin(pluginThatUpdatesSuccessfully).name(pluginThatUpdatesSuccessfullyName)
                                        .versions(
                                                fakeVersion("1.0")
                                                        .pluginXml(
                                                                PluginXmlBuilder.buildPluginXml(pluginThatUpdatesSuccessfully)),
                                                fakeVersion("1.1")
                                                        .pluginXml(
                                                                PluginXmlBuilder.buildPluginXml(pluginThatUpdatesSuccessfully))),
                                fakePlugin(pluginWithNonInstallableUpdateVersion).name(pluginWithNonInstallableUpdateVersionName)
                                        .versions(
                                                fakeVersion("1.0")
                                                        .pluginXml(
                                                                PluginXmlBuilder.buildPluginXml(pluginWithNonInstallableUpdateVersion)),
                                                fakeVersion("1.1")
                                                        .pluginXml(
                                                                PluginXmlBuilder.invalidPluginXml())),
                                fakePlugin(pluginWithMissingArtifact).name(pluginWithMissingArtifactName)
                                        .versions(
                                                fakeVersion("1.0")
                                                        .pluginXml(
                                                                PluginXmlBuilder.buildPluginXml(pluginWithMissingArtifact)),
                                                fakeVersion("1.1")
                                                        .artifact("*MISSING*")),
                                fakePlugin(LEGACY_PLUGIN)
                                        .versions(
                                                fakeVersion("1.0"),
                                                fakeVersion("1.1")),
                                fakePlugin(LEGACY_PLUGIN_NOT_BUNDLED)
                                        .versions(
                                                fakeVersion("1.0"),
                                                fakeVersion("1.1")),
                                fakePlugin(MARKETPLACE)
                                        .versions(
                                                fakeVersion("1.0"),
                                                fakeVersion("1.1").releaseDate(futureDate))
                        ));

        // The plugins are installed from the catalogue before update-all, so each has an installed
        // copy that the 1.1 entries can update. Waiting for completion keeps the later steps from
        // starting while an install is still in progress.
        asSysadmin.ops.installPluginAndWaitForCompletion(pluginThatUpdatesSuccessfully);
        asSysadmin.ops.installPluginAndWaitForCompletion(pluginWithNonInstallableUpdateVersion);
        asSysadmin.ops.installPluginAndWaitForCompletion(pluginWithMissingArtifact);
        // Give the marketplace plugin a valid license
        asSysadmin.ops.installPluginAndWaitForCompletion(MARKETPLACE);
        // The encoded license string is passed through unchanged. It is set after MARKETPLACE is
        // installed and before update-all runs.
        asSysadmin.ops.setLicense(MARKETPLACE, "AAABEQ0ODAoPeNpdj1tLw0AQhd/3Vyz4JqRkY4Na2Ie0CbZoL2iq0rdpOo2Lm9mwl2j/vW1Dofg45\n" +
                "+N8nLkpA/I5HHj8wEU6EskoveervORJLBLW6lArcoPbwSI0W7TL/RiarTGv2BiPWY3knYwEy9FVV\n" +
                "rVeGZIlOs+1qpAc8r2xvJfwHXaoTYvWsYts7Y7XqT+xCKdyDh5lIkQSxcNIpKzoQIczkXvQDq8GQ\n" +
                "eVVh9LbgGwOijwSUIXFb6vs4exZ3U3Z0tZAyvWKzGtwTgGxN7Qd2lkux0+PZfS5fh9Gz5vNNBrH4\n" +
                "oO99NuPdE3fZH7okly5A2nVKI+7CysPLS6gQZlNsryYzyZsFWz1BQ7///QHkNt9lzAtAhUAkI6m7\n" +
                "5Abeh64BBXdPkLCOj+zC2gCFA1bnSRmLTPVKHqpPmfuQ2qTNj9XX02dt");

        // This conditional install is why only the first two test methods list
        // LEGACY_PLUGIN_NOT_BUNDLED among the successes.
        if (UpmTestGroups.isConfluenceRunning()) {
            asSysadmin.ops.installPluginAndWaitForCompletion(LEGACY_PLUGIN_NOT_BUNDLED);
        }

        // Update-all starts only once the jobs triggered by the installs and the license change
        // have finished.
        asSysadmin.ops.waitForTriggeredJobs();

        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask()
        {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations updateOp) throws Exception
            {
                // True supplies the token, the case where the 403 from the first test does not
                // apply. The call returns only after the asynchronous update task completes, so
                // the response carries the final result.
                ClientResponse response = updateOp.updateAllAndWaitForCompletion(true);

                // Assert the response has the content type of a completed update
                assertTrue(response
                        .getType()
                        .isCompatible(MediaType
                                .valueOf(UpdateStatus.State.COMPLETE.getContentType())));

                // Assert the update results
                AsynchronousTask.Representation<UpdateAllResults> results = response.getEntity(new GenericType<AsynchronousTask.Representation<UpdateAllResults>>()
                {
                });

                // results.getStatus() is the UpdateAllResults payload of the task representation,
                // and allOf applies the successes and failures matchers to it.
                assertThat(results.getStatus(), allOf(successes, failures));
            }
        });
    }

    /**
     * This reads getSuccesses reflectively by name, so renaming that accessor on UpdateAllResults
     * breaks this function without a compile error.
     */
    private static NamedFunction<UpdateAllResults, Iterable<UpdateSucceeded>> successes()
    {
        return iterableAccessor(UpdateAllResults.class, UpdateSucceeded.class, "getSuccesses");
    }

    /**
     * This reads getFailures by name in the same way, with the same renaming risk.
     */
    private static NamedFunction<UpdateAllResults, Iterable<UpdateFailed>> failures()
    {
        return iterableAccessor(UpdateAllResults.class, UpdateFailed.class, "getFailures");
    }

    @SuppressWarnings("unchecked")
    private Matcher<UpdateAllResults> hasSuccesses(Matcher<? super UpdateSucceeded>... successes)
    {
        // Inside this method, successes() still calls the static method and not the parameter,
        // because Java resolves method calls and variables separately.
        return successes().is(containsInAnyOrder(successes));
    }

    @SuppressWarnings("unchecked")
    private Matcher<UpdateAllResults> hasFailures(Matcher<? super UpdateFailed>... failures)
    {
        // With containsInAnyOrder, each given matcher must match a different failure entry and
        // every entry must be matched. For example, four matchers against five reported failures
        // do not match.
        return failures().is(containsInAnyOrder(failures));
    }
}
