/*
 * Builds Hamcrest matchers and named accessor functions that integration tests use to assert on
 * UPM REST representations and Atom feeds. Most accessors come from ReflectionFunctions.accessor,
 * which reads a value by calling the getter named in a string. The resulting NamedFunction becomes
 * a matcher through is(...), so a failed assertion can name the accessor beside the value it
 * found. Composite matchers join several such accessor matchers with allOf. The icon and logo
 * matchers are small TypeSafeDiagnosingMatcher subclasses that share two private helpers; each
 * helper checks that a URI ends in a path built from the plugin key and writes a mismatch message
 * when it does not. The class cannot be instantiated, and its only shared state is one stateless
 * function constant.
 */
package com.atlassian.upm.test;

import com.atlassian.marketplace.fake.data.PluginXmlBuilder;
import com.atlassian.test.NamedFunction;
import com.atlassian.test.ReflectionFunctions;
import com.atlassian.test.hamcrest.GeneralMatchers;
import com.atlassian.test.hamcrest.ShortCircuitMatcher;
import com.atlassian.upm.core.rest.representations.ChangesRequiringRestartRepresentation;
import com.atlassian.upm.core.rest.representations.ErrorRepresentation;
import com.atlassian.upm.core.rest.representations.PluginRepresentation;
import com.atlassian.upm.core.rest.representations.PluginSummaryRepresentation;
import com.atlassian.upm.notification.rest.representations.NotificationGroupCollectionRepresentation;
import com.atlassian.upm.notification.rest.representations.NotificationGroupRepresentation;
import com.atlassian.upm.notification.rest.representations.NotificationRepresentation;
import com.atlassian.upm.rest.representations.AbstractInstallablePluginCollectionRepresentation;
import com.atlassian.upm.rest.representations.InstalledMarketplacePluginSummaryRepresentation;
import com.atlassian.upm.rest.representations.PacDetailsRepresentation;
import com.atlassian.upm.rest.representations.PacVersionDetailsRepresentation;
import com.atlassian.upm.rest.representations.PluginPricingItemRepresentation;
import com.atlassian.upm.rest.representations.ProductUpdatePluginCompatibilityRepresentation;
import com.atlassian.upm.rest.representations.ProductUpdatesRepresentation;
import com.atlassian.upm.rest.representations.PurchaseDetailsRepresentation;
import com.atlassian.upm.rest.resources.disableall.DisableSucceeded;
import com.atlassian.upm.rest.resources.updateall.UpdateFailed;
import com.atlassian.upm.rest.resources.updateall.UpdateSucceeded;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.sun.syndication.feed.atom.Feed;
import com.sun.syndication.feed.atom.Link;

import java.net.URI;
import java.util.List;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.hamcrest.TypeSafeDiagnosingMatcher;

import static com.atlassian.test.ReflectionFunctions.accessor;
import static com.atlassian.test.ReflectionFunctions.iterableAccessor;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.not;

/**
 * Utility class to create Hamcrest matchers for use in integration test assertions.
 *
 * Matchers in this class are expected to be specific to UPM integration tests.  More generic matchers
 * should belong in atlassian-test-jar's GeneralMatchers class.
 */
public final class UpmIntegrationMatchers
{
    /**
     * Private constructor: everything here is reached through static factory methods.
     */
    private UpmIntegrationMatchers()
    {
        // Throwing rather than leaving the body empty means that even a reflective call made
        // accessible still fails to produce an instance.
        throw new RuntimeException("Cannot instantiate this class");
    }


    /**
     * Matches iterables of plugin summaries, to specify that the representation
     * for a particular plugin is expected in that list.
     */
    public static Matcher<Iterable<PluginSummaryRepresentation>> hasPlugins(Matcher<? super PluginSummaryRepresentation> m)
    {
        // hasItems with a single matcher passes when at least one element matches; element order
        // and any other elements are ignored.
        return hasItems(m);
    }

    /**
     * Matches iterables of plugin summaries, to specify that the representation
     * for multiple particular plugins is expected in that list.
     */
    public static Matcher<Iterable<PluginSummaryRepresentation>> hasPlugins(Matcher<? super PluginSummaryRepresentation>... ms)
    {
        // Each given matcher must be satisfied by some element of the iterable, and one element
        // may satisfy several of the matchers.
        return hasItems(ms);
    }

    /**
     * The getter is looked up by the name getSubCode on ErrorRepresentation; a test usually chains
     * is(...) on the result to compare sub-codes.
     */
    public static NamedFunction<ErrorRepresentation, String> subCode()
    {
        return ReflectionFunctions.accessor(ErrorRepresentation.class, String.class, "getSubCode");
    }

    /**
     * A system plugin here is one whose key equals the argument and whose isUserInstalled is
     * false. The key is compared exactly as passed, with no escaping.
     */
    public static Matcher<? super PluginSummaryRepresentation> systemPlugin(String key)
    {
        return Matchers.<PluginSummaryRepresentation>allOf(
            installedPluginKey(PluginSummaryRepresentation.class).is(equalTo(key)),
            userInstalled().is(false));
    }

    /**
     * Mirror of systemPlugin with the user-installed flag required to be true.
     */
    public static Matcher<? super PluginSummaryRepresentation> userInstalledPlugin(String key)
    {
        return Matchers.<PluginSummaryRepresentation>allOf(
            installedPluginKey(PluginSummaryRepresentation.class).is(equalTo(key)),
            userInstalled().is(true));
    }
    
    /**
     * Unlike the String overloads, the key from TestPlugins is passed through
     * TestPlugins.escapeKey before it is compared. The extra matchers are wrapped in a nested
     * allOf, so calling this with none reduces to the key and user-installed checks.
     */
    public static Matcher<? super PluginSummaryRepresentation> userInstalledPlugin(TestPlugins p, Matcher<? super PluginSummaryRepresentation>... otherFieldMatches)
    {
        return Matchers.<PluginSummaryRepresentation>allOf(
                installedPluginKey(PluginSummaryRepresentation.class).is(equalTo(TestPlugins.escapeKey(p.getKey()))),
                userInstalled().is(true), 
                Matchers.<PluginSummaryRepresentation>allOf(otherFieldMatches));
    }
    
    /**
     * Function that accesses the "userInstalled" field from PluginSummaryRepresentation objects.
     */
    public static NamedFunction<PluginSummaryRepresentation, Boolean> userInstalled()
    {
        // boolean.class is given because isUserInstalled returns a primitive; reflection hands the
        // value back boxed, which fits the Boolean type parameter.
        return ReflectionFunctions.<PluginSummaryRepresentation, Boolean>
            accessor(PluginSummaryRepresentation.class, boolean.class, "isUserInstalled");
    }

    /**
     * Function that accesses the "restartState" field from PluginSummaryRepresentation objects.
     */
    public static NamedFunction<PluginSummaryRepresentation, String> restartState()
    {
        return ReflectionFunctions.<PluginSummaryRepresentation, String>
            accessor(PluginSummaryRepresentation.class, String.class, "getRestartState");
    }

    /**
     * Together with pricing(), saleType() and licenseType(), this lets a test walk from
     * PacDetailsRepresentation to its version details, then to the pricing item, then to one of
     * its strings.
     */
    public static NamedFunction<PacDetailsRepresentation, PacVersionDetailsRepresentation> versionDetails()
    {
        return ReflectionFunctions.<PacDetailsRepresentation, PacVersionDetailsRepresentation>
                accessor(PacDetailsRepresentation.class, PacVersionDetailsRepresentation.class,
                        "getVersionDetails");
    }

    public static NamedFunction<PacVersionDetailsRepresentation, PluginPricingItemRepresentation> pricing()
    {
        return ReflectionFunctions.<PacVersionDetailsRepresentation, PluginPricingItemRepresentation>
                accessor(PacVersionDetailsRepresentation.class, PluginPricingItemRepresentation.class,
                        "getPricing");
    }

    public static NamedFunction<PluginPricingItemRepresentation, String> saleType()
    {
        return ReflectionFunctions.<PluginPricingItemRepresentation, String>
                accessor(PluginPricingItemRepresentation.class, String.class,
                        "getSaleType");
    }

    public static NamedFunction<PluginPricingItemRepresentation, String> licenseType()
    {
        return ReflectionFunctions.<PluginPricingItemRepresentation, String>
                accessor(PluginPricingItemRepresentation.class, String.class,
                        "getLicenseType");
    }
    
    /**
     * Matches pricing items whose sale type is the literal MONTHLY; annualSubscription does the
     * same with ANNUAL.
     */
    public static Matcher<PluginPricingItemRepresentation> monthlySubscription()
    {
        return saleType().is("MONTHLY");
    }

    public static Matcher<PluginPricingItemRepresentation> annualSubscription()
    {
        return saleType().is("ANNUAL");
    }    

    /**
     * Both conditions must hold: sale type NEW and license type COMMERCIAL. A NEW item with any
     * other license type fails.
     */
    public static Matcher<PluginPricingItemRepresentation> newCommercial()
    {
        return Matchers.<PluginPricingItemRepresentation>allOf(
            saleType().is("NEW"),
            licenseType().is("COMMERCIAL"));
    }

    /**
     * Wraps Guava's toStringFunction under the label toString, so matchers built from it compare
     * and describe values by their string form.
     */
    public static NamedFunction<Object, String> stringValue()
    {
        return NamedFunction.<Object>namedFunction("toString", Functions.toStringFunction());
    }
    
    
    /**
     * Function that accesses the list of entries from a Feed object.
     */
    public static NamedFunction<Feed, Iterable<Object>> feedEntries()
    {
        // The display name entries is passed explicitly. The element type is Object because the
        // entries are only handled as plain objects here.
        return ReflectionFunctions.<Feed, Object>iterableAccessor("entries",
            Feed.class, Object.class, "getEntries");
    }
    
    /**
     * Returns a matcher for feeds whose entries all contain the given text.
     */
    public static Matcher<? super Feed> feedWithEntriesContaining(String key)
    {
        // Each entry is turned into text with toString, and that text must contain key as a
        // substring, labelled text in failure messages.
        Matcher<? super Object> em = NamedFunction.<Object>namedFunction("text", Functions.toStringFunction())
            .is(containsString(key));
        // The entries accessor is built inline here rather than through feedEntries(). everyItemIs
        // applies the text check to each entry of the feed.
        return ReflectionFunctions.<Feed, Object>iterableAccessor("entries",
            Feed.class, Object.class, "getEntries").is(GeneralMatchers.everyItemIs(em));
    }
    
    /**
     * Uses the raw TestPlugins key, without the escapeKey step that userInstalledPlugin applies.
     */
    public static Matcher<? super Feed> feedWithEntriesContaining(TestPlugins p)
    {
        return feedWithEntriesContaining(p.getKey());
    }
    
    
    /**
     * Returns a matcher which ensures that {@code link}s with the given {@code rel} value only point to sub feeds
     * with a {@code start-index} of {@code expectedStartIndex}
     */
    public static Matcher<Feed> feedWithLinkRelAndStartIndex(String linkRelText, int expectedStartIndex)
    {
        // The rel check goes to ShortCircuitMatcher.forAll and the href check to then, and
        // everyItemIs applies the combination to each link. For expectedStartIndex 20, the href
        // must contain the text start-index=20 somewhere.
        Matcher<Iterable<Link>> linkPredicate = GeneralMatchers.<Link>everyItemIs(
                ShortCircuitMatcher.forAll(linkRel().is(linkRelText))
                        .then(
                                linkHref().is(containsString("start-index=" + expectedStartIndex))
                        )
        );

        // Only the links returned by getOtherLinks are inspected, labelled links in descriptions.
        return iterableAccessor("links", Feed.class, Link.class, "getOtherLinks").is(linkPredicate);
    }

    /**
     * Returns a matcher that ensures there are no relations with the provided {@code linkRelText}
     */
    public static Matcher<Feed> feedWithNonexistentLinkRel(String linkRelText)
    {
        // hasItems fails on an iterable with no link of that rel, including an empty one, so the
        // negation passes exactly when no link carries linkRelText.
        Matcher<Iterable<Link>> linkPredicate = not(hasItems(linkRel().is(linkRelText)));

        return iterableAccessor("links", Feed.class, Link.class, "getOtherLinks").is(linkPredicate);
    }

    public static NamedFunction<Link, String> linkRel()
    {
        return accessor(Link.class, String.class, "getRel");
    }

    public static NamedFunction<Link, String> linkHref()
    {
        return accessor(Link.class, String.class, "getHref");
    }

    /**
     * Maps a plugin key to the pluginWithKey matcher for it. The function holds no state, so one
     * instance serves both containsPlugins and startsWithPluginKeys.
     */
    private static final Function<String, Matcher<? super AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry>> keyToPluginEntryMatcher =
        new Function<String, Matcher<? super AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry>>
            () {
            public Matcher<? super AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry> apply(String pluginKey)
            {
                return UpmIntegrationMatchers.pluginWithKey(pluginKey);
            }
        };

    public static Matcher<? super Iterable<AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry>> containsPlugins(
        Iterable<String> keys)
    {
        // Iterables.transform is lazy, so copyOf builds every matcher once and fixes the list
        // before it is handed on.
        List<Matcher<? super AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry>> matchers =
            ImmutableList.copyOf(Iterables.transform(keys, keyToPluginEntryMatcher));
        // contains requires the same count and order. For keys a, b it matches entries a, b but
        // not b, a or a, b, c.
        return contains(matchers);
    }

    public static Matcher<? super Iterable<AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry>> startsWithPluginKeys(
        Iterable<String> keys)
    {
        List<Matcher<? super AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry>> matchers =
            ImmutableList.copyOf(Iterables.transform(keys, keyToPluginEntryMatcher));
        // startsWithItems takes varargs, and a generic array cannot be created directly, so a raw
        // Matcher array is filled and the unchecked conversion is suppressed.
        @SuppressWarnings("unchecked")
        Matcher<? super AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry>[] array = matchers.toArray(
            new Matcher[matchers.size()]);
        // The prefix check is delegated to GeneralMatchers.startsWithItems, with the matchers in
        // the same order as the given keys.
        return GeneralMatchers.startsWithItems(array);
    }

    public static Matcher<? super AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry> pluginWithKey(
        String key)
    {
        // Exact equality on the value of getKey; no escaping is applied.
        return availablePluginKey().is(equalTo(key));
    }

    /**
     * One matcher is built per version, in argument order. contains then requires exactly that
     * sequence, so containsVersions("2.0", "1.0") fails against entries 1.0, 2.0.
     */
    public static Matcher<Iterable<ProductUpdatesRepresentation.ProductUpdateEntry>> containsVersions(
        String... versions)
    {
        ImmutableList.Builder<Matcher<? super ProductUpdatesRepresentation.ProductUpdateEntry>> matchers =
            ImmutableList.builder();
        for (String version : versions)
        {
            matchers.add(productVersionNumber().is(version));
        }
        return contains(matchers.build());
    }

    public static NamedFunction<ProductUpdatesRepresentation.ProductUpdateEntry, String> productVersionNumber()
    {
        return accessor(ProductUpdatesRepresentation.ProductUpdateEntry.class, String.class, "getVersion");
    }

    /**
     * All three accessors must match. The name, version and key are each read through their own
     * getter on UpdateSucceeded.
     */
    public static Matcher<UpdateSucceeded> updateSucceededFor(String name, String version, String key)
    {
        return allOf(
            accessor(UpdateSucceeded.class, String.class, "getName").is(name),
            accessor(UpdateSucceeded.class, String.class, "getVersion").is(version),
            accessor(UpdateSucceeded.class, String.class, "getKey").is(key));
    }

    /**
     * Takes the expected name and key from TestPlugins without escaping, and the version from the
     * caller.
     */
    public static Matcher<UpdateSucceeded> updateSucceededFor(TestPlugins p, String version)
    {
        return updateSucceededFor(p.getName(), version, p.getKey());
    }

    /**
     * Download failures and install failures share updateFailure and differ only in the expected
     * UpdateFailed.Type: DOWNLOAD here, INSTALL for updateFailureOf.
     */
    public static Matcher<UpdateFailed> downloadFailedFor(String name, String version, String key)
    {
        return updateFailure(UpdateFailed.Type.DOWNLOAD, name, version, key);
    }
    
    public static Matcher<UpdateFailed> downloadFailedFor(TestPlugins p, String version)
    {
        return updateFailure(UpdateFailed.Type.DOWNLOAD, p.getName(), version, p.getKey());
    }    
    
    public static Matcher<UpdateFailed> updateFailureOf(String name, String version, String key)
    {
        return updateFailure(UpdateFailed.Type.INSTALL, name, version, key);
    }

    public static Matcher<UpdateFailed> updateFailureOf(TestPlugins p, String version)
    {
        return updateFailure(UpdateFailed.Type.INSTALL, p.getName(), version, p.getKey());
    }
    
    /**
     * The failure type, name, version and key must all match. A failure of the right plugin with
     * the wrong type is still a mismatch.
     */
    public static Matcher<UpdateFailed> updateFailure(UpdateFailed.Type t, String name, String version, String key)
    {
        return allOf(
                accessor(UpdateFailed.class, UpdateFailed.Type.class, "getType").is(t),
                accessor(UpdateFailed.class, String.class, "getName").is(name),
                accessor(UpdateFailed.class, String.class, "getVersion").is(version),
                accessor(UpdateFailed.class, String.class, "getKey").is(key));
    }    
    
    /**
     * Same three-field shape as updateSucceededFor, applied to DisableSucceeded results.
     */
    public static Matcher<DisableSucceeded> disableSucceededFor(String name, String version, String key)
    {
        return allOf(
            accessor(DisableSucceeded.class, String.class, "getName").is(name),
            accessor(DisableSucceeded.class, String.class, "getVersion").is(version),
            accessor(DisableSucceeded.class, String.class, "getKey").is(key));
    }

    public static Matcher<DisableSucceeded> disableSucceededFor(TestPlugins p, String version)
    {
        return disableSucceededFor(p.getName(), version, p.getKey());
    }

    /**
     * When only a key is known, the expected name is the one PluginXmlBuilder.defaultPluginName
     * derives from that key. This lines up with plugins that were built without an explicit name.
     */
    public static Matcher<DisableSucceeded> disableSucceededFor(String key, String version)
    {
        return disableSucceededFor(PluginXmlBuilder.defaultPluginName(key), version, key);
    }        
    
    /**
     * Generic over the representation type: the getter getKey is looked up by name on whatever
     * class is passed, and that getter must return a String.
     */
    public static <T> NamedFunction<T, String> installedPluginKey(Class<T> clazz)
    {
        return ReflectionFunctions.<T, String>accessor(clazz, String.class, "getKey");
    }

    /**
     * Used by pluginWithKey and so, through the shared function constant, by containsPlugins and
     * startsWithPluginKeys.
     */
    public static NamedFunction<AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry, String>
    availablePluginKey()
    {
        return ReflectionFunctions.<AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry, String>
            accessor(
            AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry.class, String.class, "getKey");
    }

    public static NamedFunction<AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry, String>
    availablePluginName()
    {
        return ReflectionFunctions.<AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry, String>
            accessor(
            AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry.class, String.class, "getName");
    }

    /**
     * Reads the purchase details through getPurchased, which returns a
     * PurchaseDetailsRepresentation.
     */
    public static
    NamedFunction<AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry, PurchaseDetailsRepresentation>
    availablePluginPurchaseDetails()
    {
        return ReflectionFunctions.
            <AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry, PurchaseDetailsRepresentation>
            accessor(
            AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry.class,
            PurchaseDetailsRepresentation.class, "getPurchased");
    }

    public static NamedFunction<AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry, Boolean>
    availablePluginIsInstalled()
    {
        // Unlike the other accessors, the name given here is installed rather than a get or is
        // getter, and the wrapper type Boolean.class is used.
        return ReflectionFunctions.
            <AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry, Boolean>
            accessor(
            AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry.class,
            Boolean.class, "installed");
    }

    public static NamedFunction<AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry, String>
    availablePluginMarketplaceLink()
    {
        // Built by hand rather than through reflection because the value is nested: the details
        // entry of getLinks(), converted with toString. The label links.details is what failure
        // descriptions show.
        return NamedFunction.<AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry, String>namedFunction(
            "links.details",
            new Function<AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry, String>()
            {
                public String apply(AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry entry)
                {
                    return entry.getLinks().get("details").toString();
                }
            });
    }

    /**
     * Each factory returns a fresh instance of one of the private matcher classes below. Those
     * classes differ only in their input type and in which link getter they call; each delegates
     * to matchesIconUri or matchesLogoUri.
     */
    public static Matcher<PluginRepresentation> hasPluginIcon()
    {
        return new PluginRepresentationIconMatcher();
    }

    public static Matcher<PluginRepresentation> hasPluginLogo()
    {
        return new PluginRepresentationLogoMatcher();
    }
    
    public static Matcher<ChangesRequiringRestartRepresentation.ChangeRepresentation> hasChangePluginIcon()
    {
        return new ChangeRepresentationPluginIconMatcher();
    }

    public static Matcher<ChangesRequiringRestartRepresentation.ChangeRepresentation> hasChangePluginLogo()
    {
        return new ChangeRepresentationPluginLogoMatcher();
    }    

    public static Matcher<AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry> hasAvailablePluginIcon()
    {
        return new AvailablePluginEntryIconMatcher();
    }

    public static Matcher<PluginSummaryRepresentation> hasInstalledPluginIcon()
    {
        return new InstalledPluginEntryIconMatcher();
    }

    public static Matcher<PluginSummaryRepresentation> hasInstalledPluginLogo()
    {
        return new InstalledPluginEntryLogoMatcher();
    }

    public static Matcher<ProductUpdatePluginCompatibilityRepresentation.PluginEntry> hasProductUpdatePluginIcon()
    {
        return new ProductUpdatePluginIconMatcher();
    }

    public static Matcher<ProductUpdatePluginCompatibilityRepresentation.PluginEntry> hasProductUpdatePluginLogo()
    {
        return new ProductUpdatePluginLogoMatcher();
    }

    public static NamedFunction<NotificationGroupCollectionRepresentation, Iterable<NotificationGroupRepresentation>> notificationGroups()
    {
        return ReflectionFunctions.iterableAccessor(
            NotificationGroupCollectionRepresentation.class, NotificationGroupRepresentation.class, "getNotificationGroups");
    }

    public static NamedFunction<NotificationGroupRepresentation, String> notificationGroupType()
    {
        return ReflectionFunctions.accessor(NotificationGroupRepresentation.class, String.class, "getNotificationType");
    }

    public static NamedFunction<NotificationGroupRepresentation, Iterable<NotificationRepresentation>> notificationGroupItems()
    {
        return ReflectionFunctions.iterableAccessor(
            NotificationGroupRepresentation.class, NotificationRepresentation.class, "getNotifications");
    }

    public static NamedFunction<NotificationRepresentation, InstalledMarketplacePluginSummaryRepresentation> notificationPlugin()
    {
        return ReflectionFunctions.accessor(
            NotificationRepresentation.class, InstalledMarketplacePluginSummaryRepresentation.class, "getPlugin");
    }

    /**
     * TypeSafeDiagnosingMatcher rejects null and wrongly typed items before calling matchesSafely,
     * so item is never null here.
     */
    private static final class PluginRepresentationIconMatcher extends TypeSafeDiagnosingMatcher<PluginRepresentation>
    {
        @Override
        protected boolean matchesSafely(PluginRepresentation item, Description mismatchDescription)
        {
            // The key is taken from the item itself, so the match checks that the icon path agrees
            // with the key the same representation reports.
            return matchesIconUri(item.getPluginIconLink(), item.getKey(), mismatchDescription);
        }

        @Override
        public void describeTo(Description description)
        {
            description.appendText("a plugin with an icon");
        }
    }

    /**
     * Logo counterpart of the icon matcher above, reading getPluginLogoLink.
     */
    private static final class PluginRepresentationLogoMatcher extends TypeSafeDiagnosingMatcher<PluginRepresentation>
    {
        @Override
        protected boolean matchesSafely(PluginRepresentation item, Description mismatchDescription)
        {
            return matchesLogoUri(item.getPluginLogoLink(), item.getKey(), mismatchDescription);
        }

        @Override
        public void describeTo(Description description)
        {
            description.appendText("a plugin with a logo");
        }
    }

    /**
     * Applies the icon rule to an entry of a changes-requiring-restart listing.
     */
    private static final class ChangeRepresentationPluginIconMatcher extends TypeSafeDiagnosingMatcher<ChangesRequiringRestartRepresentation.ChangeRepresentation>
    {
        @Override
        protected boolean matchesSafely(ChangesRequiringRestartRepresentation.ChangeRepresentation item, Description mismatchDescription)
        {
            return matchesIconUri(item.getPluginIconLink(), item.getKey(), mismatchDescription);
        }

        @Override
        public void describeTo(Description description)
        {
            description.appendText("a change with a plugin icon");
        }
    }

    private static final class ChangeRepresentationPluginLogoMatcher extends TypeSafeDiagnosingMatcher<ChangesRequiringRestartRepresentation.ChangeRepresentation>
    {
        @Override
        protected boolean matchesSafely(ChangesRequiringRestartRepresentation.ChangeRepresentation item, Description mismatchDescription)
        {
            return matchesLogoUri(item.getPluginLogoLink(), item.getKey(), mismatchDescription);
        }

        @Override
        public void describeTo(Description description)
        {
            description.appendText("a change with a plugin logo");
        }
    }
    
    /**
     * Applies the icon rule to available-plugin entries; there is no logo variant for this type.
     */
    private static final class AvailablePluginEntryIconMatcher extends TypeSafeDiagnosingMatcher<AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry>
    {
        @Override
        protected boolean matchesSafely(AbstractInstallablePluginCollectionRepresentation.AvailablePluginEntry item, Description mismatchDescription)
        {
            return matchesIconUri(item.getPluginIconLink(), item.getKey(), mismatchDescription);
        }

        @Override
        public void describeTo(Description description)
        {
            description.appendText("an available plugin with an icon");
        }
    }

    /**
     * Icon rule for installed plugin summaries; hasInstalledPluginIcon returns a new instance of
     * it.
     */
    private static final class InstalledPluginEntryIconMatcher extends TypeSafeDiagnosingMatcher<PluginSummaryRepresentation>
    {
        @Override
        protected boolean matchesSafely(PluginSummaryRepresentation item, Description mismatchDescription)
        {
            return matchesIconUri(item.getPluginIconLink(), item.getKey(), mismatchDescription);
        }

        @Override
        public void describeTo(Description description)
        {
            description.appendText("an installed plugin with an icon");
        }
    }

    private static final class InstalledPluginEntryLogoMatcher extends TypeSafeDiagnosingMatcher<PluginSummaryRepresentation>
    {
        @Override
        protected boolean matchesSafely(PluginSummaryRepresentation item, Description mismatchDescription)
        {
            return matchesLogoUri(item.getPluginLogoLink(), item.getKey(), mismatchDescription);
        }

        @Override
        public void describeTo(Description description)
        {
            description.appendText("an installed plugin with a logo");
        }
    }

    /**
     * Icon rule for plugin entries in a product-update compatibility report.
     */
    private static final class ProductUpdatePluginIconMatcher extends TypeSafeDiagnosingMatcher<ProductUpdatePluginCompatibilityRepresentation.PluginEntry>
    {
        @Override
        protected boolean matchesSafely(ProductUpdatePluginCompatibilityRepresentation.PluginEntry item, Description mismatchDescription)
        {
            return matchesIconUri(item.getPluginIconLink(), item.getKey(), mismatchDescription);
        }

        @Override
        public void describeTo(Description description)
        {
            description.appendText("a plugin entry with an icon");
        }
    }

    private static final class ProductUpdatePluginLogoMatcher extends TypeSafeDiagnosingMatcher<ProductUpdatePluginCompatibilityRepresentation.PluginEntry>
    {
        @Override
        protected boolean matchesSafely(ProductUpdatePluginCompatibilityRepresentation.PluginEntry item, Description mismatchDescription)
        {
            return matchesLogoUri(item.getPluginLogoLink(), item.getKey(), mismatchDescription);
        }

        @Override
        public void describeTo(Description description)
        {
            description.appendText("a plugin entry with a logo");
        }
    }

    /**
     * For key foo, the icon URI must end with /plugins/1.0/foo-key/media/plugin-icon; anything
     * before that suffix, such as scheme or host, is not checked.
     */
    private static boolean matchesIconUri(URI iconUri, String pluginKey, Description mismatchDescription)
    {
        // The null check comes first, so a missing link gets its own message and toASCIIString is
        // never called on null.
        if (iconUri == null)
        {
            mismatchDescription.appendText("had a missing plugin icon");
            return false;
        }
        else if (!iconUri.toASCIIString().endsWith("/plugins/1.0/" + pluginKey + "-key/media/plugin-icon"))
        {
            // The ASCII form of the URI, with any non-ASCII characters percent-encoded, is
            // compared against the key exactly as given. On a mismatch the actual URI is appended
            // with appendValue so the failure shows what was returned.
            mismatchDescription.appendText("had a plugin icon ").appendValue(iconUri);
            return false;
        }
        else
        {
            // On success nothing is written to mismatchDescription.
            return true;
        }
    }

    /**
     * Same rule as matchesIconUri, with the suffix ending in plugin-logo. For key foo that is
     * /plugins/1.0/foo-key/media/plugin-logo.
     */
    private static boolean matchesLogoUri(URI logoUri, String pluginKey, Description mismatchDescription)
    {
        if (logoUri == null)
        {
            // A missing logo is reported separately from a wrong one, just as for icons.
            mismatchDescription.appendText("had a missing plugin logo");
            return false;
        }
        else if (!logoUri.toASCIIString().endsWith("/plugins/1.0/" + pluginKey + "-key/media/plugin-logo"))
        {
            mismatchDescription.appendText("had a plugin logo ").appendValue(logoUri);
            return false;
        }
        else
        {
            return true;
        }
    }
}
