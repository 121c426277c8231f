/*
 * Read-only view of one entry in the plugin collection's JSON, with Jackson setting the private
 * fields directly. Unlike in PluginRepresentation, userInstalled is a primitive here, so an absent
 * value reads as false rather than null.
 */
package com.atlassian.upm.core.rest.representations;

import java.net.URI;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An installed plugin as the plugin collection lists it.
 */
public class PluginSummaryRepresentation
{
    @JsonProperty
    private String key;
    @JsonProperty
    private boolean userInstalled;
    @JsonProperty
    private String restartState;
    /**
     * Icon and logo links are plain URIs and stay null when the entry has none.
     */
    @JsonProperty
    private URI pluginIconLink;
    @JsonProperty
    private URI pluginLogoLink;

    public String getKey()
    {
        return key;
    }

    public boolean isUserInstalled()
    {
        return userInstalled;
    }

    public String getRestartState()
    {
        return restartState;
    }

    public URI getPluginIconLink()
    {
        return pluginIconLink;
    }

    public URI getPluginLogoLink()
    {
        return pluginLogoLink;
    }
}
