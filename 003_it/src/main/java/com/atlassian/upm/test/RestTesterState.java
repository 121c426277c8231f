/*
 * Holds a RestTester for one user and one open change set: mark opens it and rollback restores it,
 * so mark must come before rollback.
 */
package com.atlassian.upm.test;

public class RestTesterState {
    public final RestTester tester;
    public RestTester.StateChangingOperations ops;
    
    public RestTesterState(TestUser user) {
        tester = new RestTester(user);
    }
    
    public void destroy() {
        tester.destroy();
    }
    
    public void mark() throws Exception {
        if (ops != null) {
            throw new IllegalStateException();
        }
        ops = tester.openChanges(new RestTester.UnsafeTestTask() {
            @Override
            public void run(RestTester.StateChangingOperations ops) {}
        });
    }
    
    public void rollback() {
        try {
            ops.restoreState();
        } finally {
            ops = null;
        }
    }
}
