package com.atlassian.upm.license.internal;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * Stores plug-in licenses by plug-in key and reads them, with those embedded in the host license.
 */
public interface PluginLicenseRepository
{
    Option<PluginLicense> getPluginLicense(String pluginKey);

    Iterable<PluginLicense> getPluginLicenses();

    void setPluginLicense(String pluginKey, String license);

    void removePluginLicense(String pluginKey);

    /**
     * Call this after the host license changes, since embedded licenses are read from it.
     */
    void invalidateCache();
}
