package com.atlassian.upm.application.rest.resources;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Sets the licences of several applications at once.
 */
public class MultipleApplicationLicenseAdapterFactory
{
    /**
     * One application's licence; with skip set, the licence is left as it is.
     */
    public static class LicenseUpdate
    {
        @JsonProperty
        private final String key;
        @JsonProperty
        private final String license;
        @JsonProperty
        private final boolean skip;

        /**
         * Jackson builds each entry through this constructor. When skip is left out it reads as
         * false, so the licence is applied unless skip is sent as true.
         */
        @JsonCreator
        public LicenseUpdate(@JsonProperty("key") String key,
                             @JsonProperty("license") String license,
                             @JsonProperty("skip") boolean skip)
        {
            this.key = key;
            this.license = license;
            this.skip = skip;
        }
    }
}
