/*
 * Static helpers for tests that pull the first plugin entry, and that entry's first request, out
 * of a plugin request collection, and build named accessors for a request's message and user for
 * use in assertions.
 */
package com.atlassian.upm.test;

import com.atlassian.test.NamedFunction;
import com.atlassian.test.ReflectionFunctions;
import com.atlassian.upm.request.rest.representations.PluginRequestCollectionRepresentation;
import com.atlassian.upm.request.rest.representations.PluginRequestRepresentation;
import com.atlassian.upm.rest.representations.AbstractInstallablePluginCollectionRepresentation;
import com.google.common.collect.Iterables;

public abstract class PluginRequests
{
    public static AbstractInstallablePluginCollectionRepresentation.RequestedPluginEntry getFirstRequestedPluginEntry(PluginRequestCollectionRepresentation rep)
    {
        // Iterables.get throws IndexOutOfBoundsException when the collection has no plugins, and
        // the cast fails if the first entry is not a RequestedPluginEntry.
        return (AbstractInstallablePluginCollectionRepresentation.RequestedPluginEntry) Iterables.get(rep.getPlugins(), 0);
    }
    
    public static PluginRequestRepresentation getFirstPluginRequest(PluginRequestCollectionRepresentation rep)
    {
        // Goes through getFirstRequestedPluginEntry, so it fails both on an empty collection and
        // on a first entry with no requests.
        return (PluginRequestRepresentation) Iterables.get(getFirstRequestedPluginEntry(rep).getRequests(), 0);
    }
    
    public static PluginRequestRepresentation getFirstPluginRequestComplete(PluginRequestCollectionRepresentation rep)
    {
        return (PluginRequestRepresentation) Iterables.get(getFirstRequestedPluginEntry(rep).getRequests(), 0);
    }

    public static NamedFunction<PluginRequestRepresentation, String> requestMessage()
    {
        // The getter is named by a string, so renaming getMessage is not caught at compile time.
        return ReflectionFunctions.accessor(PluginRequestRepresentation.class, String.class, "getMessage");
    }

    public static NamedFunction<PluginRequestRepresentation, PluginRequestRepresentation.UserProfileRepresentation> user()
    {
        return ReflectionFunctions.accessor(PluginRequestRepresentation.class,
                PluginRequestRepresentation.UserProfileRepresentation.class, "getUser");
    }
}
