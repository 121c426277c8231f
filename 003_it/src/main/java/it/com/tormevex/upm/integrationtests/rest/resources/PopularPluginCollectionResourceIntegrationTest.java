/*
 * Checks the most-popular listing of available plugins against a fake Marketplace view. The first
 * four tests install overrides whose POPULAR view lists expectedOrder's six keys. They then fetch
 * the listing as a sysadmin with no category argument, with an empty category option, with a
 * matching category and with an unknown one. The last two tests set no overrides and check the
 * host safe-mode flag and plugin icons. Each test that needs the fake data sets it itself instead
 * of sharing setup.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.marketplace.client.api.AddonQuery;
import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.rest.UpmMarketplaceFilter;
import com.atlassian.upm.rest.representations.AvailablePluginCollectionRepresentation;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmIntegrationMatchers;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.stream.Collectors;

import org.hamcrest.Matcher;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

public class PopularPluginCollectionResourceIntegrationTest extends UpmResourceTestBase
{
    /**
     * Order matters here because the ordering tests use contains, so the first six entries
     * returned must carry these keys in exactly this sequence. The same list also seeds the fake
     * POPULAR view in every override.
     */
    private static final ImmutableList<String> expectedOrder = ImmutableList.of(
            TestPlugins.JIRA_CALENDAR.getKey(),
            TestPlugins.JIRA_CHART.getKey(),
            TestPlugins.MARKETPLACE.getKey(),
            TestPlugins.USER_INSTALLED_WITH_MODULES.getKey(),
            TestPlugins.UPM.getKey(),
            TestPlugins.LICENSE_CHECKER.getKey());

    @Test
    public void assertThatPopularPluginsResourceContainsExpectedPlugins() throws Exception
    {
        asSysadmin.ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides()
                .views(MpacOverrides.fakeView(AddonQuery.View.POPULAR, expectedOrder.toArray(new String[0]))));

        AvailablePluginCollectionRepresentation popularPlugins = asSysadmin.tester.getAvailablePlugins(UpmMarketplaceFilter.MOST_POPULAR);
        // Iterables.limit trims the listing to six entries before comparing, so extra plugins
        // after the expected ones do not fail the test. A missing or reordered key within the
        // first six does fail it.
        MatcherAssert.assertThat(Iterables.limit(popularPlugins.getPlugins(), expectedOrder.size()),
                Matchers.contains(expectedOrder.stream()
                        .map(key -> Matchers.hasProperty("key", Matchers.equalTo(key)))
                        .collect(Collectors.toList())));
    }

    @Test
    public void assertThatFilterByCategoryReturnsPluginsWithCategoriesThatMatch() throws Exception
    {
        asSysadmin.ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides()
                .views(MpacOverrides.fakeView(AddonQuery.View.POPULAR, expectedOrder.toArray(new String[0]))));

        // anyOf around a single matcher accepts the same iterables as hasItem alone, so a plugin's
        // category list passes when it contains "Admin Tools".
        final Matcher<Iterable<String>> hasAdminTools = Matchers.anyOf(Matchers.hasItem("Admin Tools"));

        AvailablePluginCollectionRepresentation plugins = asSysadmin.tester.getAvailablePluginsWithCategory(UpmMarketplaceFilter.MOST_POPULAR, Option.some("Admin Tools"));

        // The helper from the sibling test class maps each entry to an iterable of strings, and
        // everyItem requires every one of them to include "Admin Tools". An empty result also
        // passes, because everyItem is satisfied trivially.
        MatcherAssert.assertThat(Iterables.transform(plugins.getPlugins(), AvailablePluginCollectionResourceIntegrationTest.toPluginCategories()), Matchers.everyItem(hasAdminTools));
    }

    @Test
    public void assertThatFilterByAllCategoriesReturnsAllPopularPlugins() throws Exception
    {
        asSysadmin.ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides()
                .views(MpacOverrides.fakeView(AddonQuery.View.POPULAR, expectedOrder.toArray(new String[0]))));

        // Option.none applies no category filter, so the result must start with the same six keys
        // as the unfiltered popular listing.
        AvailablePluginCollectionRepresentation plugins = asSysadmin.tester.getAvailablePluginsWithCategory(UpmMarketplaceFilter.MOST_POPULAR, Option.none(String.class));
        MatcherAssert.assertThat(Iterables.limit(plugins.getPlugins(),  expectedOrder.size()),
                Matchers.contains(expectedOrder.stream()
                        .map(key -> Matchers.hasProperty("key", Matchers.equalTo(key)))
                        .collect(Collectors.toList())));
    }

    @Test
    public void assertThatFilterByInvalidCategoryReturnsNothing() throws Exception
    {
        asSysadmin.ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides()
                .views(MpacOverrides.fakeView(AddonQuery.View.POPULAR, expectedOrder.toArray(new String[0]))));

        AvailablePluginCollectionRepresentation plugins = asSysadmin.tester.getAvailablePluginsWithCategory(UpmMarketplaceFilter.MOST_POPULAR, Option.some("Invalid Category"));
        Matcher<Iterable<? extends AvailablePluginCollectionRepresentation.AvailablePluginEntry>> empty = Matchers.emptyIterable();

        // An unknown category name must yield a listing with no entries at all.
        MatcherAssert.assertThat(plugins.getPlugins(), Matchers.is(empty));
    }

    @Test
    public void assertThatPopularPluginsHasSafeModeFalseWhenNotInSafeMode()
    {
        AvailablePluginCollectionRepresentation plugins = asSysadmin.tester.getAvailablePlugins(UpmMarketplaceFilter.MOST_POPULAR);
        Assert.assertFalse(plugins.getHostStatus().isSafeMode());
    }

    @Test
    public void assertThatPopularPluginsHaveIcons()
    {
        AvailablePluginCollectionRepresentation popularPlugins = asSysadmin.tester.getAvailablePlugins(UpmMarketplaceFilter.MOST_POPULAR);
        // No overrides are set in this test, so it checks whatever listing the server returns. An
        // empty listing also satisfies everyItem.
        MatcherAssert.assertThat(popularPlugins.getPlugins(), Matchers.everyItem(UpmIntegrationMatchers.hasAvailablePluginIcon()));
    }
}
