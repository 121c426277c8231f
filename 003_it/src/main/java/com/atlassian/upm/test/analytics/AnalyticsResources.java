package com.atlassian.upm.test.analytics;

/**
 * Holds only constants and is never instantiated.
 */
public abstract class AnalyticsResources {
    /**
     * A resource for acknowledging that the privacy policy has been read and accepted.
     */
    public static final String ANALYTICS_ACCEPT_PRIVACY_POLICY_PATH =
            "/rest/analytics/1.0/config/acknowledge";
    /**
     * A resource for retrieving analytics events that have been captured
     */
    public static final String ANALYTICS_REPORT_PATH =
            "/rest/analytics/1.0/report";
    /**
     * Query parameters for requesting unprocessed events from the report resource.
     */
    public static final String ANALYTICS_REPORT_PARAMS =
            "mode=unprocessed";
}
