/*
 * Carries a user's email setting as JSON; being a primitive, it is always written and, when the
 * JSON leaves it out, reads as false.
 */
package com.atlassian.upm.rest.representations;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A user's own settings.
 */
public class UserSettingsRepresentation
{
    @JsonProperty
    private final boolean emailDisabled;

    @JsonCreator
    public UserSettingsRepresentation(@JsonProperty("emailDisabled") boolean emailDisabled)
    {
        this.emailDisabled = emailDisabled;
    }

    public boolean isEmailDisabled()
    {
        return emailDisabled;
    }
}
