package com.atlassian.upm.core.rest.representations;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An error that a resource answers with; the sub-code names the kind of error.
 */
public class ErrorRepresentation
{
    @JsonProperty
    private String subCode;

    public String getSubCode()
    {
        return subCode;
    }
}
