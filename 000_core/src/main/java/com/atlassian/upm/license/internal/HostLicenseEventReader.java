package com.atlassian.upm.license.internal;

/**
 * Tells which of the host's events mean that the host license has changed.
 */
public interface HostLicenseEventReader
{
    /**
     * The parameter is Object, so any published event can arrive here, even a plain string.
     */
    boolean isHostLicenseUpdated(Object event);
}
