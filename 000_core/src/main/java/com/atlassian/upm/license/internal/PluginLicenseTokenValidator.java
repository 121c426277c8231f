package com.atlassian.upm.license.internal;

/**
 * Checks the license tokens that plug-ins are licensed by, caching what it has checked.
 */
public interface PluginLicenseTokenValidator
{
    boolean validate(String pluginKey, String licenseToken);

    /**
     * Clears the cached result for one plug-in only, so its token is checked again on the next
     * validate.
     */
    void invalidateLicenseTokenCache(String pluginKey);

    void invalidateAllLicenseTokenCache();
}
