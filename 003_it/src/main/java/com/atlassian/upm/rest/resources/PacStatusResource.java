/*
 * Reads the marketplace status as JSON; disabled is a primitive, so a response without that field
 * gives false.
 */
package com.atlassian.upm.rest.resources;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Whether the marketplace connection is switched off.
 */
public class PacStatusResource
{
    public static class PacStatusRepresentation
    {
        @JsonProperty
        private boolean disabled;

        public boolean isDisabled()
        {
            return disabled;
        }
    }
}
