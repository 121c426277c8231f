package com.atlassian.upm.rest.representations;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * What a check for bought plugins found.
 */
public class PurchasedPluginUpdateResultCollectionRepresentation
{
    /**
     * Null, not an empty list, when the response leaves it out.
     */
    @JsonProperty
    private List<String> updatedLicensePluginKeys;
    @JsonProperty
    private String error;

    public List<String> getUpdatedLicensePluginKeys()
    {
        return updatedLicensePluginKeys;
    }

    /**
     * The i18n key of what went wrong, or null.
     */
    public String getError()
    {
        return error;
    }
}
