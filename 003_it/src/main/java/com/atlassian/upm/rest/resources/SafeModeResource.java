/*
 * Maps the safe mode flag as JSON both ways: Jackson builds it through the constructor and writes
 * both fields, while only enabled has a getter, so the links are seen only in the JSON.
 */
package com.atlassian.upm.rest.resources;

import java.net.URI;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The safe mode resource.
 */
public class SafeModeResource
{
    public static class SafeModeFlag
    {
        @JsonProperty
        private final boolean enabled;
        @JsonProperty
        private final Map<String, URI> links;

        @JsonCreator
        public SafeModeFlag(@JsonProperty("enabled") boolean enabled,
                            @JsonProperty("links") Map<String, URI> links)
        {
            this.enabled = enabled;
            this.links = links;
        }

        public boolean isEnabled()
        {
            return enabled;
        }
    }
}
