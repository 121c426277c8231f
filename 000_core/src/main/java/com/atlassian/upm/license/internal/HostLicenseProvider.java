package com.atlassian.upm.license.internal;

/**
 * Reads the host product's license and keeps it until the cache is invalidated.
 */
public interface HostLicenseProvider
{
    /**
     * Drops the kept license so that the next read fetches the host's current one.
     */
    void invalidateCache();
}
