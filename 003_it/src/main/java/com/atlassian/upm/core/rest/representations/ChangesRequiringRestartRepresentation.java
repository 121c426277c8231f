/*
 * Reads the list of pending changes from JSON, each with the plugin's key, its restart action, and
 * its icon and logo links.
 */
package com.atlassian.upm.core.rest.representations;

import java.net.URI;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The changes that take effect when the product restarts.
 */
public class ChangesRequiringRestartRepresentation
{
    /**
     * This is null when the response carries no changes property.
     */
    @JsonProperty
    private List<ChangeRepresentation> changes;

    public List<ChangeRepresentation> getChanges()
    {
        return changes;
    }

    public static class ChangeRepresentation
    {
        @JsonProperty
        private String key;
        /**
         * The pending change's restart state ("install", "upgrade", "remove").
         */
        @JsonProperty
        private String action;
        /**
         * These links may come as paths from the root; BaseUriBuilder.makeAbsolute resolves them
         * against the product's base URL.
         */
        @JsonProperty
        private URI pluginIconLink;
        @JsonProperty
        private URI pluginLogoLink;

        public String getKey()
        {
            return key;
        }

        public String getAction()
        {
            return action;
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
