// Stand-in for the host product's side of the plugin manager: reads the host license from the
// license handler once and keeps it until the cache is invalidated.
package com.atlassian.refapp.host;

import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.license.internal.HostLicenseProvider;

public class HostLicenseProviderImpl implements HostLicenseProvider
{
    private final LicenseHandler licenseHandler;
    private String cached;

    public HostLicenseProviderImpl(LicenseHandler licenseHandler)
    {
        this.licenseHandler = licenseHandler;
    }

    public synchronized String getHostLicense()
    {
        if (cached == null)
        {
            cached = licenseHandler.getLicense();
        }
        return cached;
    }

    @Override
    public synchronized void invalidateCache()
    {
        cached = null;
    }
}
