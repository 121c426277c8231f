package com.atlassian.upm.test.analytics;

/**
 * One analytics event that the product captured, as the report resource lists it.
 */
public class AnalyticsEventInfo
{
}
