package com.atlassian.upm.core.rest.resources;

import java.net.URI;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The plugin collection resource's representations.
 */
public class PluginCollectionResource
{
    /**
     * The URI to install a plugin from, and the plugin's name if known.
     */
    public static class InstallPluginUri
    {
        @JsonProperty
        private final String pluginUri;
        @JsonProperty
        private final String pluginName;

        /**
         * Both values are written as given. A null name is written as null, because this class has
         * no NON_NULL setting.
         */
        @JsonCreator
        public InstallPluginUri(@JsonProperty("pluginUri") String pluginUri,
                                @JsonProperty("pluginName") String pluginName)
        {
            this.pluginUri = pluginUri;
            this.pluginName = pluginName;
        }
    }
}
