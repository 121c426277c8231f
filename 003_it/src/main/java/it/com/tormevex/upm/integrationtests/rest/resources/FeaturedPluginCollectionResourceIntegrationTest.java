/*
 * Integration tests for the featured plugins view of the available-plugins resource. One test sets
 * the fake Marketplace featured view to three known keys and checks that they come back first and
 * in that order. The others check the safe-mode flag, the response status for anonymous, non-admin
 * and admin users, and that each returned entry has an icon.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.rest.UpmMarketplaceFilter;
import com.atlassian.upm.rest.representations.AvailablePluginCollectionRepresentation;
import com.atlassian.upm.test.UpmIntegrationMatchers;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.sun.jersey.api.client.ClientResponse;

import java.util.stream.Collectors;

import org.junit.Test;

import static com.atlassian.marketplace.client.api.AddonQuery.View.FEATURED;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeView;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.upm.test.JerseyClientMatchers.ok;
import static com.atlassian.upm.test.JerseyClientMatchers.unauthorized;
import static com.atlassian.upm.test.TestPlugins.JIRA_CALENDAR;
import static com.atlassian.upm.test.TestPlugins.JIRA_CHART;
import static com.atlassian.upm.test.TestPlugins.MARKETPLACE;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertFalse;

public class FeaturedPluginCollectionResourceIntegrationTest extends UpmResourceTestBase
{
    /**
     * Serves both as the order given to the fake featured view and as the order the response is
     * expected to start with.
     */
    private static ImmutableList<String> expectedOrder = ImmutableList.of(
            JIRA_CHART.getKey(),
            MARKETPLACE.getKey(),
            JIRA_CALENDAR.getKey()
    );

    @Test
    public void assertThatFeaturedPluginsResourceContainsExpectedPlugins() throws Exception
    {
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides()
                .views(fakeView(FEATURED, expectedOrder.toArray(new String[0])))
        );

        final AvailablePluginCollectionRepresentation featuredPlugins = asSysadmin.tester.getAvailablePlugins(UpmMarketplaceFilter.FEATURED);
        // Iterables.limit keeps only the first three entries, so any plugins after them are
        // ignored, while contains requires those three to match the keys one to one in this order.
        assertThat(Iterables.limit(featuredPlugins.getPlugins(), expectedOrder.size()), contains(
                expectedOrder.stream()
                        .map(key -> hasProperty("key", equalTo(key)))
                        .collect(Collectors.toList())
        ));
    }

    @Test
    public void assertThatFeaturedPluginsHasSafeModeFalseWhenNotInSafeMode()
    {
        // No overrides are set here, so the check covers whatever featured data the instance
        // serves by default.
        final AvailablePluginCollectionRepresentation featuredPlugins = asSysadmin.tester.getAvailablePlugins(UpmMarketplaceFilter.FEATURED);
        assertFalse(featuredPlugins.getHostStatus().isSafeMode());
    }

    @Test
    public void unauthorizedResponseIfNotLoggedIn()
    {
        final ClientResponse responseAnonymous = asAnonymous.tester.getAvailablePlugins(UpmMarketplaceFilter.FEATURED, ClientResponse.class);
        // Anonymous requests are refused, while the tests below expect both non-admins and admins
        // to get an OK response.
        assertThat(responseAnonymous, is(unauthorized()));
    }

    @Test
    @TestGroups(excludes={"bamboo*", "fecru*"}, reason="bamboo and fecru don't have non-admin users")
    public void okResponseForNonAdmins()
    {
        final ClientResponse responseNonAdmin = asNonAdmin.tester.getAvailablePlugins(UpmMarketplaceFilter.FEATURED, ClientResponse.class);
        assertThat(responseNonAdmin, is(ok()));
    }

    @Test
    public void okResponseForAdmins()
    {
        final ClientResponse responseAdmin = asSysadmin.tester.getAvailablePlugins(UpmMarketplaceFilter.FEATURED, ClientResponse.class);
        assertThat(responseAdmin, is(ok()));
    }

    @Test
    public void assertThatFeaturedPluginEntriesHaveIcons()
    {
        final AvailablePluginCollectionRepresentation featuredPlugins = asSysadmin.tester.getAvailablePlugins(UpmMarketplaceFilter.FEATURED);

        // everyItem passes on an empty list too, so this checks only that each entry returned
        // carries an icon.
        assertThat(featuredPlugins.getPlugins(), everyItem(UpmIntegrationMatchers.hasAvailablePluginIcon()));
    }
}
