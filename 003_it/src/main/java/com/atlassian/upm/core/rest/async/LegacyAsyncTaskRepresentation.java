/*
 * Reads an asynchronous task's JSON into nested classes: the outer task with its status, self URI
 * and links; the status with its sub-code, error message and the plugins it updated; and one class
 * each for an updated plugin and a failed plugin. Jackson fills the annotated private fields, and
 * no code here sets them.
 */
package com.atlassian.upm.core.rest.async;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An asynchronous task: its status, its own URI and its links (such as the alternate one of the newer task API).
 */
public class LegacyAsyncTaskRepresentation
{
    @JsonProperty
    private LegacyStatusRep status;
    @JsonProperty
    private URI self;
    /**
     * The whole map is null when the response leaves out links, and get returns null for a link
     * the response lacks.
     */
    @JsonProperty
    private Map<String, URI> links;

    public LegacyStatusRep getStatus()
    {
        return status;
    }

    public URI getSelf()
    {
        return self;
    }

    public Map<String, URI> getLinks()
    {
        return links;
    }

    public static class LegacyStatusRep
    {
        /**
         * The sub-code and the error message are null unless the response carries them.
         */
        @JsonProperty
        private String subCode;
        @JsonProperty
        private String errorMessage;
        /**
         * This list is null when the status has no successes property; otherwise it holds one
         * entry for each updated plugin.
         */
        @JsonProperty
        private List<SuccessItemRep> successes;

        public List<SuccessItemRep> getSuccesses()
        {
            return successes;
        }

        public String getSubCode()
        {
            return subCode;
        }

        public String getErrorMessage()
        {
            return errorMessage;
        }
    }

    /**
     * A plugin that a bulk task updated.
     */
    public static class SuccessItemRep
    {
        @JsonProperty
        private String name;
        @JsonProperty
        private String version;
        @JsonProperty
        private String key;

        public String getName()
        {
            return name;
        }

        public String getVersion()
        {
            return version;
        }

        public String getKey()
        {
            return key;
        }
    }

    /**
     * A plugin that a bulk task failed to update; the type names a TaskSubitemFailure.Type.
     */
    public static class FailureItemRep
    {
        /**
         * The type is kept as the raw string rather than the enum, so an unexpected value still
         * reads; compare it with a Type's name().
         */
        @JsonProperty
        private String type;
        @JsonProperty
        private String name;
        @JsonProperty
        private String version;
        @JsonProperty
        private String key;

        public String getType()
        {
            return type;
        }

        public String getName()
        {
            return name;
        }

        public String getVersion()
        {
            return version;
        }

        public String getKey()
        {
            return key;
        }
    }
}
