/*
 * Body for the build-number test resource: a build number kept as a string, and a development
 * flag. Jackson reads both through the annotated constructor and writes both from the fields.
 */
package com.atlassian.upm.core.test.rest.resources;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The test resource that overrides the product's build number.
 */
public class BuildNumberResource
{
    public static class BuildNumberRepresentation
    {
        @JsonProperty
        private final String buildNumber;
        /**
         * Has no getter; it reaches the JSON only through its field annotation.
         */
        @JsonProperty
        private final boolean developmentVersion;

        @JsonCreator
        public BuildNumberRepresentation(@JsonProperty("buildNumber") String buildNumber,
                                         @JsonProperty("developmentVersion") boolean developmentVersion)
        {
            this.buildNumber = buildNumber;
            this.developmentVersion = developmentVersion;
        }

        public String getBuildNumber()
        {
            return buildNumber;
        }
    }
}
