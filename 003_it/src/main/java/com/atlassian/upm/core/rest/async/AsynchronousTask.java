package com.atlassian.upm.core.rest.async;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A task that a resource runs in the background and reports on.
 */
public final class AsynchronousTask
{
    /**
     * Only holds the nested representation and is never instantiated.
     */
    private AsynchronousTask()
    {
    }

    /**
     * The task as its status resource reports it; the status's type depends on the task.
     */
    public static class Representation<T>
    {
        /**
         * T is erased at runtime, so reading status needs a type reference that supplies T.
         * Without one, Jackson gives plain maps.
         */
        @JsonProperty
        private T status;

        public T getStatus()
        {
            return status;
        }
    }
}
