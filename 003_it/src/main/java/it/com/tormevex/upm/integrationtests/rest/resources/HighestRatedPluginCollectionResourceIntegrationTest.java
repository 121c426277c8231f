/*
 * Integration tests for the highest rated view of the available-plugins resource, mostly run
 * against a fake Marketplace view that lists six known keys in a fixed order. They check that the
 * response starts with those keys in order, with or without an empty category filter. They also
 * check that a category filter keeps only plugins in that category and that an unknown category
 * returns nothing, along with the safe-mode flag and icons on each entry.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.rest.UpmMarketplaceFilter;
import com.atlassian.upm.rest.representations.AvailablePluginCollectionRepresentation;
import com.atlassian.upm.test.UpmIntegrationMatchers;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.stream.Collectors;

import org.hamcrest.Matcher;
import org.junit.Test;

import static com.atlassian.marketplace.client.api.AddonQuery.View.HIGHEST_RATED;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeView;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.upm.api.util.Option.some;
import static com.atlassian.upm.test.TestPlugins.JIRA_CALENDAR;
import static com.atlassian.upm.test.TestPlugins.JIRA_CHART;
import static com.atlassian.upm.test.TestPlugins.LICENSE_CHECKER;
import static com.atlassian.upm.test.TestPlugins.MARKETPLACE;
import static com.atlassian.upm.test.TestPlugins.UPM;
import static com.atlassian.upm.test.TestPlugins.USER_INSTALLED_WITH_MODULES;
import static com.google.common.collect.Iterables.transform;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.anyOf;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.emptyIterable;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertFalse;

public class HighestRatedPluginCollectionResourceIntegrationTest extends UpmResourceTestBase
{
    /**
     * Serves both as the order fed to the fake highest rated view and as the order the response
     * must start with; its size also sets how many leading entries are compared.
     */
    private static final ImmutableList<String> expectedOrder = ImmutableList.of(
            JIRA_CALENDAR.getKey(),
            JIRA_CHART.getKey(),
            MARKETPLACE.getKey(),
            USER_INSTALLED_WITH_MODULES.getKey(),
            UPM.getKey(),
            LICENSE_CHECKER.getKey()
    );

    @Test
    public void assertThatHighestRatedPluginsResourceContainsExpectedPlugins() throws Exception
    {
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides()
                .views(fakeView(HIGHEST_RATED, expectedOrder.toArray(new String[0])))
        );

        final AvailablePluginCollectionRepresentation highestRatedPlugins = asSysadmin.tester.getAvailablePlugins(UpmMarketplaceFilter.HIGHEST_RATED);
        // Only the first six entries are compared, each by its key property and in sequence;
        // anything after them is ignored.
        assertThat(Iterables.limit(highestRatedPlugins.getPlugins(), expectedOrder.size()), contains(
                expectedOrder.stream()
                        .map(key -> hasProperty("key", equalTo(key)))
                        .collect(Collectors.toList())
        ));
    }

    @Test
    public void assertThatFilterByCategoryReturnsPluginsWithCategoriesThatMatch() throws Exception
    {
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides()
                        .views(fakeView(HIGHEST_RATED, expectedOrder.toArray(new String[0])))
        );

        final AvailablePluginCollectionRepresentation plugins =
                asSysadmin.tester.getAvailablePluginsWithCategory(UpmMarketplaceFilter.HIGHEST_RATED, some("Admin Tools"));
        // anyOf over a single matcher behaves like hasItem alone: a plugin passes if its category
        // names include Admin Tools.
        Matcher<Iterable<String>> hasAdminTools = anyOf(hasItem("Admin Tools"));
        // Each plugin is mapped to its category names by a helper from another test class;
        // everyItem also holds when the filtered list is empty, so this checks only the plugins
        // that come back.
        assertThat(transform(plugins.getPlugins(), AvailablePluginCollectionResourceIntegrationTest.toPluginCategories()), everyItem(hasAdminTools));
    }

    @Test
    public void assertThatFilterByAllCategoriesReturnsAllHighestRatedPlugins() throws Exception
    {
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides()
                        .views(fakeView(HIGHEST_RATED, expectedOrder.toArray(new String[0])))
        );

        // Passing none for the category means no filter, so the leading entries must match the
        // unfiltered order exactly.
        final AvailablePluginCollectionRepresentation plugins =
                asSysadmin.tester.getAvailablePluginsWithCategory(UpmMarketplaceFilter.HIGHEST_RATED, Option.none(String.class));
        assertThat(Iterables.limit(plugins.getPlugins(), expectedOrder.size()), contains(
                expectedOrder.stream()
                        .map(key -> hasProperty("key", equalTo(key)))
                        .collect(Collectors.toList())
        ));
    }

    @Test
    public void assertThatFilterByInvalidCategoryReturnsNothing() throws Exception
    {
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides()
                        .views(fakeView(HIGHEST_RATED, expectedOrder.toArray(new String[0])))
        );

        final AvailablePluginCollectionRepresentation plugins =
                asSysadmin.tester.getAvailablePluginsWithCategory(UpmMarketplaceFilter.HIGHEST_RATED, some("Invalid Category"));
        // An unknown category name must filter out every plugin.
        assertThat(plugins.getPlugins(), is(emptyIterable()));
    }

    @Test
    public void assertThatHighestRatedPluginsHasSafeModeFalseWhenNotInSafeMode()
    {
        // Runs without overrides and uses only the host status from the response, whose safe-mode
        // flag must be false.
        final AvailablePluginCollectionRepresentation plugins = asSysadmin.tester.getAvailablePlugins(UpmMarketplaceFilter.HIGHEST_RATED);
        assertFalse(plugins.getHostStatus().isSafeMode());
    }

    @Test
    public void assertThatHighestRatedPluginsHaveIcons()
    {
        final AvailablePluginCollectionRepresentation highestRatedPlugins = asSysadmin.tester.getAvailablePlugins(UpmMarketplaceFilter.HIGHEST_RATED);

        // Every returned entry must have an icon; an empty list would pass as well.
        assertThat(highestRatedPlugins.getPlugins(), everyItem(UpmIntegrationMatchers.hasAvailablePluginIcon()));
    }
}
