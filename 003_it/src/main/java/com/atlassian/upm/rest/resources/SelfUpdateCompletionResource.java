package com.atlassian.upm.rest.resources;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Whether a self-update still has to clean up.
 */
public class SelfUpdateCompletionResource
{
    public static class SelfUpdateCompletionStateRepresentation
    {
        /**
         * A primitive, so a response without it reads as no cleanup needed.
         */
        @JsonProperty
        private boolean cleanupNeeded;

        public boolean isCleanupNeeded()
        {
            return cleanupNeeded;
        }
    }
}
