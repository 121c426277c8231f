package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.upm.rest.UpmMarketplaceFilter;
import com.atlassian.upm.rest.representations.AvailablePluginCollectionRepresentation;
import com.atlassian.upm.rest.representations.AvailablePluginCollectionRepresentation.AvailablePluginEntry;
import com.atlassian.upm.test.UpmIntegrationMatchers;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.google.common.base.Function;

import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.everyItem;
import static org.junit.Assert.assertFalse;

/**
 * The marketplace plugins that the available-plugins resource lists by default (the recently
 * updated ones); the featured, popular and highest rated lists have suites of their own.
 */
public class AvailablePluginCollectionResourceIntegrationTest extends UpmResourceTestBase
{
    /**
     * The categories of a listed plugin, for matchers over a whole list.
     */
    public static Function<AvailablePluginEntry, Iterable<String>> toPluginCategories()
    {
        // A method reference used as a Guava Function.
        return AvailablePluginEntry::getCategories;
    }

    @Test
    public void availablePluginsHaveSafeModeFalseWhenNotInSafeMode()
    {
        // RECENTLY_UPDATED is the default list, the one this suite covers.
        AvailablePluginCollectionRepresentation plugins = asSysadmin.tester.getAvailablePlugins(UpmMarketplaceFilter.RECENTLY_UPDATED);
        assertFalse(plugins.getHostStatus().isSafeMode());
    }

    @Test
    public void availablePluginsHaveIcons()
    {
        AvailablePluginCollectionRepresentation plugins = asSysadmin.tester.getAvailablePlugins(UpmMarketplaceFilter.RECENTLY_UPDATED);
        // Checked on every listed plugin. An empty list passes.
        assertThat(plugins.getPlugins(), everyItem(UpmIntegrationMatchers.hasAvailablePluginIcon()));
    }
}
