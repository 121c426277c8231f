/*
 * Maps only the per-plugin entry of a compatibility result: a plugin's key with its icon and logo
 * links, each null when the JSON leaves it out.
 */
package com.atlassian.upm.rest.representations;

import java.net.URI;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * How the installed plugins fare with a product update.
 */
public class ProductUpdatePluginCompatibilityRepresentation
{
    public static class PluginEntry
    {
        @JsonProperty
        private String key;
        @JsonProperty
        private URI pluginIconLink;
        @JsonProperty
        private URI pluginLogoLink;

        public String getKey()
        {
            return key;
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
}
