package com.atlassian.upm.rest.representations;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * What the marketplace knows of one plugin version.
 */
public class PacDetailsRepresentation
{
    /**
     * Both fields share one type: versionDetails holds this version's details and update holds the
     * newer version's.
     */
    @JsonProperty
    private PacVersionDetailsRepresentation versionDetails;
    @JsonProperty
    private PacVersionDetailsRepresentation update;

    public PacVersionDetailsRepresentation getVersionDetails()
    {
        return versionDetails;
    }

    /**
     * The newer version that the marketplace offers, or null.
     */
    public PacVersionDetailsRepresentation getUpdate()
    {
        return update;
    }
}
