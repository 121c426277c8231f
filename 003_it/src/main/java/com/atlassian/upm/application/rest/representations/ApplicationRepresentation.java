package com.atlassian.upm.application.rest.representations;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An installed application; its plugins are null when it has none.
 */
public class ApplicationRepresentation
{
    /**
     * This is null, not an empty list, when the JSON has no plugins, so check before iterating.
     */
    @JsonProperty
    private List<ApplicationPluginRepresentation> plugins;

    public List<ApplicationPluginRepresentation> getPlugins()
    {
        return plugins;
    }
}
