/*
 * Reads one plugin entry of an application from JSON: its key, and its type as a value of the
 * nested ApplicationPluginType enum.
 */
package com.atlassian.upm.application.rest.representations;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One plugin of an application.
 */
public class ApplicationPluginRepresentation
{
    @JsonProperty
    private ApplicationPluginType type;
    @JsonProperty
    private String key;

    public ApplicationPluginType getType()
    {
        return type;
    }

    public String getKey()
    {
        return key;
    }

    public enum ApplicationPluginType
    {
    }
}
