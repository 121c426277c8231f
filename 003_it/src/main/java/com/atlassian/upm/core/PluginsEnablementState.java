package com.atlassian.upm.core;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;

/**
 * Which plugins and modules are enabled, kept as the resource sends it, so that it can be put
 * back unchanged.
 */
public class PluginsEnablementState
{
    /**
     * A LinkedHashMap keeps the properties in the order they were read, so they are written back
     * in that same order.
     */
    private final Map<String, Object> state = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getState()
    {
        return state;
    }

    /**
     * Every JSON property lands here, with nested values kept as read.
     */
    @JsonAnySetter
    public void set(String name, Object value)
    {
        state.put(name, value);
    }
}
