package com.atlassian.upm.core.rest.representations;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An error that a resource answers with; the sub-code names the kind of error. Read with any
 * mapper, it skips the properties it does not hold.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorRepresentation
{
    /**
     * Null when the error body has no subCode property.
     */
    @JsonProperty
    private String subCode;

    public String getSubCode()
    {
        return subCode;
    }
}
