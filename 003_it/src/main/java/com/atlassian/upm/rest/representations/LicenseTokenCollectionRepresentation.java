package com.atlassian.upm.rest.representations;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The licence tokens of the installed remote plugins.
 */
public class LicenseTokenCollectionRepresentation
{
    /**
     * Each token is left as a raw map of its JSON fields.
     */
    @JsonProperty
    private List<Map<String, Object>> tokens;

    public List<Map<String, Object>> getTokens()
    {
        return tokens;
    }
}
