/*
 * Checks the popular-plugins REST collection against a fake popular view whose keys are fixed in
 * expectedOrder. Four tests set that view through setFakeMpacOverrides before requesting, so the
 * content is known. Unfiltered requests, and requests with an empty category option, must begin
 * with those keys in that order. A category filter must keep only entries in that category, and an
 * unknown category must give an empty list. The remaining tests read the default collection and
 * check its safe-mode flag and that every entry has an icon.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.marketplace.client.api.PluginQuery.View;
import com.atlassian.test.hamcrest.GeneralMatchers;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.rest.representations.AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry;
import com.atlassian.upm.rest.representations.PopularPluginCollectionRepresentation;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.google.common.collect.ImmutableList;

import org.hamcrest.Matcher;
import org.junit.Test;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeView;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.upm.api.util.Option.some;
import static com.atlassian.upm.test.UpmIntegrationMatchers.availablePluginKey;
import static com.atlassian.upm.test.UpmIntegrationMatchers.hasAvailablePluginIcon;
import static com.google.common.collect.Iterables.transform;
import static it.com.tormevex.upm.integrationtests.rest.resources.AvailablePluginCollectionResourceIntegrationTest.toPluginCategories;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.anyOf;
import static org.hamcrest.Matchers.emptyIterable;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertFalse;

public class PopularPluginCollectionResourceIntegrationTest extends UpmResourceTestBase
{
    /**
     * Order matters: these six keys make up the fake popular view and are compared in sequence
     * against the start of the returned list.
     */
    private static final ImmutableList<String> expectedOrder =
            ImmutableList.of(TestPlugins.JIRA_CALENDAR.getKey(),
                             TestPlugins.JIRA_CHART.getKey(),
                             TestPlugins.MARKETPLACE.getKey(),
                             TestPlugins.USER_INSTALLED_WITH_MODULES.getKey(),
                             TestPlugins.UPM.getKey(),
                             TestPlugins.LICENSE_CHECKER.getKey());
    
    @Test
    public void assertThatPopularPluginsResourceContainsExpectedPlugins() throws Exception
    {
        // The key list is copied to a String array because fakeView takes varargs keys for
        // View.POPULAR.
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides().views(
                fakeView(View.POPULAR, expectedOrder.toArray(new String[0]))
        ));
        
        PopularPluginCollectionRepresentation popularPlugins = asSysadmin.tester.getPopularPluginCollection();

        // Each expected key becomes an equality matcher on the entry key, and the matchers are
        // applied in order to the leading entries of the result.
        assertThat(popularPlugins.getPlugins(), GeneralMatchers.<AvailablePluginEntry>startsWithItems(
                transform(expectedOrder, availablePluginKey().valueToEqualMatcher())));
    }
    
    @Test
    public void assertThatFilterByCategoryReturnsPluginsWithCategoriesThatMatch() throws Exception
    {
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides().views(
                fakeView(View.POPULAR, expectedOrder.toArray(new String[0]))
        ));
        
        // Filtering uses the category name "Admin Tools", wrapped in some(...).
        PopularPluginCollectionRepresentation plugins = asSysadmin.tester.getPopularPluginsWithCategory(some("Admin Tools"));
        Matcher<Iterable<String>> hasAdminTools = anyOf(hasItem("Admin Tools"));
        // Each entry is mapped to its category names through the helper shared with the
        // available-plugins test, and every entry's categories must include "Admin Tools".
        assertThat(transform(plugins.getPlugins(), toPluginCategories()), everyItem(hasAdminTools));
    }

    @Test
    public void assertThatFilterByAllCategoriesReturnsAllPopularPlugins() throws Exception
    {
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides().views(
                fakeView(View.POPULAR, expectedOrder.toArray(new String[0]))
        ));
        
        // An empty category option means no filtering, so the result must start with the same
        // ordered keys as the unfiltered request.
        PopularPluginCollectionRepresentation plugins = asSysadmin.tester.getPopularPluginsWithCategory(Option.none(String.class));
        assertThat(plugins.getPlugins(), GeneralMatchers.<AvailablePluginEntry>startsWithItems(
                transform(expectedOrder, availablePluginKey().valueToEqualMatcher())));
    }
    
    @Test
    public void assertThatFilterByInvalidCategoryReturnsNothing() throws Exception
    {
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides().views(
                fakeView(View.POPULAR, expectedOrder.toArray(new String[0]))
        ));
        
        PopularPluginCollectionRepresentation plugins = asSysadmin.tester.getPopularPluginsWithCategory(some("Invalid Category"));
        // The empty matcher is declared with an explicit element type so that it fits the type of
        // getPlugins().
        Matcher<Iterable<AvailablePluginEntry>> empty = emptyIterable();
        assertThat(plugins.getPlugins(), is(empty));
    }

    @Test
    public void assertThatPopularPluginsHasSafeModeFalseWhenNotInSafeMode()
    {
        PopularPluginCollectionRepresentation plugins = asSysadmin.tester.getPopularPluginCollection();
        // This test sets no overrides and never enters safe mode, so the host status must report
        // safe mode as off.
        assertFalse(plugins.getHostStatus().isSafeMode());
    }

    @Test
    public void assertThatPopularPluginsHaveIcons() {
        PopularPluginCollectionRepresentation popularPlugins = asSysadmin.tester.getPopularPluginCollection();

        // Unlike the ordering tests, this one checks every returned entry, whatever view content
        // the host serves.
        assertThat(popularPlugins.getPlugins(), everyItem(hasAvailablePluginIcon()));
    }
}
