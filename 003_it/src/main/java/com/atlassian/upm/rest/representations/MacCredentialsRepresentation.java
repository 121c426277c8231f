/*
 * Holds a username and password for a JSON body; with no getters, the values leave the object only
 * through Jackson.
 */
package com.atlassian.upm.rest.representations;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A user's credentials for the marketplace's licence service.
 */
public class MacCredentialsRepresentation
{
    @JsonProperty
    private final String username;
    @JsonProperty
    private final String password;

    /**
     * With no non-null rule on the class, a null argument is written as JSON null.
     */
    @JsonCreator
    public MacCredentialsRepresentation(@JsonProperty("username") String username,
                                        @JsonProperty("password") String password)
    {
        this.username = username;
        this.password = password;
    }
}
