package com.atlassian.upm.pip.rest;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.core.rest.BaseUriBuilder;

/**
 * The URIs of the plugin installer's REST API: the same plugin, collection and audit log
 * resources as the plugin manager's, under its own base.
 */
public abstract class PluginInstallerPluginUriBuilder extends BaseUriBuilder
{
    /**
     * All the paths come from BaseUriBuilder; this class adds none of its own.
     */
    public PluginInstallerPluginUriBuilder(ApplicationProperties applicationProperties)
    {
        super(applicationProperties);
    }
}
