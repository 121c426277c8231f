/*
 * Holds the JSON list of requested plugins; each entry's requests come through
 * RequestedPluginEntry.
 */
package com.atlassian.upm.request.rest.representations;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The requested plugins, each with its requests.
 */
public class PluginRequestCollectionRepresentation
{
    /**
     * Stays null when the JSON has no plugins field.
     */
    @JsonProperty
    private List<com.atlassian.upm.rest.representations.AvailablePluginCollectionRepresentation.RequestedPluginEntry> plugins;

    public List<com.atlassian.upm.rest.representations.AvailablePluginCollectionRepresentation.RequestedPluginEntry> getPlugins()
    {
        return plugins;
    }
}
