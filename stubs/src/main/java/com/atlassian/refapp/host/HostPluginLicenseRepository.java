// Stand-in for the host product's plug-in license store. It keeps each plug-in's license text by
// key, but it cannot read a license: the license format is the maker's and is not decoded here,
// so no stored or embedded license is ever reported as a PluginLicense.
package com.atlassian.refapp.host;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.license.internal.PluginLicenseRepository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.common.collect.ImmutableList;

public class HostPluginLicenseRepository implements PluginLicenseRepository
{
    private final Map<String, String> licenses = new ConcurrentHashMap<String, String>();

    @Override
    public Option<PluginLicense> getPluginLicense(String pluginKey)
    {
        return Option.none();
    }

    @Override
    public Iterable<PluginLicense> getPluginLicenses()
    {
        return ImmutableList.of();
    }

    @Override
    public void setPluginLicense(String pluginKey, String license)
    {
        licenses.put(pluginKey, license);
    }

    @Override
    public void removePluginLicense(String pluginKey)
    {
        licenses.remove(pluginKey);
    }

    @Override
    public void invalidateCache()
    {
    }
}
