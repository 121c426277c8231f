package com.atlassian.upm.core.rest.representations;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A plugin's module. Sent to the module resource, it carries the change to make.
 */
public class PluginModuleRepresentation
{
    @JsonProperty
    private final boolean enabled;

    @JsonCreator
    public PluginModuleRepresentation(@JsonProperty("enabled") boolean enabled)
    {
        this.enabled = enabled;
    }
}
