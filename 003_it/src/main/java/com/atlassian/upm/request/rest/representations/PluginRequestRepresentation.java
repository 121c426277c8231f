/*
 * Maps one plugin request read as JSON: the message text and the user object, each filled from the
 * field of the same name.
 */
package com.atlassian.upm.request.rest.representations;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One user's request for a plugin.
 */
public class PluginRequestRepresentation
{
    @JsonProperty
    private String message;
    @JsonProperty
    private UserProfileRepresentation user;

    public String getMessage()
    {
        return message;
    }

    public UserProfileRepresentation getUser()
    {
        return user;
    }

    /**
     * The requesting user.
     */
    public static class UserProfileRepresentation
    {
    }
}
