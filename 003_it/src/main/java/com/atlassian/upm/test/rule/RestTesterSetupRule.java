/*
 * Setup rule that applies a REST task as undoable changes before the wrapped statement and undoes
 * them afterwards. before keeps the handle that openChanges returns; after restores state through
 * that handle and clears the field.
 */
package com.atlassian.upm.test.rule;

import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.RestTesterState;
import com.atlassian.webdriver.testing.rule.FailsafeExternalResource;

public class RestTesterSetupRule extends FailsafeExternalResource
{
    private final RestTesterState testerState;
    private RestTester.StateChangingOperations tempState;
    private final RestTester.UnsafeTestTask task;

    RestTesterSetupRule(RestTesterState testerState, RestTester.UnsafeTestTask task)
    {
        this.testerState = testerState;
        this.task = task;
    }

    @Override
    protected void before() throws Exception
    {
        tempState = testerState.tester.openChanges(task);
    }

    @Override
    protected void after()
    {
        tempState.restoreState();
        tempState = null;
    }
}
