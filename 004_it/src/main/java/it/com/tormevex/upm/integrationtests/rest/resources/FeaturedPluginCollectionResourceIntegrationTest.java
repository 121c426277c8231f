/*
 * Integration tests for the featured plugins REST resource. They check that the response follows
 * the order of a seeded fake featured view, and that it reports safe mode off. They check which
 * user roles get an ok or unauthorized response and that every entry has an icon. The OnDemand
 * tests set the host flags and a one-plugin featured view, then check whether the single entry
 * exposes a "binary" link.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.marketplace.client.api.PluginQuery.View;
import com.atlassian.upm.rest.representations.FeaturedPluginCollectionRepresentation;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.google.common.collect.ImmutableList;
import com.sun.jersey.api.client.ClientResponse;

import org.junit.Test;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeView;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.test.hamcrest.GeneralMatchers.startsWithItems;
import static com.atlassian.upm.test.JerseyClientMatchers.ok;
import static com.atlassian.upm.test.JerseyClientMatchers.unauthorized;
import static com.atlassian.upm.test.UpmIntegrationMatchers.availablePluginKey;
import static com.atlassian.upm.test.UpmIntegrationMatchers.hasAvailablePluginIcon;
import static com.google.common.collect.Iterables.getOnlyElement;
import static com.google.common.collect.Iterables.transform;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertFalse;

public class FeaturedPluginCollectionResourceIntegrationTest extends UpmResourceTestBase
{
    /**
     * The same key list seeds the fake featured view and serves as the expected leading order of
     * the response.
     */
    private static ImmutableList<String> expectedOrder = ImmutableList.of(
        TestPlugins.JIRA_CHART.getKey(),
        TestPlugins.MARKETPLACE.getKey(),
        TestPlugins.JIRA_CALENDAR.getKey());

    @Test
    public void assertThatFeaturedPluginsResourceContainsExpectedPlugins() throws Exception
    {
        // The list is converted to an array because fakeView takes the keys as a String array.
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides().views(
                fakeView(View.FEATURED, expectedOrder.toArray(new String[0]))));

        FeaturedPluginCollectionRepresentation featuredPlugins = asSysadmin.tester.getFeaturedPlugins();

        // Each expected key is mapped to a key-equality matcher, so the response's entries must
        // start with these three in this order.
        assertThat(featuredPlugins.getPlugins(), startsWithItems(
                transform(expectedOrder, availablePluginKey().valueToEqualMatcher())));
    }

    @Test
    public void assertThatFeaturedPluginsHasSafeModeFalseWhenNotInSafeMode()
    {
        // No fake overrides are set here, so the check covers only the host status flag, not the
        // plugin list.
        FeaturedPluginCollectionRepresentation featuredPlugins = asSysadmin.tester.getFeaturedPlugins();

        assertFalse(featuredPlugins.getHostStatus().isSafeMode());
    }

    @Test
    public void unauthorizedResponseIfNotLoggedIn()
    {
        // Asking for a raw ClientResponse lets the status be checked without deserializing a
        // representation.
        ClientResponse responseAnonymous = asAnonymous.tester.getFeaturedPlugins(ClientResponse.class);
        assertThat(responseAnonymous, is(unauthorized()));
    }

    /**
     * Skipped on products matching these patterns, which per the annotation lack non-admin users.
     */
    @TestGroups(excludes = { "bamboo*", "fecru*" }, reason = "bamboo and fecru don't have non-admin users")
    @Test
    public void okResponseForNonAdmins()
    {
        ClientResponse responseNonAdmin = asNonAdmin.tester.getFeaturedPlugins(ClientResponse.class);
        assertThat(responseNonAdmin, is(ok()));
    }

    @Test
    public void okResponseForAdmins()
    {
        ClientResponse responseAdmin = asSysadmin.tester.getFeaturedPlugins(ClientResponse.class);
        assertThat(responseAdmin, is(ok()));
    }

    @Test
    public void assertThatFeaturedPluginEntriesHaveIcons()
    {
        FeaturedPluginCollectionRepresentation featuredPlugins = asSysadmin.tester.getFeaturedPlugins();

        assertThat(featuredPlugins.getPlugins(), everyItem(hasAvailablePluginIcon()));
    }

    @TestGroups(value = { "jira*", "confluence*" },
            reason = "the only products to offer a Marketplace when OnDemand")
    @Test
    public void assertThatP2PluginDoesNotHaveBinaryLinkForOnDemandSysAdminWhenOnDemandInstallationsAreDisallowed()
        throws Exception
    {
        // Both host flags are set before the catalogue override and the request, so the
        // representation is built under OnDemand with installation disallowed.
        asSysadmin.ops.setOnDemandPluginInstallationAllowed(false);
        asSysadmin.ops.setIsOnDemand(true);

        // INSTALLABLE is the only featured key and is also listed as bundled, so the response
        // holds one entry.
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides()
                        .views(fakeView(View.FEATURED, TestPlugins.INSTALLABLE.getKey()))
                        .bundled(fakePlugin(TestPlugins.INSTALLABLE)));

        FeaturedPluginCollectionRepresentation featuredPlugins = asSysadmin.tester.getFeaturedPlugins();

        // getOnlyElement fails unless exactly one plugin is returned; with installation
        // disallowed, its "binary" link must be absent.
        assertThat(getOnlyElement(featuredPlugins.getPlugins()).getLinks().get("binary"), is(nullValue()));
    }

    @TestGroups(value = { "jira*", "confluence*" },
                reason = "the only products to offer a Marketplace when OnDemand")
    @Test
    public void assertThatP2PluginDoesHaveBinaryLinkForOnDemandSysAdminWhenOnDemandInstallationsAreAllowed()
            throws Exception
    {
        // Mirrors the previous test; only the installation-allowed flag differs, and it flips the
        // expected "binary" link to present.
        asSysadmin.ops.setOnDemandPluginInstallationAllowed(true);
        asSysadmin.ops.setIsOnDemand(true);

        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides()
                        .views(fakeView(View.FEATURED, TestPlugins.INSTALLABLE.getKey()))
                        .bundled(fakePlugin(TestPlugins.INSTALLABLE)));

        FeaturedPluginCollectionRepresentation featuredPlugins = asSysadmin.tester.getFeaturedPlugins();

        assertThat(getOnlyElement(featuredPlugins.getPlugins()).getLinks().get("binary"), is(notNullValue()));
    }
}
