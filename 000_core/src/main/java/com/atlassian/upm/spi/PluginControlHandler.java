package com.atlassian.upm.spi;

/**
 * A product's handler for the plug-ins that it controls itself rather than through the plugin
 * manager.
 */
public interface PluginControlHandler
{
}
