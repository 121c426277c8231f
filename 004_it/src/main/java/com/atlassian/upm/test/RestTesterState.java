package com.atlassian.upm.test;

/**
 * Wraps a {@link RestTester}, and also manages the process of resetting any state that it changed
 * during a test (so that state does not persist for the next test). Test implementations will
 * normally have these lifecycle steps:
 * <ol>
 * <li> Create one or more RestTesterState objects.
 * <li> At the beginning of each test, call {@link #mark()} for each
 * RestTesterState that may be modified during the test.
 * <li> At the end of each test, call {@link #rollback()} for each RestTesterState that you called
 * {@link #mark()} on.
 * <li> As part of your cleanup for the test class, call {@link #destroy()} for each
 * RestTesterState.
 * </ol>
 * Note that we do not restore state at the beginning of a test, but only at the end.
 * 
 * @see RestTester
 */
public class RestTesterState
{
    /**
     * The {@link RestTester}.
     */
    public final RestTester tester;
    
    /**
     * Non-null only between mark() and rollback().
     */
    public RestTester.StateChangingOperations ops;
    
    public RestTesterState(TestUser user)
    {
        tester = new RestTester(user);
    }
    
    /**
     * Disposes of resources used by the tester. Normally this is done in a class-level cleanup
     * method.
     */
    public void destroy()
    {
        tester.destroy();
    }
    
    /**
     * Records the current state. If the test makes any modifications, use {@link #rollback} to
     * undo them later.
     */
    public void mark() throws Exception
    {
        // Calling mark() twice without a rollback() in between is rejected.
        if (ops != null)
        {
            throw new IllegalStateException();
        }
        // The returned operations are kept so rollback() can restore the state captured here.
        ops = tester.openChanges(new RestTester.UnsafeTestTask()
        {
            @Override
            public void run(RestTester.StateChangingOperations ops)
            {
                // nothing besides the automatic capture of initial state
            }
        });
    }
    
    /**
     * Undoes any changes back to the state at which {@link #mark} was last called.
     */
    public void rollback()
    {
        try
        {
            // Calling rollback() without a mark() fails here with a NullPointerException.
            ops.restoreState();
        }
        finally
        {
            // Cleared even if restoring throws, so the next mark() is not blocked.
            ops = null;
        }
    }
}
