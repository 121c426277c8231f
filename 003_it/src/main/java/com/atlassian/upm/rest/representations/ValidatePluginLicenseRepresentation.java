/*
 * Wraps licence text for a JSON body with a single rawLicense field; a null text is written as
 * JSON null.
 */
package com.atlassian.upm.rest.representations;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A licence text to validate.
 */
public class ValidatePluginLicenseRepresentation
{
    @JsonProperty
    private final String rawLicense;

    @JsonCreator
    public ValidatePluginLicenseRepresentation(@JsonProperty("rawLicense") String rawLicense)
    {
        this.rawLicense = rawLicense;
    }
}
