/*
 * A single notification as Jackson reads it. Only the plugin it concerns is mapped, using the
 * installed marketplace plugin representation from another package.
 */
package com.atlassian.upm.notification.rest.representations;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One notification, about one plugin.
 */
public class NotificationRepresentation
{
    @JsonProperty
    private com.atlassian.upm.rest.representations.InstalledMarketplacePluginRepresentation plugin;

    public com.atlassian.upm.rest.representations.InstalledMarketplacePluginRepresentation getPlugin()
    {
        return plugin;
    }
}
