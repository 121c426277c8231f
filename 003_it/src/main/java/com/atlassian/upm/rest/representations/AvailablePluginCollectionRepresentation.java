/*
 * Reads the JSON of one list of marketplace plugins: each plugin's key, name, install state,
 * licence, links, icon and categories, plus the host status. RequestedPluginEntry, nested here, is
 * the element type that the plugin request collection reads.
 */
package com.atlassian.upm.rest.representations;

import java.net.URI;
import java.util.List;
import java.util.Map;

import com.atlassian.upm.core.rest.representations.HostStatusRepresentation;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Marketplace plugins, one list of them.
 */
public class AvailablePluginCollectionRepresentation
{
    @JsonProperty
    private List<AvailablePluginEntry> plugins;
    @JsonProperty
    private HostStatusRepresentation hostStatus;

    public List<AvailablePluginEntry> getPlugins()
    {
        return plugins;
    }

    public HostStatusRepresentation getHostStatus()
    {
        return hostStatus;
    }

    /**
     * One plugin of the list; Jackson fills its fields straight from the JSON names, and fields
     * absent there stay null, or false for installed.
     */
    public static class AvailablePluginEntry
    {
        @JsonProperty
        private String key;
        @JsonProperty
        private String name;
        @JsonProperty
        private boolean installed;
        @JsonProperty
        private PluginLicenseRepresentation licenseDetails;
        /**
         * Links keyed by name; a name the server did not send gives null on lookup.
         */
        @JsonProperty
        private Map<String, URI> links;
        @JsonProperty
        private URI pluginIconLink;
        @JsonProperty
        private List<String> categories;

        public String getKey()
        {
            return key;
        }

        public String getName()
        {
            return name;
        }

        public boolean isInstalled()
        {
            return installed;
        }

        public PluginLicenseRepresentation getLicenseDetails()
        {
            return licenseDetails;
        }

        public Map<String, URI> getLinks()
        {
            return links;
        }

        public URI getPluginIconLink()
        {
            return pluginIconLink;
        }

        public List<String> getCategories()
        {
            return categories;
        }
    }

    /**
     * A requested plugin with its requests.
     */
    public static class RequestedPluginEntry
    {
        /**
         * Each request is one user's PluginRequestRepresentation, with its message and user.
         */
        @JsonProperty
        private List<com.atlassian.upm.request.rest.representations.PluginRequestRepresentation> requests;

        public List<com.atlassian.upm.request.rest.representations.PluginRequestRepresentation> getRequests()
        {
            return requests;
        }
    }
}
