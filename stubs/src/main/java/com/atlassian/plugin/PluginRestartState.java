// Stand-in for the maker's plug-in framework: the change that waits for the product's restart.
package com.atlassian.plugin;

/**
 * Only INSTALL here; the plug-in framework's enum also has UPGRADE, REMOVE and NONE.
 */
public enum PluginRestartState
{
    INSTALL
}
