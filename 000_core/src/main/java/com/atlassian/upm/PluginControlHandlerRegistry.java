package com.atlassian.upm;

import com.atlassian.upm.spi.PluginControlHandler;

/**
 * The plug-in control handlers that the host has registered.
 */
public interface PluginControlHandlerRegistry
{
    /**
     * Every handler the host has registered, in no order promised here.
     */
    Iterable<PluginControlHandler> getHandlers();

    Class<PluginControlHandler> getHandlerClass();
}
