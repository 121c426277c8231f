/*
 * Setup rule that runs a non-undoable REST task once, through the shared tester, before the
 * wrapped statement; it defines no after step, so nothing is restored.
 */
package com.atlassian.upm.test.rule;

import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.RestTesterState;
import com.atlassian.webdriver.testing.rule.FailsafeExternalResource;

class RestTesterNonUndoableSetupRule extends FailsafeExternalResource
{

    private final RestTesterState testerState;
    private final RestTester.NonUndoableTestTask task;

    RestTesterNonUndoableSetupRule(RestTesterState testerState, RestTester.NonUndoableTestTask task)
    {
        this.testerState = testerState;
        this.task = task;
    }

    @Override
    protected void before() throws Exception
    {
        testerState.tester.runUnsafely(task);
    }
}
