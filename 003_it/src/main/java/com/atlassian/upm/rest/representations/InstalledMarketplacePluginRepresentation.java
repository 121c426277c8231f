package com.atlassian.upm.rest.representations;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An installed plugin, with what the marketplace knows of it.
 */
public class InstalledMarketplacePluginRepresentation
{
    @JsonProperty
    private boolean carebearServerSpecific;

    public boolean isCarebearServerSpecific()
    {
        return carebearServerSpecific;
    }
}
