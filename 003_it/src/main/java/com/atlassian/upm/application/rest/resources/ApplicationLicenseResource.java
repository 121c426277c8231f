/*
 * Holds the request body for setting an application licence.
 */
package com.atlassian.upm.application.rest.resources;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The application licence resource.
 */
public class ApplicationLicenseResource
{
    public static class ApplicationLicenseUpdateRepresentation
    {
        @JsonProperty
        private final String license;

        /**
         * Jackson builds the object through this constructor from the license property, which lets
         * the field stay final.
         */
        @JsonCreator
        public ApplicationLicenseUpdateRepresentation(@JsonProperty("license") String license)
        {
            this.license = license;
        }
    }
}
