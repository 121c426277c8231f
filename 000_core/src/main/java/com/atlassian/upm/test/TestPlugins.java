/*
 * Lists the test plug-ins, each with its key, display name and marketplace type and whether it is
 * remotable, and builds the fake marketplace URIs that serve them. The constructors chain, so an
 * entry that names only a key and a name is FREE and not remotable, and an entry that names a type
 * is not remotable unless the fourth argument says so. fromKey maps a key back to its entry.
 * getDownloadUri and getDescriptorUri put the escaped key, and then a version or the descriptor
 * suffix, under FAKE_MARKETPLACE_DOWNLOADS.
 */
package com.atlassian.upm.test;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.atlassian.upm.api.util.Option;

/**
 * The test plug-ins that the integration and wired tests install, license and look up, each by
 * its plug-in key. The fake marketplace serves their jars.
 */
public enum TestPlugins
{
    /**
     * An entry that passes a third argument sets its marketplace type; this one,
     * LICENSE_CHECKER_ROLE_BASED, BUNDLED_RBP and REMOTABLE_MARKETPLACE are PAID_VIA_ATLASSIAN,
     * and every other entry is FREE.
     */
    LICENSE_CHECKER("com.atlassian.upm.test.license-checker-plugin", "License Checker Test Plugin", "PAID_VIA_ATLASSIAN"),
    LICENSE_CHECKER_ROLE_BASED("com.atlassian.upm.test.license-checker-role-based-plugin", "License Checker Role-Based Test Plugin", "PAID_VIA_ATLASSIAN"),
    MARKETPLACE("com.atlassian.upm.test.marketplace-plugin", "Marketplace Test Plugin"),
    MARKETPLACE_WITH_POST_INSTALL_URL("com.atlassian.upm.test.marketplace-post-install-plugin", "Marketplace Test Plugin With Post-Install URL"),
    GREENHOPPER("com.atlassian.upm.test.greenhopper", "GreenHopper"),
    BONFIRE("com.atlassian.upm.test.bonfire", "Bonfire"),
    TEAM_CALENDARS("com.atlassian.upm.test.team-calendars", "Team Calendars"),
    JIRA_CALENDAR("com.atlassian.upm.test.jira-calendar", "Calendar"),
    JIRA_CHART("com.atlassian.upm.test.jira-chart", "Chart"),
    INSTALLABLE("com.atlassian.upm.test.installable-plugin", "Installable Test Plugin"),
    USER_INSTALLED_WITH_MODULES("com.atlassian.upm.test.user-installed-with-modules", "User-Installed Test Plugin With Modules"),
    CANNOT_DISABLE_MODULE("com.atlassian.upm.test.cannot-disable-module-plugin", "Test Plugin With A Module That Can't Be Disabled"),
    NONDEPLOYABLE("com.atlassian.upm.test.nondeployable-plugin", "Nondeployable Test Plugin"),
    NOT_RELOADABLE("com.atlassian.upm.test.not-reloadable-plugin", "Not Reloadable Test Plugin"),
    BUNDLED("com.atlassian.upm.test.bundled-plugin", "Bundled Test Plugin"),
    BUNDLED_RBP("com.atlassian.upm.test.bundled-role-based-plugin", "Bundled Role-Based Test Plugin", "PAID_VIA_ATLASSIAN"),
    BUNDLED_WITH_CONFIG("com.atlassian.upm.test.bundled-with-config-plugin", "Bundled Test Plugin With Configuration"),
    UPDATABLE_BUNDLED("com.atlassian.upm.test.updatable-bundled-plugin", "Updatable Bundled Test Plugin"),
    UPDATABLE_REQUIRES_RESTART("com.atlassian.upm.test.updatable-requires-restart-plugin", "Updatable Test Plugin That Requires A Restart"),
    LEGACY_PLUGIN("com.atlassian.upm.test.legacy-plugin", "Legacy Test Plugin"),
    LEGACY_PLUGIN_NOT_BUNDLED("com.atlassian.upm.test.legacy-plugin-not-bundled", "Legacy Test Plugin, Not Bundled"),
    STATIC("com.atlassian.upm.test.static-plugin", "Static Test Plugin"),
    SYSTEM("com.atlassian.upm.test.system-plugin", "System Test Plugin"),
    OBR("com.atlassian.upm.test.obr-plugin", "OBR Test Plugin"),
    OBR_DEP("com.atlassian.upm.test.obr-dependency-plugin", "OBR Dependency Test Plugin"),
    OSGI_BUNDLE("com.atlassian.upm.test.osgi-bundle", "OSGi Bundle Test Plugin"),
    /**
     * The four REMOTABLE_ entries are the only ones built with remotable true, so only they have a
     * descriptor URI.
     */
    REMOTABLE_FREE("com.atlassian.upm.test.remotable-free-plugin", "Remotable Free Test Plugin", "FREE", true),
    REMOTABLE_MARKETPLACE("com.atlassian.upm.test.remotable-marketplace-plugin", "Remotable Marketplace Test Plugin", "PAID_VIA_ATLASSIAN", true),
    REMOTABLE_SCOPES("com.atlassian.upm.test.remotable-scopes-plugin", "Remotable Test Plugin With Scopes", "FREE", true),
    /**
     * A remotable plug-in whose descriptor the product refuses.
     */
    REMOTABLE_INVALID_P2("com.atlassian.upm.test.remotable-invalid-p2-plugin", "Invalid Remotable Test Plugin", "FREE", true),
    /**
     * The plugin manager itself.
     */
    UPM("com.atlassian.upm.atlassian-universal-plugin-manager-plugin", "Plugin Manager");

    /**
     * This path is joined to the base URI as text, so the base URI is expected to end without a
     * slash.
     */
    private static final String FAKE_MARKETPLACE_DOWNLOADS = "/rest/fakempac/1.0/download/";

    private final String key;
    private final String name;
    private final String marketplaceType;
    private final boolean remotable;

    TestPlugins(String key, String name)
    {
        this(key, name, "FREE");
    }

    TestPlugins(String key, String name, String marketplaceType)
    {
        this(key, name, marketplaceType, false);
    }

    TestPlugins(String key, String name, String marketplaceType, boolean remotable)
    {
        this.key = key;
        this.name = name;
        this.marketplaceType = marketplaceType;
        this.remotable = remotable;
    }

    public String getKey()
    {
        return key;
    }

    public String getName()
    {
        return name;
    }

    /**
     * The vendor that the test plug-ins' descriptors name.
     */
    public String getVendorName()
    {
        return "Test Vendor";
    }

    /**
     * How the marketplace sells the plug-in: FREE or PAID_VIA_ATLASSIAN.
     */
    public String getMarketplaceType()
    {
        return marketplaceType;
    }

    /**
     * A remotable plug-in is installed from its descriptor rather than from a jar.
     */
    public boolean isRemotable()
    {
        return remotable;
    }

    public Option<URI> getDescriptorUri(URI baseUri)
    {
        // Only remotable entries get a URI. For example, REMOTABLE_FREE with base B gives
        // B/rest/fakempac/1.0/download/com.atlassian.upm.test.remotable-free-plugin/descriptor,
        // and the key comes through unchanged because dots and hyphens need no escaping. Every
        // other entry gives none().
        return remotable ? Option.some(URI.create(baseUri + FAKE_MARKETPLACE_DOWNLOADS + escapeKey(key) + "/descriptor"))
                : Option.<URI>none();
    }

    public static Option<TestPlugins> fromKey(String key)
    {
        // A linear scan of values(); an unknown key, or null, matches no entry and yields none().
        for (TestPlugins plugin : values())
        {
            if (plugin.key.equals(key))
            {
                return Option.some(plugin);
            }
        }
        return Option.none();
    }

    /**
     * The plug-in's jar, in the version that the fake marketplace offers.
     */
    public static URI getDownloadUri(String key, URI baseUri)
    {
        return URI.create(baseUri + FAKE_MARKETPLACE_DOWNLOADS + escapeKey(key));
    }

    public static URI getDownloadUri(String key, String version, URI baseUri)
    {
        // Appends the escaped version as one more segment; for example, key k with version 1.0
        // gives B/rest/fakempac/1.0/download/k/1.0.
        return URI.create(getDownloadUri(key, baseUri) + "/" + escapeKey(version));
    }

    /**
     * The key as one URI path segment.
     */
    public static String escapeKey(String key)
    {
        // URLEncoder encodes for HTML forms, turning a space into + and a literal + into %2B.
        // Replacing + with %20 afterwards therefore changes only the spaces, which a path segment
        // needs as %20. Slashes come out as %2F, which keeps the key to one segment.
        return URLEncoder.encode(key, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
