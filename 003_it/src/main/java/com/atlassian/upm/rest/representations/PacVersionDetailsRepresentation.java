package com.atlassian.upm.rest.representations;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A plugin version's details on the marketplace.
 */
public class PacVersionDetailsRepresentation
{
    /**
     * A primitive, so a response without it reads as not compatible.
     */
    @JsonProperty
    private boolean licenseCompatible;

    /**
     * Whether the installed licence still covers this version.
     */
    public boolean isLicenseCompatible()
    {
        return licenseCompatible;
    }
}
