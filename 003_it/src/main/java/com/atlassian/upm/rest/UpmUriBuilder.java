/*
 * Builds the URIs that integration tests call on the plugin manager's REST API. Most methods hand
 * their path segments, in order, to the inherited uri helper, or to builder when query parameters
 * follow, and keep no state of their own, so calls can come in any order. Methods that take a
 * plugin key, user key, notification type, build number or bundle id put that value in as one
 * segment of the path, and the filter and request-collection methods add query parameters to the
 * UriBuilder before building it.
 */
package com.atlassian.upm.rest;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.upm.UserSettings;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.rest.BaseUriBuilder;
import com.atlassian.upm.notification.NotificationType;

/**
 * The URIs of the plugin manager's REST API, each a path under newPluginBaseUriBuilder's base.
 */
public abstract class UpmUriBuilder extends BaseUriBuilder
{
    /**
     * Passes the application properties on to BaseUriBuilder, whose inherited helpers the methods
     * below go through.
     */
    public UpmUriBuilder(ApplicationProperties applicationProperties)
    {
        super(applicationProperties);
    }

    /**
     * The plugin manager's page, which the licence receipt servlet redirects to.
     */
    public URI buildUpmUri()
    {
        // Unlike the rest, this is not a REST resource path: the relative servlet path goes to
        // makeAbsolute rather than to uri.
        return makeAbsolute(URI.create("plugins/servlet/upm"));
    }

    public URI buildSafeModeUri()
    {
        return uri("safe-mode");
    }

    public URI buildAuditLogMaxEntriesUri()
    {
        // The two audit log settings share the log and feed segments and differ only in the last
        // one.
        return uri("log", "feed", "max-entries");
    }

    public URI buildAuditLogPurgeAfterUri()
    {
        return uri("log", "feed", "purge-after");
    }

    public URI buildBuildNumberUri()
    {
        return uri("test", "build-number");
    }

    public URI buildTestBundleIdUri()
    {
        return uri("test", "bundle-id");
    }

    public URI buildSelfUpdateCompletionUri()
    {
        return uri("self-update", "completion");
    }

    public URI buildUserKeyResource()
    {
        return uri("test", "user-key");
    }

    public URI buildPacStatusUri()
    {
        return uri("pac-status");
    }

    public URI buildUpmSettingsUri()
    {
        return uri("settings");
    }

    public URI buildUserSettingsUri()
    {
        return uri("settings", "user");
    }

    public URI buildUserSettingsUri(UserSettings setting)
    {
        // The last segment is the setting's own key, so a null setting throws a
        // NullPointerException before any URI is built.
        return uri("settings", "user", setting.getKey());
    }

    public URI buildInstalledMarketplacePluginCollectionUri()
    {
        return uri("installed-marketplace");
    }

    public URI buildProductUpdatesUri()
    {
        return uri("product-updates");
    }

    public URI buildPurchasedPluginCollectionUri()
    {
        return uri("purchased");
    }

    public URI buildPurchasedPluginCheckUri()
    {
        return uri("purchased", "check");
    }

    public URI buildProductVersionUri()
    {
        return uri("product-version");
    }

    public URI buildChangesRequiringRestartUri()
    {
        return uri("requires-restart");
    }

    public URI buildOsgiBundleCollectionUri()
    {
        return uri("osgi", "bundles");
    }

    public URI buildMarketplaceCacheUri()
    {
        return uri("test", "marketplace-cache");
    }

    public URI buildTestScheduledJobUri()
    {
        return uri("test", "scheduled-jobs");
    }

    public URI buildUpdateAllUri()
    {
        return uri("updates", "all");
    }

    public URI buildDisableAllIncompatibleUri()
    {
        return uri("disable-incompatible");
    }

    public URI buildEnablementStateUri()
    {
        return uri("test", "enablement-state");
    }

    public URI buildBulkPluginUninstallationUri()
    {
        return uri("bulk", "uninstall");
    }

    public URI buildPluginRequestCollectionResourceUri()
    {
        return uri("requests");
    }

    public URI buildNotificationCollectionUri()
    {
        return uri("notifications");
    }

    public URI buildLegacyPendingTasksUri()
    {
        return uri("test", "pending-tasks");
    }

    public URI buildLicenseTokensUri()
    {
        return uri("license-tokens");
    }

    public URI buildPluginLicenseTokenUri(String pluginKey)
    {
        // The plugin key goes in as one segment after license-tokens, the same first segment as
        // buildLicenseTokensUri.
        return uri("license-tokens", pluginKey);
    }

    public URI buildIsDevModeUri()
    {
        // The test and sys segments are shared by the next several builders, and each differs only
        // in its last segment.
        return uri("test", "sys", "dev-mode");
    }

    public URI buildSenUri()
    {
        return uri("test", "sys", "sen");
    }

    public URI buildDataCenterEnabledUri()
    {
        return uri("test", "sys", "data-center");
    }

    public URI buildMailServerConfiguredUri()
    {
        return uri("test", "sys", "mail-server-configured");
    }

    public URI buildOnDemandPluginInstallationUri()
    {
        return uri("test", "sys", "on-demand-plugin-installation");
    }

    public URI buildAutoInstallRemotePluginsUri()
    {
        return uri("test", "sys", "auto-install-remote-plugins");
    }

    public URI buildCheckLicenseFeatureEnableUri()
    {
        return uri("test", "sys", "check-license-feature");
    }

    public URI buildPurchasedAddonsFeatureEnableUri()
    {
        return uri("test", "sys", "purchased-addons-feature");
    }

    public URI buildMpacBaseUrlUri()
    {
        return uri("test", "mpac-base-url");
    }

    public URI buildActiveEditionResource()
    {
        return uri("test", "active-edition");
    }

    public URI buildInstalledMarketplacePluginUri(String pluginKey)
    {
        return uri("installed-marketplace", pluginKey);
    }

    public URI buildInstalledMarketplacePluginSummaryUri(String pluginKey)
    {
        return uri("installed-marketplace", pluginKey, "summary");
    }

    public URI buildPluginLicenseUri(String pluginKey)
    {
        return uri("plugin", pluginKey, "license");
    }

    public URI buildPluginLicenseValidateDowngradeUri(String pluginKey)
    {
        return uri("plugin", pluginKey, "license", "validate-downgrade");
    }

    public URI buildSetTestLicenseUri(String pluginKey)
    {
        return uri("test", "license", pluginKey);
    }

    public URI buildLicenseReceiptUri(String pluginKey)
    {
        return uri("license-receipt", pluginKey);
    }

    public URI buildAvailablePluginUri(String pluginKey)
    {
        return uri("available-plugin", pluginKey);
    }

    public URI buildChangesRequiringRestartUri(String pluginKey)
    {
        // Gives the same path as buildChangeRequiringRestart for the same key: requires-restart
        // followed by the key.
        return uri("requires-restart", pluginKey);
    }

    public URI buildChangeRequiringRestart(String pluginKey)
    {
        return uri("requires-restart", pluginKey);
    }

    public URI buildPluginRequestDismissCollectionResourceUri(String pluginKey)
    {
        return uri("requests", pluginKey);
    }

    public URI buildVendorFeedbackUri(String pluginKey)
    {
        return uri("feedback", pluginKey);
    }

    public URI buildRequestUpdateUri(String pluginKey)
    {
        return uri("request-update", pluginKey);
    }

    public URI buildPluginModuleUri(String pluginKey, String moduleKey)
    {
        // Two keys give two segments each, so plugin p and module m give plugin, p, modules, m.
        return uri("plugin", pluginKey, "modules", moduleKey);
    }

    public URI buildPacPluginDetailsResourceUri(String pluginKey, String version)
    {
        return uri("pac-details", pluginKey, version);
    }

    public URI buildProductUpdatePluginCompatibilityUri(int buildNumber)
    {
        // The int build number sits between product-updates and compatibility, so 8000 gives
        // product-updates, 8000, compatibility.
        return uri("product-updates", buildNumber, "compatibility");
    }

    public URI buildOsgiBundleUri(long id)
    {
        // The long bundle id follows osgi and bundles, so bundle 42 lands one level under
        // buildOsgiBundleCollectionUri's path.
        return uri("osgi", "bundles", id);
    }

    public URI buildExitSafeModeUri(boolean keepState)
    {
        // Same path as buildSafeModeUri, but keepState is always added, as true or as false.
        return builder("safe-mode").queryParam("keepState", keepState).build();
    }

    /**
     * Marketplace plugins of one filter; a search query when one is given; from the offset.
     */
    public URI buildAvailablePluginCollectionUri(UpmMarketplaceFilter filter, Option<String> query, int offset)
    {
        // Search text goes in the q parameter; the category variant below uses the same helper and
        // differs only in the parameter name.
        return available(filter, "q", query, offset);
    }

    public URI buildAvailablePluginCollectionUriWithCategory(UpmMarketplaceFilter filter, Option<String> category, int offset)
    {
        return available(filter, "category", category, offset);
    }

    /**
     * Shared by the search and category builders. The path is available followed by the filter's
     * key, offset always goes in, and param is added only when the Option holds a value: FEATURED
     * with an Option holding jira and offset 20 gives a query of offset=20&q=jira, while an empty
     * Option leaves just offset=20.
     */
    private URI available(UpmMarketplaceFilter filter, String param, Option<String> value, int offset)
    {
        UriBuilder builder = builder("available", filter.getKey()).queryParam("offset", offset);
        // The for-each runs once for each value the Option holds, so an empty Option adds no
        // parameter.
        for (String v : value)
        {
            builder.queryParam(param, v);
        }
        return builder.build();
    }

    /**
     * A null limit or offset is left out.
     */
    public URI buildPluginRequestCollectionResourceUri(Integer max, Integer offset)
    {
        // Passes false for excludeUserRequests, so the current user's own requests stay in.
        return buildPluginRequestCollectionResourceUri(max, offset, false);
    }

    public URI buildPluginRequestCollectionResourceUri(Integer max, Integer offset, boolean excludeUserRequests)
    {
        // Each query parameter is added only when asked for: max 10, offset null and
        // excludeUserRequests true give max-results=10 and exclude-user=true, with no start-index.
        UriBuilder builder = builder("requests");
        if (max != null)
        {
            builder.queryParam("max-results", max);
        }
        if (offset != null)
        {
            builder.queryParam("start-index", offset);
        }
        if (excludeUserRequests)
        {
            // The flag is only ever sent as true; false adds nothing rather than
            // exclude-user=false.
            builder.queryParam("exclude-user", true);
        }
        return builder.build();
    }

    public URI buildNotificationCollectionUri(UserKey userKey)
    {
        // The user key's string value is the segment after notifications; a null userKey throws a
        // NullPointerException before any URI is built.
        return uri("notifications", userKey.getStringValue());
    }

    public URI buildNotificationCollectionUri(UserKey userKey, NotificationType type)
    {
        // Adds one level below the user, the notification type's key, and the next method adds the
        // plugin key below that.
        return uri("notifications", userKey.getStringValue(), type.getKey());
    }

    public URI buildNotificationUri(UserKey userKey, NotificationType type, String pluginKey)
    {
        return uri("notifications", userKey.getStringValue(), type.getKey(), pluginKey);
    }
}
