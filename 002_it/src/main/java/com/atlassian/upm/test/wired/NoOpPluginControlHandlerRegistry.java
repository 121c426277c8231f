/*
 * Stands in for a plugin control handler registry that has no handlers. It returns an empty
 * immutable list but still reports the handler interface type.
 */
package com.atlassian.upm.test.wired;

import com.atlassian.upm.PluginControlHandlerRegistry;
import com.atlassian.upm.spi.PluginControlHandler;
import com.google.common.collect.ImmutableList;

public class NoOpPluginControlHandlerRegistry implements PluginControlHandlerRegistry
{
    @Override
    public Iterable<PluginControlHandler> getHandlers()
    {
        return ImmutableList.of();
    }

    @Override
    public Class<PluginControlHandler> getHandlerClass()
    {
        return PluginControlHandler.class;
    }
}
