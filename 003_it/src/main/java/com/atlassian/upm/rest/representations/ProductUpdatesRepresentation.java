/*
 * Reads the product's update list as JSON: each entry gives a version string, alongside the host
 * status.
 */
package com.atlassian.upm.rest.representations;

import java.util.List;

import com.atlassian.upm.core.rest.representations.HostStatusRepresentation;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The product's updates.
 */
public class ProductUpdatesRepresentation
{
    /**
     * Null, not empty, when the JSON has no versions field.
     */
    @JsonProperty
    private List<ProductUpdateEntry> versions;
    @JsonProperty
    private HostStatusRepresentation hostStatus;

    public List<ProductUpdateEntry> getVersions()
    {
        return versions;
    }

    public HostStatusRepresentation getHostStatus()
    {
        return hostStatus;
    }

    public static class ProductUpdateEntry
    {
        @JsonProperty
        private String version;

        public String getVersion()
        {
            return version;
        }
    }
}
