package com.atlassian.upm.schedule;

/**
 * The scheduled job that checks the marketplace for plugin updates and installs the ones allowed
 * to update themselves; the tests trigger it by its class name.
 */
public final class PluginUpdateCheckJob implements UpmScheduledJob
{
    /**
     * Private, so no instances can be made outside the class.
     */
    private PluginUpdateCheckJob()
    {
    }
}
