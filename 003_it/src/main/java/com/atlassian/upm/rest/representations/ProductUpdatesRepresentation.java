package com.atlassian.upm.rest.representations;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The product's updates.
 */
public class ProductUpdatesRepresentation
{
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
