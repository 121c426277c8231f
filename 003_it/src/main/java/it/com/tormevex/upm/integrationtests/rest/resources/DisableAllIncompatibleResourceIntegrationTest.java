/*
 * Integration tests for the bulk action that disables every plugin incompatible with the host.
 * Each test calls assertThatDisableAllReturnsDisableAllResults, which publishes three fake plugins
 * whose only version declares an application build range of 1 to 2. It optionally adds one
 * existing test plugin (bundled, UPM or system) with the same range, installs only the three fake
 * ones, runs the disable-all request, and matches the returned task status. The status matcher
 * comes from hasSuccesses, which checks the success items in any order.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.marketplace.fake.data.PluginXmlBuilder;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.rest.async.LegacyAsyncTaskRepresentation;
import com.atlassian.upm.core.rest.async.LegacyAsyncTaskRepresentation.LegacyStatusRep;
import com.atlassian.upm.test.RestTester.NonUndoableStateChangingOperations;
import com.atlassian.upm.test.RestTester.NonUndoableTestTask;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.atlassian.utt.matchers.NamedFunction;
import com.google.common.collect.ImmutableList;
import com.sun.jersey.api.client.ClientResponse;

import org.hamcrest.Matcher;
import org.junit.Test;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeVersion;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.defaultPluginName;
import static com.atlassian.upm.api.util.Option.none;
import static com.atlassian.upm.api.util.Option.some;
import static com.atlassian.upm.test.RestTester.InstallParams.forPluginKey;
import static com.atlassian.upm.test.TestPlugins.BUNDLED;
import static com.atlassian.upm.test.TestPlugins.SYSTEM;
import static com.atlassian.upm.test.TestPlugins.UPM;
import static com.atlassian.upm.test.UpmIntegrationMatchers.updateSucceededFor;
import static com.atlassian.utt.reflect.ReflectionFunctions.iterableAccessor;
import static javax.ws.rs.core.MediaType.valueOf;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.junit.Assert.assertTrue;

public class DisableAllIncompatibleResourceIntegrationTest extends UpmResourceTestBase
{
    /**
     * Keys of the three fake plugins that every test installs and expects to see disabled.
     */
    private static final String PLUGIN_1 = "temp-test-plugin-1";
    private static final String PLUGIN_2 = "temp-test-plugin-2";
    private static final String PLUGIN_3 = "temp-test-plugin-3";
    
    @Test
    public void assertThatDisablingAllReturnsUpdateResultsWithAllPluginsDisabledSuccessfully() throws Exception
    {
        assertThatDisableAllReturnsDisableAllResults(none(TestPlugins.class),
            hasSuccesses(
                updateSucceededFor(PLUGIN_1, "1.0"),
                updateSucceededFor(PLUGIN_2, "1.0"),
                updateSucceededFor(PLUGIN_3, "1.0")));
    }

    @Test
    public void assertThatDisablingAllExcludesBundledPlugins() throws Exception
    {
        // The first matcher alone already requires the successes to be exactly the three fake
        // plugins, since containsInAnyOrder rejects extra items; the not clause restates that the
        // bundled plugin is absent.
        assertThatDisableAllReturnsDisableAllResults(some(BUNDLED),
            allOf(hasSuccesses(
                    updateSucceededFor(PLUGIN_1, "1.0"),
                    updateSucceededFor(PLUGIN_2, "1.0"),
                    updateSucceededFor(PLUGIN_3, "1.0")),
                not(hasSuccesses(
                    updateSucceededFor(BUNDLED, "1.0")))));
    }
 
    @Test
    public void assertThatDisablingAllExcludesUpm() throws Exception
    {
        assertThatDisableAllReturnsDisableAllResults(some(UPM),
            allOf(hasSuccesses(
                    updateSucceededFor(PLUGIN_1, "1.0"),
                    updateSucceededFor(PLUGIN_2, "1.0"),
                    updateSucceededFor(PLUGIN_3, "1.0")),
                not(hasSuccesses(
                    updateSucceededFor(UPM, "1.0")))));
    }
 
    @Test
    public void assertThatDisablingAllExcludesSystemPlugins() throws Exception
    {
        assertThatDisableAllReturnsDisableAllResults(some(SYSTEM),
            allOf(hasSuccesses(
                    updateSucceededFor(PLUGIN_1, "1.0"),
                    updateSucceededFor(PLUGIN_2, "1.0"),
                    updateSucceededFor(PLUGIN_3, "1.0")),
                not(hasSuccesses(
                    updateSucceededFor(SYSTEM, "1.0")))));
    }
    
    private void assertThatDisableAllReturnsDisableAllResults(
            final Option<TestPlugins> additionalPlugin,
            final Matcher<LegacyAsyncTaskRepresentation.LegacyStatusRep> successes) throws Exception
    {
        // Each fake plugin gets one version 1.0 limited to builds 1 through 2; the tests expect
        // all three to be reported as disabled, so this range is what makes them count as
        // incompatible on the test instance.
        final ImmutableList.Builder<MpacOverrides.Plugin> builder =
                ImmutableList.<MpacOverrides.Plugin>builder()
                .add(fakePlugin(PLUGIN_1)
                        .name(defaultPluginName(PLUGIN_1))
                        .versions(fakeVersion("1.0").pluginXml(PluginXmlBuilder.buildPluginXml(PLUGIN_1)).minAppBuildNumber(1L).maxAppBuildNumber(2L)))
                .add(fakePlugin(PLUGIN_2)
                        .name(defaultPluginName(PLUGIN_2))
                        .versions(fakeVersion("1.0").pluginXml(PluginXmlBuilder.buildPluginXml(PLUGIN_2)).minAppBuildNumber(1L).maxAppBuildNumber(2L)))
                .add(fakePlugin(PLUGIN_3)
                        .name(defaultPluginName(PLUGIN_3))
                        .versions(fakeVersion("1.0").pluginXml(PluginXmlBuilder.buildPluginXml(PLUGIN_3)).minAppBuildNumber(1L).maxAppBuildNumber(2L)));
        // An Option iterates zero or one time, so none adds nothing and some adds a single entry
        // for the existing plugin, with no descriptor or name override and the same build range.
        for (TestPlugins p: additionalPlugin) {
            builder.add(fakePlugin(p).versions(fakeVersion("1.0").minAppBuildNumber(1L).maxAppBuildNumber(2L)));
        }
        
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides().plugins(builder.build()));
        // Only the three fake plugins are installed; the additional plugin appears only in the
        // overrides.
        asSysadmin.ops.installPluginAndWaitForCompletion(forPluginKey(PLUGIN_1));
        asSysadmin.ops.installPluginAndWaitForCompletion(forPluginKey(PLUGIN_2));
        asSysadmin.ops.installPluginAndWaitForCompletion(forPluginKey(PLUGIN_3));
        
        asSysadmin.tester.runUnsafely(
            new NonUndoableTestTask()
            {
                @Override
                public void run(NonUndoableStateChangingOperations op) throws Exception
                {
                    // Runs through the non-undoable operations passed to the task and returns once
                    // the disable-all task has completed.
                    ClientResponse response = op.disableAllIncompatibleAndWaitForCompletion();
                    // The response media type must be compatible with the vendor type for a
                    // completed disable-all before the body is read as a task representation.
                    assertTrue(response.getType().isCompatible(valueOf("application/vnd.atl.plugins.disableall.complete+json")));
                    final LegacyAsyncTaskRepresentation results = response.getEntity(LegacyAsyncTaskRepresentation.class);
                    assertThat(results.getStatus(), allOf(successes));
                }
            });
    }
    
    /**
     * Builds a named reflective getter for getSuccesses on the status, typed as an iterable of
     * success items, so that matchers can be applied to that list.
     */
    private static NamedFunction<LegacyStatusRep, Iterable<LegacyAsyncTaskRepresentation.SuccessItemRep>> successes()
    {
        return iterableAccessor(LegacyAsyncTaskRepresentation.LegacyStatusRep.class, LegacyAsyncTaskRepresentation.SuccessItemRep.class, "getSuccesses");
    }
    
    @SafeVarargs
    private final Matcher<LegacyStatusRep> hasSuccesses(Matcher<? super LegacyAsyncTaskRepresentation.SuccessItemRep>... successes)
    {
        // successes() calls the getter builder, while the bare successes is the varargs array;
        // containsInAnyOrder then requires the success list to match each given matcher once, in
        // any order, with no extras.
        return successes().is(containsInAnyOrder(successes));
    }
}
