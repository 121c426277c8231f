/*
 * Jackson builds this immutable holder of a capturing flag and its events through the annotated
 * constructor. The event list is exposed read-only and is left out when the object is serialized.
 */
package com.atlassian.upm.test.analytics;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class AnalyticsEventCollection {
    private final boolean capturing;
    private final Collection<AnalyticsEventInfo> events;

    @JsonCreator
    public AnalyticsEventCollection(
            @JsonProperty("capturing") boolean capturing,
            @JsonProperty("events") List<AnalyticsEventInfo> events) {
        this.capturing = capturing;
        // Wraps the list in a read-only view rather than copying it, so a null events list throws
        // NullPointerException.
        this.events = Collections.unmodifiableList(events);
    }

    public boolean isCapturing() {
        return capturing;
    }

    @JsonIgnore
    public Iterable<AnalyticsEventInfo> getEvents() {
        return events;
    }
}
