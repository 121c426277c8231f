/*
 * Static test helpers that pull the first plugin request out of a request collection, plus named
 * reflective accessors for a request's message and user, for use in matchers.
 */
package com.atlassian.upm.test;

import com.atlassian.upm.request.rest.representations.PluginRequestCollectionRepresentation;
import com.atlassian.upm.request.rest.representations.PluginRequestRepresentation;
import com.atlassian.upm.rest.representations.AvailablePluginCollectionRepresentation;
import com.atlassian.utt.matchers.NamedFunction;
import com.atlassian.utt.reflect.ReflectionFunctions;

public abstract class PluginRequests
{
    /**
     * An empty plugin list throws IndexOutOfBoundsException rather than returning null.
     */
    public static AvailablePluginCollectionRepresentation.RequestedPluginEntry getFirstRequestedPluginEntry(PluginRequestCollectionRepresentation rep)
    {
        return rep.getPlugins().stream().findFirst().orElseThrow(IndexOutOfBoundsException::new);
    }

    public static PluginRequestRepresentation getFirstPluginRequest(PluginRequestCollectionRepresentation rep)
    {
        // An empty plugin list, or a first entry with no requests, both throw
        // IndexOutOfBoundsException.
        return getFirstRequestedPluginEntry(rep).getRequests().stream().findFirst().orElseThrow(IndexOutOfBoundsException::new);
    }

    public static PluginRequestRepresentation getFirstPluginRequestComplete(PluginRequestCollectionRepresentation rep)
    {
        // Delegates directly, so the result and failure cases match getFirstPluginRequest.
        return getFirstPluginRequest(rep);
    }

    public static NamedFunction<PluginRequestRepresentation, String> requestMessage()
    {
        // The getter is found by its name string through reflection, so renaming getMessage breaks
        // this only at run time.
        return ReflectionFunctions.accessor(PluginRequestRepresentation.class, String.class, "getMessage");
    }

    public static NamedFunction<PluginRequestRepresentation, PluginRequestRepresentation.UserProfileRepresentation> user()
    {
        return ReflectionFunctions.accessor(PluginRequestRepresentation.class, PluginRequestRepresentation.UserProfileRepresentation.class, "getUser");
    }
}
