package com.atlassian.upm.rest.representations;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A plugin's licence; sent to the licence resource, it carries the licence text to set.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PluginLicenseRepresentation
{
    @JsonProperty
    private final String rawLicense;

    @JsonCreator
    public PluginLicenseRepresentation(@JsonProperty("rawLicense") String rawLicense)
    {
        this.rawLicense = rawLicense;
    }
}
