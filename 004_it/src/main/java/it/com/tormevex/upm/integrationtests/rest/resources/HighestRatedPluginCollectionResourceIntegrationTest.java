/*
 * Integration tests for the highest-rated plugins REST resource. They seed a fake highest-rated
 * view with six keys, check that the response keeps that order and test the category filter. The
 * filter tests cover a named category, no category and an unknown category. They also check that
 * safe mode is reported off and that every returned plugin has an icon.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.marketplace.client.api.PluginQuery.View;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.rest.representations.AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry;
import com.atlassian.upm.rest.representations.HighestRatedPluginCollectionRepresentation;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.google.common.collect.ImmutableList;

import org.hamcrest.Matcher;
import org.junit.Test;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeView;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.test.hamcrest.GeneralMatchers.startsWithItems;
import static com.atlassian.upm.test.UpmIntegrationMatchers.availablePluginKey;
import static com.atlassian.upm.test.UpmIntegrationMatchers.hasAvailablePluginIcon;
import static com.google.common.collect.Iterables.transform;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.anyOf;
import static org.hamcrest.Matchers.emptyIterable;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertFalse;

public class HighestRatedPluginCollectionResourceIntegrationTest extends UpmResourceTestBase
{
    /**
     * These six keys both seed the fake highest-rated view and give the order expected at the
     * start of the response.
     */
    private static final ImmutableList<String> expectedOrder = ImmutableList.of(
            TestPlugins.JIRA_CALENDAR.getKey(),
            TestPlugins.JIRA_CHART.getKey(),
            TestPlugins.MARKETPLACE.getKey(),
            TestPlugins.USER_INSTALLED_WITH_MODULES.getKey(),
            TestPlugins.UPM.getKey(),
            TestPlugins.LICENSE_CHECKER.getKey());

    @Test
    public void assertThatHighestRatedPluginsResourceContainsExpectedPlugins() throws Exception
    {
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides().views(
                fakeView(View.HIGHEST_RATED, expectedOrder.toArray(new String[0]))));

        HighestRatedPluginCollectionRepresentation highestRatedPlugins =
                asSysadmin.tester.getHighestRatedPluginCollection();

        // Each key becomes a key-equality matcher, so the response's leading entries must match
        // the six keys in this order.
        assertThat(highestRatedPlugins.getPlugins(), startsWithItems(
                transform(expectedOrder, availablePluginKey().valueToEqualMatcher())));
    }

    @Test
    public void assertThatFilterByCategoryReturnsPluginsWithCategoriesThatMatch() throws Exception
    {
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides().views(
                fakeView(View.HIGHEST_RATED, expectedOrder.toArray(new String[0]))));

        // Filters by the "Admin Tools" category against the same seeded view.
        HighestRatedPluginCollectionRepresentation plugins =
                asSysadmin.tester.getHighestRatedPluginsWithCategory(Option.some("Admin Tools"));

        // anyOf around a single hasItem behaves the same as hasItem alone: a plugin's category
        // list passes if it contains "Admin Tools".
        Matcher<Iterable<String>> hasAdminTools = anyOf(hasItem("Admin Tools"));
        // Each entry is mapped to its categories through the helper in the available-plugins test.
        // everyItem then needs every returned plugin to list "Admin Tools", and it passes on an
        // empty result.
        assertThat(transform(plugins.getPlugins(),
                AvailablePluginCollectionResourceIntegrationTest.toPluginCategories()),
                everyItem(hasAdminTools));
    }

    @Test
    public void assertThatFilterByAllCategoriesReturnsAllHighestRatedPlugins() throws Exception
    {
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides().views(
                fakeView(View.HIGHEST_RATED, expectedOrder.toArray(new String[0]))));

        // Passing none for the category should match the unfiltered call, so the same leading
        // order is expected.
        HighestRatedPluginCollectionRepresentation plugins =
                asSysadmin.tester.getHighestRatedPluginsWithCategory(Option.none(String.class));

        assertThat(plugins.getPlugins(), startsWithItems(
                transform(expectedOrder, availablePluginKey().valueToEqualMatcher())));
    }

    @Test
    public void assertThatFilterByInvalidCategoryReturnsNothing() throws Exception
    {
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides().views(
                fakeView(View.HIGHEST_RATED, expectedOrder.toArray(new String[0]))));

        // A category name outside the data must yield no plugins.
        HighestRatedPluginCollectionRepresentation plugins =
                asSysadmin.tester.getHighestRatedPluginsWithCategory(Option.some("Invalid Category"));

        // The typed local gives the compiler the element type for emptyIterable, so it can be used
        // with is.
        Matcher<Iterable<AvailablePluginEntry>> empty = emptyIterable();
        assertThat(plugins.getPlugins(), is(empty));
    }

    @Test
    public void assertThatHighestRatedPluginsHasSafeModeFalseWhenNotInSafeMode()
    {
        // Uses whatever catalogue data is present and checks only the host status flag.
        HighestRatedPluginCollectionRepresentation plugins = asSysadmin.tester.getHighestRatedPluginCollection();

        assertFalse(plugins.getHostStatus().isSafeMode());
    }

    @Test
    public void assertThatHighestRatedPluginsHaveIcons()
    {
        HighestRatedPluginCollectionRepresentation highestRatedPlugins =
                asSysadmin.tester.getHighestRatedPluginCollection();

        // Uses the current catalogue data and requires every returned entry to carry an icon.
        assertThat(highestRatedPlugins.getPlugins(), everyItem(hasAvailablePluginIcon()));
    }
}
