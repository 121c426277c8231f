package com.atlassian.upm.test;

/**
 * Thrown by {@link RestTester#await} if an error occurs while polling for an asynchronous
 * task to complete.
 */
@SuppressWarnings("serial")
public final class AsynchronousTaskException extends RuntimeException
{
    /**
     * Package-private, so only code in this package can create and throw it.
     */
    AsynchronousTaskException(String message)
    {
        super(message);
    }
}
