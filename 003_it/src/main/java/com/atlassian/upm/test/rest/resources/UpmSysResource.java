/*
 * Jackson builds SenRepresentation through its annotated constructor, binding the "sen" property
 * into the final field, which it also writes out.
 */
package com.atlassian.upm.test.rest.resources;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The test resource that overrides the support entitlement number.
 */
public class UpmSysResource
{
    public static class SenRepresentation
    {
        @JsonProperty
        private final String sen;

        @JsonCreator
        public SenRepresentation(@JsonProperty("sen") String sen)
        {
            this.sen = sen;
        }
    }
}
