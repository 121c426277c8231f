package com.atlassian.upm.core.rest.representations;

import java.net.URI;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * An installed plugin. Sent to the plugin resource, it carries the change to make (enabled or not).
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PluginRepresentation
{
    @JsonProperty
    private String key;
    @JsonProperty
    private boolean enabled;
    @JsonProperty
    private URI pluginIconLink;
    @JsonProperty
    private URI pluginLogoLink;

    PluginRepresentation()
    {
    }

    public PluginRepresentation(boolean enabled)
    {
        this.enabled = enabled;
    }

    public String getKey()
    {
        return key;
    }

    public boolean isEnabled()
    {
        return enabled;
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
