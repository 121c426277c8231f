/*
 * Provides Hamcrest matchers and named extractor functions for integration tests that check
 * plugin-manager REST representations and Atom feeds. Most helpers name a getter as a string, pair
 * it with the getter's return type, and turn it into a NamedFunction; calling is(...) on that
 * function gives a matcher for the extracted value. Composite matchers such as the plugin,
 * update-result and failure matchers join several of these with allOf, so every field must match.
 * Icon and logo checks are private TypeSafeDiagnosingMatcher classes. Each of them reads a URI and
 * a key from its own representation type and passes them to one of two shared static check methods
 * at the end.
 */
package com.atlassian.upm.test;

import com.atlassian.marketplace.fake.data.PluginXmlBuilder;
import com.atlassian.upm.core.async.TaskSubitemFailure.Type;
import com.atlassian.upm.core.rest.async.LegacyAsyncTaskRepresentation.FailureItemRep;
import com.atlassian.upm.core.rest.async.LegacyAsyncTaskRepresentation.SuccessItemRep;
import com.atlassian.upm.core.rest.representations.ChangesRequiringRestartRepresentation.ChangeRepresentation;
import com.atlassian.upm.core.rest.representations.ErrorRepresentation;
import com.atlassian.upm.core.rest.representations.PluginRepresentation;
import com.atlassian.upm.core.rest.representations.PluginSummaryRepresentation;
import com.atlassian.upm.notification.rest.representations.NotificationGroupCollectionRepresentation;
import com.atlassian.upm.notification.rest.representations.NotificationGroupRepresentation;
import com.atlassian.upm.notification.rest.representations.NotificationRepresentation;
import com.atlassian.upm.rest.representations.AvailablePluginCollectionRepresentation.AvailablePluginEntry;
import com.atlassian.upm.rest.representations.InstalledMarketplacePluginRepresentation;
import com.atlassian.upm.rest.representations.PacDetailsRepresentation;
import com.atlassian.upm.rest.representations.PacVersionDetailsRepresentation;
import com.atlassian.upm.rest.representations.PluginLicenseRepresentation;
import com.atlassian.upm.rest.representations.ProductUpdatePluginCompatibilityRepresentation.PluginEntry;
import com.atlassian.upm.rest.representations.ProductUpdatesRepresentation.ProductUpdateEntry;
import com.atlassian.utt.matchers.NamedFunction;
import com.atlassian.utt.reflect.ReflectionFunctions;
import com.rometools.rome.feed.atom.Entry;
import com.rometools.rome.feed.atom.Feed;
import com.rometools.rome.feed.atom.Link;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

import static com.atlassian.upm.test.TestPlugins.escapeKey;
import static com.atlassian.utt.matchers.GeneralMatchers.everyItemIs;
import static com.atlassian.utt.matchers.GeneralMatchers.testOnlyIf;
import static com.atlassian.utt.matchers.NamedFunction.namedFunction;
import static com.atlassian.utt.reflect.ReflectionFunctions.accessor;
import static com.atlassian.utt.reflect.ReflectionFunctions.iterableAccessor;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.not;

/**
 * Static-only holder. Every member is a factory that returns a new matcher or function on each
 * call, and no state is kept between calls.
 */
public final class UpmIntegrationMatchers
{
    
    private UpmIntegrationMatchers()
    {
        // Throwing here, not just keeping the constructor private, also stops reflective
        // instantiation from producing an instance.
        throw new RuntimeException("Cannot instantiate this class");
    }
    
    /**
     * hasItems passes when the matcher fits at least one plugin. Other plugins in the list are
     * ignored, so this checks that a plugin is present, not that the list contains only that
     * plugin.
     */
    public static Matcher<Iterable<PluginSummaryRepresentation>> hasPlugins(Matcher<? super PluginSummaryRepresentation> m)
    {
        return hasItems(m);
    }

    /**
     * Each given matcher must be satisfied by some plugin, in any order. One plugin may satisfy
     * several of the matchers.
     */
    public static Matcher<Iterable<PluginSummaryRepresentation>> hasPlugins(Matcher<? super PluginSummaryRepresentation>... m)
    {
        return hasItems(m);
    }
    
    /**
     * The getter is named by a string, so renaming getSubCode on ErrorRepresentation is not caught
     * at compile time. The same holds for every accessor in this class.
     */
    public static NamedFunction<ErrorRepresentation, String> subCode()
    {
        return ReflectionFunctions.<ErrorRepresentation, String>accessor(ErrorRepresentation.class, String.class, "getSubCode");
    }
        
    public static Matcher<? super PluginSummaryRepresentation> systemPlugin(String pluginKey)
    {
        // Both conditions must hold: the key equals pluginKey exactly, and isUserInstalled is
        // false. A user-installed plugin with the same key fails.
        return allOf(installedPluginKey(PluginSummaryRepresentation.class).is(equalTo(pluginKey)),
            userInstalled().is(false));
    }
    
    public static Matcher<? super PluginSummaryRepresentation> userInstalledPlugin(String pluginKey)
    {
        return allOf(installedPluginKey(PluginSummaryRepresentation.class).is(equalTo(pluginKey)),
            userInstalled().is(true));
    }

    public static Matcher<? super PluginSummaryRepresentation> userInstalledPlugin(TestPlugins plugin, Matcher<? super PluginSummaryRepresentation>... matchers)
    {
        // The expected key is the value escapeKey returns for the plugin's key, not the raw key.
        // Any extra matchers are wrapped in a nested allOf, so an empty varargs array adds no
        // further condition.
        return allOf(installedPluginKey(PluginSummaryRepresentation.class).is(equalTo(escapeKey(plugin.getKey()))),
            userInstalled().is(true), allOf(matchers));
    }

    public static NamedFunction<PluginSummaryRepresentation, Boolean> userInstalled()
    {
        // boolean.class is passed because the getter returns a primitive. Callers compare against
        // plain true or false through is(...).
        return ReflectionFunctions.<PluginSummaryRepresentation, Boolean>accessor(PluginSummaryRepresentation.class, boolean.class, "isUserInstalled");
    }
    
    public static NamedFunction<PluginSummaryRepresentation, String> restartState()
    {
        return ReflectionFunctions.<PluginSummaryRepresentation, String>accessor(PluginSummaryRepresentation.class, String.class, "getRestartState");
    }
    
    public static NamedFunction<PacDetailsRepresentation, PacVersionDetailsRepresentation> versionDetails()
    {
        return ReflectionFunctions.<PacDetailsRepresentation, PacVersionDetailsRepresentation>accessor(PacDetailsRepresentation.class, PacVersionDetailsRepresentation.class, "getVersionDetails");
    }
    
    public static NamedFunction<Object, String> stringValue()
    {
        // Works on any object by delegating to its toString. This suits values whose textual form
        // is what the test cares about.
        return namedFunction("toString", Object::toString);
    }
    
    public static NamedFunction<Feed, Iterable<Entry>> feedEntries()
    {
        return iterableAccessor(Feed.class, Entry.class, "entries");
    }
    
    /** Creates a {@link Matcher} that asserts that every {@link Entry} of a {@link Feed} contains a specific {@link String} */
    public static Matcher<? super Feed> feedWithEntriesContaining(String text)
    {
        // Each entry is checked through its toString output, not a specific field. The text may
        // therefore appear anywhere in the entry's string form.
        Matcher<? super Object> itemMatcher = namedFunction("text", Object::toString).is(containsString(text));
        return iterableAccessor(Feed.class, Entry.class, "entries").is(everyItemIs(itemMatcher));
    }
    
    public static Matcher<? super Feed> feedWithEntriesContaining(TestPlugins plugin)
    {
        // Uses the raw plugin key, unlike userInstalledPlugin, which compares against the escaped
        // key.
        return feedWithEntriesContaining(plugin.getKey());
    }
    
    public static Matcher<Feed> feedWithLinkRelAndStartIndex(String relText, int expectedStartIndex)
    {
        // The href check is paired with a rel test through testOnlyIf, so it targets links whose
        // rel is relText. An expected start index of 20 requires the href to contain
        // "start-index=20".
        Matcher<Iterable<Link>> listMatcher = everyItemIs(testOnlyIf(linkRel().is(relText),
            linkHref().is(containsString("start-index=" + expectedStartIndex))));
        
        // Only the links returned by the Rome Feed's getOtherLinks are examined. Alternate links
        // are held separately by that library and are not part of this check.
        return iterableAccessor(Feed.class, Link.class, "getOtherLinks").is(listMatcher);
    }
    
    public static Matcher<Feed> feedWithNonexistentLinkRel(String relText)
    {
        // Passes when no link carries relText as its rel, including when the feed has no other
        // links at all.
        Matcher<Iterable<Link>> listMatcher =
            not(hasItems(linkRel().is(relText)));
            
        return iterableAccessor(Feed.class, Link.class, "getOtherLinks").is(listMatcher);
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
     * Maps a plugin key to the same key-equality matcher that pluginWithKey builds.
     */
    private static final Function<String, Matcher<? super AvailablePluginEntry>> keyToPluginEntryMatcher =
        new Function<String, Matcher<? super AvailablePluginEntry>>()
        {
            public Matcher<? super AvailablePluginEntry> apply(String key)
            {
                return pluginWithKey(key);
            }
        };
        
    public static Matcher<? super AvailablePluginEntry> pluginWithKey(String pluginKey)
    {
        // Exact equality on the available entry's key. No escaping is applied here, unlike the
        // installed-plugin matcher that takes a TestPlugins value.
        return availablePluginKey().is(equalTo(pluginKey));
    }
    
    public static Matcher<Iterable<? extends ProductUpdateEntry>> containsVersions(String... versionNumbers)
    {
        // Builds one version matcher per argument, in argument order.
        List<Matcher<? super ProductUpdateEntry>> list = new ArrayList();
        for (String versionNumber : versionNumbers)
        {
            list.add(productVersionNumber().is(versionNumber));
        }
        // contains requires an exact, ordered match. For containsVersions("1.0", "2.0"), the
        // entries ["2.0", "1.0"] fail, and so do ["1.0", "2.0", "3.0"].
        return contains(list);
    }
    
    public static NamedFunction<ProductUpdateEntry, String> productVersionNumber()
    {
        return accessor(ProductUpdateEntry.class, String.class, "getVersion");
    }
    
    public static Matcher<SuccessItemRep> updateSucceededFor(String name, String version, String key)
    {
        // All three of name, version and key must equal the given values for a success item to
        // match.
        return allOf(
            accessor(SuccessItemRep.class, String.class, "getName").is(name),
            accessor(SuccessItemRep.class, String.class, "getVersion").is(version),
            accessor(SuccessItemRep.class, String.class, "getKey").is(key));
    }
    
    public static Matcher<SuccessItemRep> updateSucceededFor(TestPlugins plugin, String version)
    {
        // Takes the name and key from the test plugin, while the version is supplied by the
        // caller.
        return updateSucceededFor(plugin.getName(), version, plugin.getKey());
    }
    
    public static Matcher<SuccessItemRep> updateSucceededFor(String key, String version)
    {
        // The expected name is whatever defaultPluginName derives from the key. This fits plugins
        // whose descriptor was built without an explicit name.
        return updateSucceededFor(PluginXmlBuilder.defaultPluginName(key), version, key);
    }
    
    public static Matcher<FailureItemRep> downloadFailedFor(String name, String version, String key)
    {
        // A download failure is a failure item whose type is DOWNLOAD, with the same name, version
        // and key checks as other failures.
        return updateFailure(Type.DOWNLOAD, name, version, key);
    }
    
    public static Matcher<FailureItemRep> downloadFailedFor(TestPlugins plugin, String version)
    {
        return updateFailure(Type.DOWNLOAD, plugin.getName(), version, plugin.getKey());
    }
    
    public static Matcher<FailureItemRep> updateFailureOf(String name, String version, String key)
    {
        // An update failure here means a failure item of type INSTALL, not DOWNLOAD.
        return updateFailure(Type.INSTALL, name, version, key);
    }
    
    public static Matcher<FailureItemRep> updateFailureOf(TestPlugins plugin, String version)
    {
        return updateFailure(Type.INSTALL, plugin.getName(), version, plugin.getKey());
    }
    
    public static Matcher<FailureItemRep> updateFailure(Type type, String name, String version, String key)
    {
        // The representation's type is a string, so it is compared with type.name(). DOWNLOAD
        // therefore matches only the exact text "DOWNLOAD".
        return allOf(
            accessor(FailureItemRep.class, String.class, "getType").is(type.name()),
            accessor(FailureItemRep.class, String.class, "getName").is(name),
            accessor(FailureItemRep.class, String.class, "getVersion").is(version),
            accessor(FailureItemRep.class, String.class, "getKey").is(key));
    }
    
    /**
     * Generic over the class so the same getKey accessor can serve any representation with a
     * String getKey, as the summary matchers above do.
     */
    public static <T> NamedFunction<T, String> installedPluginKey(Class<T> clazz)
    {
        return ReflectionFunctions.<T, String> accessor(clazz, String.class, "getKey");
    }
    
    public static NamedFunction<AvailablePluginEntry, String> availablePluginKey()
    {
        return accessor(AvailablePluginEntry.class, String.class, "getKey");
    }
    
    public static NamedFunction<AvailablePluginEntry, String> availablePluginName()
    {
        return accessor(AvailablePluginEntry.class, String.class, "getName");
    }
    
    public static NamedFunction<AvailablePluginEntry, PluginLicenseRepresentation> availablePluginLicenseDetails()
    {
        return accessor(AvailablePluginEntry.class, PluginLicenseRepresentation.class, "getLicenseDetails");
    }
    
    public static NamedFunction<AvailablePluginEntry, Boolean> availablePluginIsInstalled()
    {
        // The method name "installed" is used as written, with no "is" or "get" prefix. The boxed
        // Boolean type is passed.
        return accessor(AvailablePluginEntry.class, Boolean.class, "installed");
    }
    
    public static NamedFunction<AvailablePluginEntry, String> availablePluginMarketplaceLink()
    {
        return namedFunction("links.details", new Function<AvailablePluginEntry, String>()
        {
            public String apply(AvailablePluginEntry entry)
            {
                // Reads the "details" entry from the entry's links and returns its string form. If
                // get returns null there, toString throws NullPointerException instead of
                // reporting a mismatch.
                return entry.getLinks().get("details").toString();
            }
        });
    }

    public static Matcher<PluginRepresentation> hasPluginIcon()
    {
        return new PluginRepresentationIconMatcher();
    }

    public static Matcher<PluginRepresentation> hasPluginLogo()
    {
        return new PluginRepresentationLogoMatcher();
    }

    public static Matcher<ChangeRepresentation> hasChangePluginIcon()
    {
        return new ChangeRepresentationPluginIconMatcher();
    }

    public static Matcher<ChangeRepresentation> hasChangePluginLogo()
    {
        return new ChangeRepresentationPluginLogoMatcher();
    }

    public static Matcher<AvailablePluginEntry> hasAvailablePluginIcon()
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

    public static Matcher<PluginEntry> hasProductUpdatePluginIcon()
    {
        return new ProductUpdatePluginIconMatcher();
    }

    public static Matcher<PluginEntry> hasProductUpdatePluginLogo()
    {
        return new ProductUpdatePluginLogoMatcher();
    }

    public static NamedFunction<NotificationGroupCollectionRepresentation, Iterable<NotificationGroupRepresentation>> notificationGroups()
    {
        return iterableAccessor(NotificationGroupCollectionRepresentation.class, NotificationGroupRepresentation.class, "getNotificationGroups");
    }

    public static NamedFunction<NotificationGroupRepresentation, String> notificationGroupType()
    {
        return accessor(NotificationGroupRepresentation.class, String.class, "getNotificationType");
    }

    public static NamedFunction<NotificationGroupRepresentation, Iterable<NotificationRepresentation>> notificationGroupItems()
    {
        return iterableAccessor(NotificationGroupRepresentation.class, NotificationRepresentation.class, "getNotifications");
    }

    public static NamedFunction<NotificationRepresentation, InstalledMarketplacePluginRepresentation> notificationPlugin()
    {
        return accessor(NotificationRepresentation.class, InstalledMarketplacePluginRepresentation.class, "getPlugin");
    }

    /**
     * Hamcrest's TypeSafeDiagnosingMatcher rejects null or wrongly typed items before
     * matchesSafely runs. The icon and logo matchers below therefore only handle real instances
     * and delegate the actual check.
     */
    private static final class PluginRepresentationIconMatcher extends TypeSafeDiagnosingMatcher<PluginRepresentation>
    {
        @Override
        protected boolean matchesSafely(PluginRepresentation item, Description mismatchDescription)
        {
            // Passes the key along with the icon link so that both shared check methods can use
            // the same call shape.
            return matchesIconUri(item.getPluginIconLink(), item.getKey(), mismatchDescription);
        }

        @Override
        public void describeTo(final Description description)
        {
            description.appendText("a plugin with an icon");
        }
    }

    private static final class PluginRepresentationLogoMatcher extends TypeSafeDiagnosingMatcher<PluginRepresentation>
    {
        @Override
        protected boolean matchesSafely(PluginRepresentation item, Description mismatchDescription)
        {
            // The logo check is stricter than the icon check: besides being present, the URI must
            // end with the plugin's media path built from this item's key.
            return matchesLogoUri(item.getPluginLogoLink(), item.getKey(), mismatchDescription);
        }

        @Override
        public void describeTo(final Description description)
        {
            description.appendText("a plugin with a logo");
        }
    }

    private static final class ChangeRepresentationPluginIconMatcher extends TypeSafeDiagnosingMatcher<ChangeRepresentation>
    {
        @Override
        protected boolean matchesSafely(final ChangeRepresentation representation,
                final Description mismatchDescription)
        {
            // Same icon presence check as the other icon matchers, applied to a change that needs
            // a restart.
            return matchesIconUri(representation.getPluginIconLink(), representation.getKey(), mismatchDescription);
        }

        @Override
        public void describeTo(final Description description)
        {
            description.appendText("a change with a plugin icon");
        }
    }

    private static final class ChangeRepresentationPluginLogoMatcher extends TypeSafeDiagnosingMatcher<ChangeRepresentation>
    {
        @Override
        protected boolean matchesSafely(final ChangeRepresentation representation,
                final Description mismatchDescription)
        {
            // The logo path is built from the change's own key, so a change for one plugin fails
            // if it points at another plugin's logo.
            return matchesLogoUri(representation.getPluginLogoLink(), representation.getKey(), mismatchDescription);
        }

        @Override
        public void describeTo(final Description description)
        {
            description.appendText("a change with a plugin logo");
        }
    }

    private static final class AvailablePluginEntryIconMatcher extends TypeSafeDiagnosingMatcher<AvailablePluginEntry>
    {
        @Override
        protected boolean matchesSafely(final AvailablePluginEntry pluginEntry, final Description mismatchDescription)
        {
            // Available Marketplace entries are checked for a non-null icon link only.
            return matchesIconUri(pluginEntry.getPluginIconLink(), pluginEntry.getKey(), mismatchDescription);
        }

        @Override
        public void describeTo(final Description description)
        {
            description.appendText("an available plugin with an icon");
        }
    }

    private static final class InstalledPluginEntryIconMatcher extends TypeSafeDiagnosingMatcher<PluginSummaryRepresentation>
    {
        @Override
        protected boolean matchesSafely(final PluginSummaryRepresentation pluginEntry, final Description mismatchDescription)
        {
            return matchesIconUri(pluginEntry.getPluginIconLink(), pluginEntry.getKey(), mismatchDescription);
        }

        @Override
        public void describeTo(final Description description)
        {
            description.appendText("an installed plugin with an icon");
        }
    }

    private static final class InstalledPluginEntryLogoMatcher extends TypeSafeDiagnosingMatcher<PluginSummaryRepresentation>
    {
        @Override
        protected boolean matchesSafely(final PluginSummaryRepresentation pluginEntry, final Description mismatchDescription)
        {
            // The expected logo path is derived from getKey on the summary, so it relies on that
            // key being in the form that appears in the URI.
            return matchesLogoUri(pluginEntry.getPluginLogoLink(), pluginEntry.getKey(), mismatchDescription);
        }

        @Override
        public void describeTo(final Description description)
        {
            description.appendText("a change with a plugin logo");
        }
    }

    private static final class ProductUpdatePluginIconMatcher extends TypeSafeDiagnosingMatcher<PluginEntry>
    {
        @Override
        protected boolean matchesSafely(final PluginEntry entry, final Description mismatchDescription)
        {
            // Product-update compatibility entries use the same non-null icon rule.
            return matchesIconUri(entry.getPluginIconLink(), entry.getKey(), mismatchDescription);
        }

        @Override
        public void describeTo(final Description description)
        {
            description.appendText("a plugin entry with an icon");
        }
    }

    private static final class ProductUpdatePluginLogoMatcher extends TypeSafeDiagnosingMatcher<PluginEntry>
    {
        @Override
        protected boolean matchesSafely(final PluginEntry entry, final Description mismatchDescription)
        {
            // Logo URIs for product-update entries must end with the same media suffix built from
            // the entry's key.
            return matchesLogoUri(entry.getPluginLogoLink(), entry.getKey(), mismatchDescription);
        }

        @Override
        public void describeTo(final Description description)
        {
            description.appendText("a plugin entry with a logo");
        }
    }

    /**
     * Any non-null URI passes. No path or host check is made for icons, and the mismatch text is
     * written only when the link is missing.
     */
    private static boolean matchesIconUri(final URI iconUri, final String pluginKey, final Description mismatchDescription)
    {
        if (null == iconUri)
        {
            mismatchDescription.appendText("had a missing plugin icon");
            return false;
        }
        return true;
    }

    /**
     * Presence is checked first, so a null URI reports as missing before the suffix comparison,
     * which would otherwise fail on null.
     */
    private static boolean matchesLogoUri(final URI logoUri, final String pluginKey, final Description mismatchDescription)
    {
        if (null == logoUri)
        {
            mismatchDescription.appendText("had a missing plugin logo");
            return false;
        }

        // the logo must point at the plugin's media resource
        if (!logoUri.toASCIIString().endsWith(("/plugins/1.0/" + pluginKey) + "-key/media/plugin-logo"))
        {
            // appendValue puts the actual URI into the mismatch message, so a failing test shows
            // which logo address was returned.
            mismatchDescription.appendText("had a plugin logo ").appendValue(logoUri);
            return false;
        }
        return true;
    }
}
