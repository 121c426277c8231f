/*
 * Reads an application licence from JSON: the raw licence text, plus whether the licence is valid,
 * active and an evaluation.
 */
package com.atlassian.upm.application.rest.representations;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An application's licence.
 */
public class ApplicationLicenseRepresentation
{
    @JsonProperty
    private String rawLicense;
    @JsonProperty
    private boolean valid;
    @JsonProperty
    private boolean active;
    @JsonProperty
    private boolean evaluation;

    public String getRawLicense()
    {
        return rawLicense;
    }

    public boolean isValid()
    {
        return valid;
    }

    public boolean isActive()
    {
        return active;
    }

    /**
     * Jackson fills the annotated fields directly, so getter names play no part in reading, and a
     * flag the response leaves out stays false.
     */
    public boolean getEvaluation()
    {
        return evaluation;
    }
}
