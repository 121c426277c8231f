/*
 * Carries the body that creates a plugin request: Jackson builds it through the annotated
 * constructor when reading, and writes the four final fields under their JSON names when sending.
 */
package com.atlassian.upm.request.rest.resources;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The plugin request resource's representations.
 */
public class PluginRequestCollectionResource
{
    /**
     * A user's request for a plugin; the marketplace type is a TestPlugins one.
     */
    public static class CreatePluginRequestRepresentation
    {
        @JsonProperty
        private final String pluginKey;
        @JsonProperty
        private final String pluginName;
        @JsonProperty
        private final String message;
        @JsonProperty
        private final String marketplaceType;

        /**
         * Each argument is bound by name, so JSON field order does not matter, and a field missing
         * from the JSON arrives as null.
         */
        @JsonCreator
        public CreatePluginRequestRepresentation(@JsonProperty("pluginKey") String pluginKey,
                                                 @JsonProperty("pluginName") String pluginName,
                                                 @JsonProperty("message") String message,
                                                 @JsonProperty("marketplaceType") String marketplaceType)
        {
            this.pluginKey = pluginKey;
            this.pluginName = pluginName;
            this.message = message;
            this.marketplaceType = marketplaceType;
        }
    }
}
