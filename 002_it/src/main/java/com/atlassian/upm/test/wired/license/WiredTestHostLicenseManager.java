package com.atlassian.upm.test.wired.license;

import com.atlassian.sal.api.license.LicenseHandler;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The test plug-in's component that sets and reads the host's license through the host's license
 * handler.
 */
public class WiredTestHostLicenseManager
{
    private final LicenseHandler licenseHandler;

    public WiredTestHostLicenseManager(LicenseHandler licenseHandler)
    {
        // Fails when the component is built without a handler, rather than at the first license
        // call.
        this.licenseHandler = checkNotNull(licenseHandler, "licenseHandler");
    }

    public void setHostLicense(String license)
    {
        // The license text goes to the handler unchanged, and the handler decides what it accepts.
        licenseHandler.setLicense(license);
    }

    public String getHostLicense()
    {
        return licenseHandler.getLicense();
    }
}
