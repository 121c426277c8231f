/*
 * Scopes REST tester changes to the level where the rule is applied. Around a test it marks the
 * tester state before the test and rolls back to that mark afterwards. Around a class it destroys
 * the tester state once the whole class has finished.
 */
package com.atlassian.upm.test.rule;

import com.atlassian.upm.test.RestTesterState;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class RestTesterRule implements TestRule
{
    private final RestTesterState testerState;
    
    public RestTesterRule(RestTesterState testerState)
    {
        this.testerState = testerState;
    }
    
    @Override
    public Statement apply(Statement base, Description description)
    {
        // A test description means a method-level rule; anything else is treated as class level.
        if (description.isTest())
        {
            return testMethodWithScopedOperations(base);
        }
        else
        {
            return testClassWithScopedRestTester(base);
        }
    }

    private Statement testMethodWithScopedOperations(final Statement base)
    {
        return new Statement()
        {
            @Override
            public void evaluate() throws Throwable
            {
                testerState.mark();
                try
                {
                    base.evaluate();
                }
                finally
                {
                    // Rolling back in finally means a failing test still undoes its changes, so
                    // the next test starts from the marked state.
                    testerState.rollback();
                }
            }
        };
    }

    private Statement testClassWithScopedRestTester(final Statement base)
    {
        return new Statement()
        {
            @Override
            public void evaluate() throws Throwable
            {
                try
                {
                    base.evaluate();
                }
                finally
                {
                    // Destroying in finally means the tester state is released even when the
                    // class's tests throw.
                    testerState.destroy();
                }
            }
        };
    }
}
