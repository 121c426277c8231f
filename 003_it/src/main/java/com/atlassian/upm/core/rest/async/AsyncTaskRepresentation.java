package com.atlassian.upm.core.rest.async;

/**
 * A task of the newer task API: whether it is done, how long to wait before asking again (in
 * milliseconds), and the error it ended with, if any.
 */
public class AsyncTaskRepresentation
{
    public boolean done;
    /**
     * This is an int, so it reads as 0 when the JSON leaves it out.
     */
    public int pollDelay;
    public Object error;
}
