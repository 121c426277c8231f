/*
 * Holds one capturing flag, which Jackson serializes from the annotated private field.
 */
package com.atlassian.upm.test.analytics;

import org.codehaus.jackson.annotate.JsonProperty;

public class AnalyticsConfig {
    @JsonProperty
    private final boolean capturing;

    public AnalyticsConfig(boolean capturing) {
        this.capturing = capturing;
    }
}
