package com.atlassian.upm.rest.representations;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * What the marketplace knows of one plugin version.
 */
public class PacDetailsRepresentation
{
    @JsonProperty
    private PacVersionDetailsRepresentation versionDetails;

    public PacVersionDetailsRepresentation getVersionDetails()
    {
        return versionDetails;
    }
}
