package com.atlassian.upm.rest.representations;

import com.atlassian.upm.core.rest.representations.HostStatusRepresentation;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The installed plugins, with what the marketplace knows of them.
 */
public class InstalledMarketplacePluginCollectionRepresentation
{
    /**
     * Null when the response has no hostStatus field.
     */
    @JsonProperty
    private HostStatusRepresentation hostStatus;

    public HostStatusRepresentation getHostStatus()
    {
        return hostStatus;
    }
}
