/*
 * Goes both ways: tests build it with only the licence text to send, and read the server's full
 * licence view back into it. Because of the NON_NULL rule, a built instance is written as
 * rawLicense alone, since every other field is still null; on reading, Jackson fills the other
 * fields by their JSON names.
 */
package com.atlassian.upm.rest.representations;

import java.net.URI;
import java.util.Map;

import com.atlassian.upm.api.license.entity.LicenseError;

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
    @JsonProperty
    private Map<String, URI> links;
    /**
     * Wrapper types, so a flag or count that the server leaves out reads as null rather than as
     * false or zero.
     */
    @JsonProperty
    private Boolean active;
    @JsonProperty
    private Boolean subscription;
    @JsonProperty
    private Boolean evaluation;
    @JsonProperty
    private Boolean autoRenewal;
    @JsonProperty
    private LicenseError error;
    @JsonProperty
    private Integer maximumNumberOfUsers;
    @JsonProperty
    private Integer currentRoleCount;
    @JsonProperty
    private URI roleManagementUri;
    @JsonProperty
    private String typeI18nSingular;
    @JsonProperty
    private String typeI18nPlural;

    /**
     * The only way to set rawLicense; a null here also drops it from the written JSON.
     */
    @JsonCreator
    public PluginLicenseRepresentation(@JsonProperty("rawLicense") String rawLicense)
    {
        this.rawLicense = rawLicense;
    }

    public String getRawLicense()
    {
        return rawLicense;
    }

    public Map<String, URI> getLinks()
    {
        return links;
    }

    public LicenseError getError()
    {
        return error;
    }

    public Integer getMaximumNumberOfUsers()
    {
        return maximumNumberOfUsers;
    }

    public Integer getCurrentRoleCount()
    {
        return currentRoleCount;
    }

    public URI getRoleManagementUri()
    {
        return roleManagementUri;
    }

    public String getTypeI18nSingular()
    {
        return typeI18nSingular;
    }

    public String getTypeI18nPlural()
    {
        return typeI18nPlural;
    }
}
