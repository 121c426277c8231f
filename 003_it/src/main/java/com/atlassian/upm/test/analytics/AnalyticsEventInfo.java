/*
 * Jackson binds one captured analytics event, keeping only its name and removed flag and ignoring
 * any other field; the two named functions expose those private fields to matchers.
 */
package com.atlassian.upm.test.analytics;

import com.atlassian.utt.matchers.NamedFunction;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import static com.atlassian.utt.matchers.NamedFunction.namedFunction;

/**
 * One analytics event that the product captured, as the report resource lists it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalyticsEventInfo
{
    public static final NamedFunction<AnalyticsEventInfo, String> analyticsEventName = namedFunction("name", e -> e.name);
    public static final NamedFunction<AnalyticsEventInfo, Boolean> analyticsEventRemoved = namedFunction("removed", e -> e.removed);

    /**
     * There are no setters: Jackson fills the annotated fields directly.
     */
    @JsonProperty
    private String name;
    @JsonProperty
    private boolean removed;
}
