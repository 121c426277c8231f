/*
 * Integration tests that seed a fake Marketplace with three temporary plugins, install them, run
 * the disable-all-incompatible operation and check which plugins it reports as successfully
 * disabled. Each test passes an optional extra plugin (bundled, UPM or system) and a matcher to
 * one shared helper. The helper builds the fake catalogue, installs the three temporary plugins
 * and issues the non-undoable disable request. It then matches the returned task status against
 * the test's matcher. Every fake version is "1.0" with app build numbers 1 to 2, and the tests
 * expect the three installed plugins to be reported as disabled.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.marketplace.fake.data.MpacOverrides.Plugin;
import com.atlassian.test.NamedFunction;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.rest.async.AsynchronousTask;
import com.atlassian.upm.rest.resources.disableall.DisableAllIncompatibleResults;
import com.atlassian.upm.rest.resources.disableall.DisableStatus;
import com.atlassian.upm.rest.resources.disableall.DisableSucceeded;
import com.atlassian.upm.test.RestTester.NonUndoableStateChangingOperations;
import com.atlassian.upm.test.RestTester.NonUndoableTestTask;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.google.common.collect.ImmutableList;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;

import javax.ws.rs.core.MediaType;

import org.hamcrest.Matcher;
import org.junit.Test;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeVersion;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.buildPluginXml;
import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.defaultPluginName;
import static com.atlassian.test.ReflectionFunctions.iterableAccessor;
import static com.atlassian.upm.api.util.Option.none;
import static com.atlassian.upm.api.util.Option.some;
import static com.atlassian.upm.test.UpmIntegrationMatchers.disableSucceededFor;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.junit.Assert.assertTrue;

public class DisableAllIncompatibleResourceIntegrationTest extends UpmResourceTestBase
{
    /**
     * These keys serve as fake catalogue keys, install keys and expected success keys, and
     * disableSucceededFor pairs each with version "1.0".
     */
    private static final String PLUGIN_1 = "temp-test-plugin-1";
    private static final String PLUGIN_2 = "temp-test-plugin-2";
    private static final String PLUGIN_3 = "temp-test-plugin-3";

    @Test
    public void assertThatDisablingAllReturnsUpdateResultsWithAllPluginsDisabledSuccessfully() throws Exception
    {
        // With no extra plugin, the successes must be exactly these three in any order.
        assertThatDisableAllReturnsDisableAllResults(none(TestPlugins.class),
            hasSuccesses(disableSucceededFor(PLUGIN_1, "1.0"),
                disableSucceededFor(PLUGIN_2, "1.0"),
                disableSucceededFor(PLUGIN_3, "1.0")
            ));
    }

    @Test
    public void assertThatDisablingAllExcludesBundledPlugins() throws Exception
    {
        // The bundled plugin is added to the fake catalogue but never installed here; the
        // three-item match plus the negated clause require it to be absent from the successes.
        assertThatDisableAllReturnsDisableAllResults(some(TestPlugins.BUNDLED),
            allOf(hasSuccesses(disableSucceededFor(PLUGIN_1, "1.0"),
                    disableSucceededFor(PLUGIN_2, "1.0"),
                    disableSucceededFor(PLUGIN_3, "1.0")
            ),
            not(hasSuccesses(disableSucceededFor(TestPlugins.BUNDLED, "1.0"))))
            );
    }

    @Test
    public void assertThatDisablingAllExcludesUpm() throws Exception
    {
        // Same shape as the bundled case, with the UPM plugin as the extra catalogue entry that
        // must not appear among the successes.
        assertThatDisableAllReturnsDisableAllResults(some(TestPlugins.UPM),
                allOf(hasSuccesses(disableSucceededFor(PLUGIN_1, "1.0"),
                        disableSucceededFor(PLUGIN_2, "1.0"),
                        disableSucceededFor(PLUGIN_3, "1.0")
                ),
                not(hasSuccesses(disableSucceededFor(TestPlugins.UPM, "1.0"))))
        );
    }

    @Test
    public void assertThatDisablingAllExcludesSystemPlugins() throws Exception
    {
        // Same shape again, with the system plugin as the extra entry that must not be disabled.
        assertThatDisableAllReturnsDisableAllResults(some(TestPlugins.SYSTEM),
                allOf(hasSuccesses(disableSucceededFor(PLUGIN_1, "1.0"),
                        disableSucceededFor(PLUGIN_2, "1.0"),
                        disableSucceededFor(PLUGIN_3, "1.0")
                ),
                        not(hasSuccesses(disableSucceededFor(TestPlugins.SYSTEM, "1.0"))))
        );
    }

    private void assertThatDisableAllReturnsDisableAllResults(
            Option<TestPlugins> additionalPlugin,
            final Matcher<DisableAllIncompatibleResults> successes) throws Exception
    {
        // The list collects every fake catalogue entry so that it can be set in a single override
        // call once the optional plugin has been added.
        ImmutableList.Builder<Plugin> builder = ImmutableList.builder();

        // Each temporary plugin gets one version "1.0" with generated plugin XML and an app build
        // range of 1 to 2.
        builder.add(fakePlugin(PLUGIN_1)
                .name(defaultPluginName(PLUGIN_1))
                .versions(fakeVersion("1.0").pluginXml(buildPluginXml(PLUGIN_1)).minAppBuildNumber(1).maxAppBuildNumber(2)))
                .add(fakePlugin(PLUGIN_2)
                        .name(defaultPluginName(PLUGIN_2))
                        .versions(fakeVersion("1.0").pluginXml(buildPluginXml(PLUGIN_2)).minAppBuildNumber(1).maxAppBuildNumber(2)))
                .add(fakePlugin(PLUGIN_3)
                        .name(defaultPluginName(PLUGIN_3))
                        .versions(fakeVersion("1.0").pluginXml(buildPluginXml(PLUGIN_3)).minAppBuildNumber(1).maxAppBuildNumber(2)));

        // Option is iterated like a collection: none skips the body, and some runs it once for the
        // extra plugin.
        for (TestPlugins p : additionalPlugin)
        {
            // The extra plugin carries the same version and build range but no plugin XML, and it
            // is not installed below.
            builder.add(fakePlugin(p).versions(fakeVersion("1.0").minAppBuildNumber(1).maxAppBuildNumber(2)));
        }
        // The overrides are set before the installs, so the keys installed next exist in this fake
        // catalogue.
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides().plugins(builder.build()));

        // Each install waits for completion, so all three plugins are in place before the disable
        // request runs.
        asSysadmin.ops.installPluginAndWaitForCompletion(PLUGIN_1);
        asSysadmin.ops.installPluginAndWaitForCompletion(PLUGIN_2);
        asSysadmin.ops.installPluginAndWaitForCompletion(PLUGIN_3);


        // The disable runs inside a NonUndoableTestTask passed to runUnsafely, so the state change
        // happens outside the tester's undoable operations.
        asSysadmin.tester.runUnsafely(new NonUndoableTestTask()
        {
            public void run(NonUndoableStateChangingOperations op) throws Exception
            {
                // This call waits for the asynchronous task, and the returned response carries its
                // final representation.
                ClientResponse response = op.disableAllIncompatibleAndWaitForCompletion();

                // The response type must match the COMPLETE state's content type before the entity
                // is read as finished results.
                assertTrue(response.getType().isCompatible(MediaType.valueOf(DisableStatus.State.COMPLETE.getContentType())));
                // The anonymous GenericType subclass keeps the generic parameters available to
                // Jersey, so the entity deserializes as a representation of
                // DisableAllIncompatibleResults.
                AsynchronousTask.Representation<DisableAllIncompatibleResults> r = response.getEntity(new
                        GenericType<AsynchronousTask.Representation<DisableAllIncompatibleResults>>() {});

                // allOf wraps the single matcher supplied by the test, so the status passes
                // exactly when that matcher does.
                assertThat(r.getStatus(),
                        allOf(
                                successes)
                );
            }
        });
    }

    /**
     * Builds a named accessor that calls getSuccesses reflectively and exposes the result as an
     * iterable of DisableSucceeded for matching.
     */
    private static NamedFunction<DisableAllIncompatibleResults, Iterable<DisableSucceeded>> successes()
    {
        return iterableAccessor(DisableAllIncompatibleResults.class, DisableSucceeded.class,
                "getSuccesses");
    }

    /**
     * Inside this method, successes() calls the accessor method while successes names the varargs
     * parameter. containsInAnyOrder needs exactly one item per matcher, so any extra or missing
     * success fails the match.
     */
    private Matcher<DisableAllIncompatibleResults> hasSuccesses(Matcher<? super DisableSucceeded> ... successes)
    {
        return successes().is(containsInAnyOrder(successes));
    }
}
