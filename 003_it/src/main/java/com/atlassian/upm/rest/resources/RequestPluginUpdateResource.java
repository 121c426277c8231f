package com.atlassian.upm.rest.resources;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The resource that asks a vendor for a plugin update.
 */
public class RequestPluginUpdateResource
{
    /**
     * The request; shareDetails sends the user's contact details with it.
     */
    public static class RequestMessageRepresentation
    {
        @JsonProperty
        private final String pluginKey;
        @JsonProperty
        private final String message;
        @JsonProperty
        private final boolean shareDetails;

        /**
         * shareDetails is a primitive, so a body without it binds to false. pluginKey and message
         * may come through null.
         */
        @JsonCreator
        public RequestMessageRepresentation(@JsonProperty("pluginKey") String pluginKey,
                                            @JsonProperty("message") String message,
                                            @JsonProperty("shareDetails") boolean shareDetails)
        {
            this.pluginKey = pluginKey;
            this.message = message;
            this.shareDetails = shareDetails;
        }
    }
}
