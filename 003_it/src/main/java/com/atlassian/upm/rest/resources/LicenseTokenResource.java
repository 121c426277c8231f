package com.atlassian.upm.rest.resources;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The licence tokens of remote plugins.
 */
public class LicenseTokenResource
{
    /**
     * A token to add for a plugin; the state names a LicenseTokenState.
     */
    public static class CreateLicenseTokenRepresentation
    {
        @JsonProperty
        private final String pluginKey;
        @JsonProperty
        private final String token;
        @JsonProperty
        private final String state;

        public CreateLicenseTokenRepresentation(String pluginKey, String token, String state)
        {
            this.pluginKey = pluginKey;
            this.token = token;
            this.state = state;
        }
    }
}
