/*
 * Satisfies the plugin license token validator contract for wired tests. Validation and both cache
 * invalidations throw UnsupportedOperationException, so any code path that reaches license tokens
 * fails at once.
 */
package com.atlassian.upm.test.wired;

import com.atlassian.upm.license.internal.PluginLicenseTokenValidator;

public class WiredTestLicenseTokenValidator implements PluginLicenseTokenValidator
{

    @Override
    public boolean validate(final String pluginKey, final String licenseToken)
    {
        throw new UnsupportedOperationException("License tokens are not supported in wired tests.");
    }

    @Override
    public void invalidateLicenseTokenCache(final String pluginKey)
    {
        throw new UnsupportedOperationException("License tokens are not supported in wired tests.");
    }

    @Override
    public void invalidateAllLicenseTokenCache()
    {
        throw new UnsupportedOperationException("License tokens are not supported in wired tests.");
    }
}
