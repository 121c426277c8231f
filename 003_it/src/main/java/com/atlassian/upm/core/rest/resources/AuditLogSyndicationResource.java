/*
 * Request bodies for the audit log resource. Each nested class holds one final value that Jackson
 * reads through its @JsonCreator constructor and writes from its annotated field; for example, new
 * MaxEntriesRepresentation(50) is written as {"maxEntries":50}.
 */
package com.atlassian.upm.core.rest.resources;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The audit log resource's representations.
 */
public class AuditLogSyndicationResource
{
    public static class MaxEntriesRepresentation
    {
        @JsonProperty
        private final int maxEntries;

        @JsonCreator
        public MaxEntriesRepresentation(@JsonProperty("maxEntries") int maxEntries)
        {
            this.maxEntries = maxEntries;
        }

        public int getMaxEntries()
        {
            return maxEntries;
        }
    }

    public static class PurgeAfterRepresentation
    {
        @JsonProperty
        private final int purgeAfter;

        @JsonCreator
        public PurgeAfterRepresentation(@JsonProperty("purgeAfter") int purgeAfter)
        {
            this.purgeAfter = purgeAfter;
        }

        public int getPurgeAfter()
        {
            return purgeAfter;
        }
    }

    /**
     * The entries that replace the log's.
     */
    public static class FillEntriesRepresentation
    {
        /**
         * Stored as passed, not copied, so later changes to the caller's list show in what is
         * written; there is no getter, and the field annotation alone exposes it.
         */
        @JsonProperty
        private final List<String> entries;

        @JsonCreator
        public FillEntriesRepresentation(@JsonProperty("entries") List<String> entries)
        {
            this.entries = entries;
        }
    }
}
