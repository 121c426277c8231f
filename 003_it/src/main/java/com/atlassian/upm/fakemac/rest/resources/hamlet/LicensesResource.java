package com.atlassian.upm.fakemac.rest.resources.hamlet;

/**
 * The fake licence service's licences resource.
 */
public class LicensesResource
{
    /**
     * The error code that the resource answers with instead of licences; relative to the
     * product's base URL.
     */
    public static final String ERRORCODE_RESOURCE_URI = "rest/fakemac/1.0/hamlet/licenses/errorcode";
}
