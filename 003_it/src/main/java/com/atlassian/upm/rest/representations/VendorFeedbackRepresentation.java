/*
 * Holds feedback for a plugin's vendor: the reason code, message, type, plugin version and the
 * sender's email and full name. It is built in code or by Jackson through the constructor, and
 * with no getters its values leave the object only as JSON.
 */
package com.atlassian.upm.rest.representations;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A user's feedback to a plugin's vendor.
 */
public class VendorFeedbackRepresentation
{
    @JsonProperty
    private final String reasonCode;
    @JsonProperty
    private final String message;
    @JsonProperty
    private final String type;
    @JsonProperty
    private final String pluginVersion;
    @JsonProperty
    private final String email;
    @JsonProperty
    private final String fullName;

    /**
     * Each argument binds to the JSON field of the same name, and any left null is written as JSON
     * null.
     */
    @JsonCreator
    public VendorFeedbackRepresentation(@JsonProperty("reasonCode") String reasonCode,
                                        @JsonProperty("message") String message,
                                        @JsonProperty("type") String type,
                                        @JsonProperty("pluginVersion") String pluginVersion,
                                        @JsonProperty("email") String email,
                                        @JsonProperty("fullName") String fullName)
    {
        this.reasonCode = reasonCode;
        this.message = message;
        this.type = type;
        this.pluginVersion = pluginVersion;
        this.email = email;
        this.fullName = fullName;
    }
}
