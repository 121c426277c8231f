package com.atlassian.upm.application.rest.representations;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * How many users use an application, and how many its licence allows.
 */
public class ApplicationAccessDetailsRepresentation
{
    /**
     * Jackson fills these fields from JSON. A count that the JSON leaves out reads as 0.
     */
    @JsonProperty
    private int activeUserCount;
    @JsonProperty
    private int licensedUserCount;

    public int getActiveUserCount()
    {
        return activeUserCount;
    }

    public int getLicensedUserCount()
    {
        return licensedUserCount;
    }
}
