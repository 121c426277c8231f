/*
 * Reads the JSON of one installed plugin: its licence details, its links, the post-install and
 * post-update URLs and the carebearServerSpecific flag.
 */
package com.atlassian.upm.rest.representations;

import java.net.URI;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An installed plugin, with what the marketplace knows of it.
 */
public class InstalledMarketplacePluginRepresentation
{
    /**
     * A primitive, so it reads false when the JSON leaves it out.
     */
    @JsonProperty
    private boolean carebearServerSpecific;
    @JsonProperty
    private PluginLicenseRepresentation licenseDetails;
    @JsonProperty
    private Map<String, URI> links;
    /**
     * Null when the JSON leaves it out, as postUpdateUrl is too.
     */
    @JsonProperty
    private URI postInstallUrl;
    @JsonProperty
    private URI postUpdateUrl;

    public boolean isCarebearServerSpecific()
    {
        return carebearServerSpecific;
    }

    public PluginLicenseRepresentation getLicenseDetails()
    {
        return licenseDetails;
    }

    public Map<String, URI> getLinks()
    {
        return links;
    }

    public URI getPostInstallUrl()
    {
        return postInstallUrl;
    }

    public URI getPostUpdateUrl()
    {
        return postUpdateUrl;
    }
}
