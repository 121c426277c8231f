/*
 * Carries the plugin manager's settings both ways. Each setting is a Boolean so that null can mean
 * unset: the NON_NULL rule drops null settings from the written JSON, and the getters read null as
 * false, so a setting the server leaves out reads the same as false.
 */
package com.atlassian.upm.rest.representations;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The plugin manager's settings; a setting left null is not changed.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class UpmSettingsCollectionRepresentation
{
    @JsonProperty
    private final Boolean pacDisabled;
    @JsonProperty
    private final Boolean requestsDisabled;
    @JsonProperty
    private final Boolean emailDisabled;
    @JsonProperty
    private final Boolean autoUpdateEnabled;
    @JsonProperty
    private final Boolean privateListingsEnabled;

    /**
     * Bound by name; a setting missing from the JSON arrives as null.
     */
    @JsonCreator
    public UpmSettingsCollectionRepresentation(@JsonProperty("pacDisabled") Boolean pacDisabled,
                                               @JsonProperty("requestsDisabled") Boolean requestsDisabled,
                                               @JsonProperty("emailDisabled") Boolean emailDisabled,
                                               @JsonProperty("autoUpdateEnabled") Boolean autoUpdateEnabled,
                                               @JsonProperty("privateListingsEnabled") Boolean privateListingsEnabled)
    {
        this.pacDisabled = pacDisabled;
        this.requestsDisabled = requestsDisabled;
        this.emailDisabled = emailDisabled;
        this.autoUpdateEnabled = autoUpdateEnabled;
        this.privateListingsEnabled = privateListingsEnabled;
    }

    /**
     * Boolean.TRUE.equals is true only for a true value; null and false both give false, and no
     * null is ever unboxed.
     */
    public boolean isPacDisabled()
    {
        return Boolean.TRUE.equals(pacDisabled);
    }

    public boolean isRequestsDisabled()
    {
        return Boolean.TRUE.equals(requestsDisabled);
    }

    public boolean isEmailDisabled()
    {
        return Boolean.TRUE.equals(emailDisabled);
    }

    public boolean isAutoUpdateEnabled()
    {
        return Boolean.TRUE.equals(autoUpdateEnabled);
    }
}
