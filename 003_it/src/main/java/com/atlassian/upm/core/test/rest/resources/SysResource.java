package com.atlassian.upm.core.test.rest.resources;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The test resources that override system settings; a null value is no override.
 */
public class SysResource
{
    public static class SysUpdateValueRepresentation
    {
        /**
         * Boolean rather than boolean, so null survives and is written out, which the resource
         * reads as no override.
         */
        @JsonProperty
        private final Boolean value;

        @JsonCreator
        public SysUpdateValueRepresentation(@JsonProperty("value") Boolean value)
        {
            this.value = value;
        }

        public Boolean getValue()
        {
            return value;
        }
    }
}
