/*
 * JSON form of one plugin module: Jackson reads only enabled through the annotated constructor,
 * while the links map is set straight into its field when the JSON carries it.
 */
package com.atlassian.upm.core.rest.representations;

import java.net.URI;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A plugin's module. Sent to the module resource, it carries the change to make.
 */
public class PluginModuleRepresentation
{
    @JsonProperty
    private final boolean enabled;
    @JsonProperty
    private Map<String, URI> links;

    @JsonCreator
    public PluginModuleRepresentation(@JsonProperty("enabled") boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    @JsonIgnore
    public URI getSelfLink()
    {
        // Needs links to have been read from the JSON; if the property was absent the map is null
        // and this call throws.
        return links.get("self");
    }
}
