/*
 * Checks how the server sorts installed plugins into four compatibility buckets for the product
 * build 999999999. A class rule runs once before the tests: it installs fake Marketplace data for
 * four plugin keys whose version build limits should place each key in a different bucket, and
 * then installs the four plugins. Each test fetches the compatibility representation for that
 * build and applies matchers through reflective bucket accessors. everyPluginEntry runs one entry
 * matcher across all four buckets, while hasPluginEntries checks bucket membership by key.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.marketplace.fake.data.PluginXmlBuilder;
import com.atlassian.upm.rest.representations.ProductUpdatePluginCompatibilityRepresentation;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.TestApplication;
import com.atlassian.upm.test.UpmIntegrationMatchers;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.atlassian.upm.test.rule.TestRules;
import com.atlassian.utt.matchers.NamedFunction;
import com.atlassian.utt.reflect.ReflectionFunctions;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import org.codehaus.jettison.json.JSONException;
import org.hamcrest.Matcher;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class ProductUpdatePluginCompatibilityResourceIntegrationTest extends UpmResourceTestBase
{
    /**
     * The assertion test expects each key in the bucket its constant is named after, so changing a
     * key here means changing its fake versions in setupData as well.
     */
    private static final String compatiblePlugin = "test-plugin-1";
    private static final String updateRequiredPlugin = "test-plugin-2";
    private static final String updateRequiredAfterProductUpdatePlugin = "test-plugin-3";
    private static final String incompatiblePlugin = "test-plugin-4";

    /**
     * As a class rule this runs once for the whole class, so every test shares these overrides and
     * installed plugins. State that one test changes stays in place for the tests that run after
     * it.
     */
    @ClassRule
    public static TestRule setupData = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask()
    {
        // Traced against build 999999999: test-plugin-1 has no build limit, so it stays
        // compatible. test-plugin-2's 1.0 stops at 999999998, but its 1.1 has no limit, so
        // updating the plugin resolves it. test-plugin-3's 1.1 stops at 999999998, and its 1.2
        // needs at least 999999998; the test expects this one in the after-product-update bucket.
        // test-plugin-4's only version stops at 999999998, which leaves it incompatible. Only one
        // version per plugin carries plugin XML.
        public void run(final RestTester.StateChangingOperations ops) throws Exception
        {
            // configure fake marketplace requests
            ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides().plugins(
                    MpacOverrides.fakePlugin(compatiblePlugin)
                            .versions(
                                    MpacOverrides.fakeVersion("1.0").pluginXml(PluginXmlBuilder.buildPluginXml(compatiblePlugin)),
                                    MpacOverrides.fakeVersion("1.1")),
                    MpacOverrides.fakePlugin(updateRequiredPlugin)
                            .versions(
                                    MpacOverrides.fakeVersion("1.0").maxAppBuildNumber(999999998).pluginXml(PluginXmlBuilder.buildPluginXml(updateRequiredPlugin)),
                                    MpacOverrides.fakeVersion("1.1")),
                    MpacOverrides.fakePlugin(updateRequiredAfterProductUpdatePlugin)
                            .versions(
                                    MpacOverrides.fakeVersion("1.1").maxAppBuildNumber(999999998).pluginXml(PluginXmlBuilder.buildPluginXml(updateRequiredAfterProductUpdatePlugin)),
                                    MpacOverrides.fakeVersion("1.2").minAppBuildNumber(999999998)),
                    MpacOverrides.fakePlugin(incompatiblePlugin)
                            .versions(MpacOverrides.fakeVersion("1.0").maxAppBuildNumber(999999998).pluginXml(PluginXmlBuilder.buildPluginXml(incompatiblePlugin)))
            ));

            // Runs after the overrides are set, so the fake versions are already in place when the
            // four keys are installed.
            ops.installPluginsAndVerify(compatiblePlugin, updateRequiredPlugin, updateRequiredAfterProductUpdatePlugin, incompatiblePlugin);
        }
    });

    /**
     * Each bucket is checked with hasItems, so it must contain its expected key but may also hold
     * other plugins. A key that also appears in another bucket would not fail this test.
     */
    @Test
    public void assertThatProductUpdatePluginCompatibilityIsCalculatedCorrectly() throws Exception
    {
        // arrange the test by asking for the list of app updates for product version 999999999
        final ProductUpdatePluginCompatibilityRepresentation representation = asSysadmin.tester.getProductUpdatePluginCompatibility(999999999);

        // assert all plugins are in expected lists
        MatcherAssert.assertThat(representation, Matchers.allOf(
                compatible.is(hasPluginEntries(compatiblePlugin)),
                updateRequired.is(hasPluginEntries(updateRequiredPlugin)),
                updateRequiredAfterProductUpdate.is(hasPluginEntries(updateRequiredAfterProductUpdatePlugin)),
                incompatible.is(hasPluginEntries(incompatiblePlugin))));
    }

    @Test
    public void assertThatProductUpdatePluginCompatibilityContainsModifyLinks() throws JSONException
    {
        // The getter is passed as a string, so renaming getModifyLink in the representation is not
        // caught at compile time and only fails when this test runs.
        final Matcher<ProductUpdatePluginCompatibilityRepresentation.PluginEntry> hasModifyLink =
                ReflectionFunctions.accessor(ProductUpdatePluginCompatibilityRepresentation.PluginEntry.class, URI.class, "getModifyLink").is(Matchers.notNullValue());

        // arrange the test by asking for the list of app updates for product version 999999999
        final ProductUpdatePluginCompatibilityRepresentation representation = asSysadmin.tester.getProductUpdatePluginCompatibility(999999999);
        // A null modify link on any entry in any of the four buckets fails the test, while empty
        // buckets pass.
        MatcherAssert.assertThat(representation, everyPluginEntry(hasModifyLink));
    }

    @Test
    public void assertThatProductUpdatePluginsHaveIcons() throws JSONException
    {
        final ProductUpdatePluginCompatibilityRepresentation representation = asSysadmin.tester.getProductUpdatePluginCompatibility(999999999);
        // The icon matcher reaches every entry of every bucket through everyPluginEntry; the logo
        // test below works the same way.
        MatcherAssert.assertThat(representation, everyPluginEntry(UpmIntegrationMatchers.hasProductUpdatePluginIcon()));
    }

    @Test
    public void assertThatProductUpdatePluginsHaveLogos() throws JSONException
    {
        final ProductUpdatePluginCompatibilityRepresentation representation = asSysadmin.tester.getProductUpdatePluginCompatibility(999999999);
        MatcherAssert.assertThat(representation, everyPluginEntry(UpmIntegrationMatchers.hasProductUpdatePluginLogo()));
    }

    // here we assert that even if an app plugin is installed, it does not show up in update check results.
    @TestGroups(value = "jira*", reason = "Application API is only available in JIRA")
    @Test
    public void applicationPluginsAreNotIncludedInUpdateCheck() throws Exception
    {
        // This test runs only in product groups matching "jira*", per the TestGroups annotation.
        // Nothing in it removes the installed application afterwards.
        asSysadmin.ops.installApplication(TestApplication.FAKE_APPLICATION);
        final Collection<String> appPluginKeys = TestApplication.FAKE_APPLICATION.getUninstallablePluginKeys();

        // arrange the test by asking for the list of app updates for product version 999999999
        final ProductUpdatePluginCompatibilityRepresentation representation = asSysadmin.tester.getProductUpdatePluginCompatibility(999999999);

        // Every entry in every bucket must have a key outside the application's uninstallable
        // plugin keys. The test also passes if those plugins appear in no bucket at all.
        MatcherAssert.assertThat(representation, everyPluginEntry(Matchers.not(pluginEntryKey.is(Matchers.isIn(appPluginKeys)))));
    }

    /**
     * Combines the same entry matcher over the four buckets with allOf, so the representation
     * matches only if every entry in every bucket matches. Empty buckets match trivially.
     */
    private Matcher<ProductUpdatePluginCompatibilityRepresentation> everyPluginEntry(
            final Matcher<ProductUpdatePluginCompatibilityRepresentation.PluginEntry> matcher)
    {
        return Matchers.allOf(
                compatible.is(Matchers.everyItem(matcher)),
                updateRequired.is(Matchers.everyItem(matcher)),
                updateRequiredAfterProductUpdate.is(Matchers.everyItem(matcher)),
                incompatible.is(Matchers.everyItem(matcher)));
    }

    /**
     * These instance accessors are initialised when the test instance is constructed, before any
     * test method runs, which is why the tests above can use them. The getter names are strings,
     * so a rename in the representation only surfaces at runtime.
     */
    private NamedFunction<ProductUpdatePluginCompatibilityRepresentation, Iterable<ProductUpdatePluginCompatibilityRepresentation.PluginEntry>> compatible =
            ReflectionFunctions.iterableAccessor(ProductUpdatePluginCompatibilityRepresentation.class, ProductUpdatePluginCompatibilityRepresentation.PluginEntry.class, "getCompatible");

    private NamedFunction<ProductUpdatePluginCompatibilityRepresentation, Iterable<ProductUpdatePluginCompatibilityRepresentation.PluginEntry>> updateRequired =
            ReflectionFunctions.iterableAccessor(ProductUpdatePluginCompatibilityRepresentation.class, ProductUpdatePluginCompatibilityRepresentation.PluginEntry.class, "getUpdateRequired");

    private NamedFunction<ProductUpdatePluginCompatibilityRepresentation, Iterable<ProductUpdatePluginCompatibilityRepresentation.PluginEntry>> updateRequiredAfterProductUpdate =
            ReflectionFunctions.iterableAccessor(ProductUpdatePluginCompatibilityRepresentation.class, ProductUpdatePluginCompatibilityRepresentation.PluginEntry.class, "getUpdateRequiredAfterProductUpdate");

    private NamedFunction<ProductUpdatePluginCompatibilityRepresentation, Iterable<ProductUpdatePluginCompatibilityRepresentation.PluginEntry>> incompatible =
            ReflectionFunctions.iterableAccessor(ProductUpdatePluginCompatibilityRepresentation.class, ProductUpdatePluginCompatibilityRepresentation.PluginEntry.class, "getIncompatible");

    /**
     * Reads an entry's key; it is shared by hasPluginEntries and by the application-plugin test.
     */
    private static NamedFunction<ProductUpdatePluginCompatibilityRepresentation.PluginEntry, String> pluginEntryKey = ReflectionFunctions.accessor(ProductUpdatePluginCompatibilityRepresentation.PluginEntry.class, String.class, "getKey");

    private Matcher<Iterable<ProductUpdatePluginCompatibilityRepresentation.PluginEntry>> hasPluginEntries(String... plugins)
    {
        // With no keys the bucket must be completely empty, not merely lacking particular keys.
        if (plugins.length == 0)
        {
            return Matchers.emptyIterableOf(ProductUpdatePluginCompatibilityRepresentation.PluginEntry.class);
        }

        // The suppression covers building a raw Matcher array, because Java cannot create a
        // generic array. hasItems then needs one matching entry per key: for example, keys
        // test-plugin-1 and test-plugin-2 need two matching entries, in any order.
        @SuppressWarnings("unchecked")
        Matcher<? super ProductUpdatePluginCompatibilityRepresentation.PluginEntry>[] items =
                Arrays.asList(plugins).stream()
                .map((pluginKey) -> pluginEntryKey.is(pluginKey))
                .collect(Collectors.toList())
                .toArray(new Matcher[0]);
        return Matchers.hasItems(items);
    }
}
