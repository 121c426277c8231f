package com.atlassian.upm.core.test.rest.resources;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The test resource that points the plugin manager at a marketplace.
 */
public class MpacBaseUrlResource
{
    public static class MpacBaseUrlRepresentation
    {
        @JsonProperty
        private final String mpacBaseUrl;

        /**
         * The one field is written as given; null is written as {"mpacBaseUrl":null}.
         */
        @JsonCreator
        public MpacBaseUrlRepresentation(@JsonProperty("mpacBaseUrl") String mpacBaseUrl)
        {
            this.mpacBaseUrl = mpacBaseUrl;
        }
    }
}
