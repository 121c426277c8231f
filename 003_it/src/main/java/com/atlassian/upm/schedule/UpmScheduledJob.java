package com.atlassian.upm.schedule;

/**
 * A job that the plugin manager runs on a schedule; the test resource triggers one by its class
 * name.
 */
public interface UpmScheduledJob
{
}
