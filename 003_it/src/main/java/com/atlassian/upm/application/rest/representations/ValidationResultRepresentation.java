/*
 * Reads the warning and error messages of a licence check from JSON; Jackson fills the private
 * fields, and a list that the response leaves out stays null.
 */
package com.atlassian.upm.application.rest.representations;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * What validating an application licence found.
 */
public class ValidationResultRepresentation
{
    @JsonProperty
    private List<String> warningMessages;
    @JsonProperty
    private List<String> errorMessages;

    public List<String> getWarningMessages()
    {
        return warningMessages;
    }

    public List<String> getErrorMessages()
    {
        return errorMessages;
    }
}
