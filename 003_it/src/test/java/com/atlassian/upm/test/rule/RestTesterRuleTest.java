/*
 * Checks how RestTesterRule drives a mocked RestTesterState around a statement that throws. As a
 * method rule it marks before the test and rolls back afterwards, even on failure. As a class rule
 * it destroys the state after the class without marking. The statements verify the mock from
 * inside evaluate, which pins down what has already happened when the body runs, and the thrown
 * error must reach the caller unchanged.
 */
package com.atlassian.upm.test.rule;

import com.atlassian.upm.test.RestTesterState;

import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.mockito.InOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

public class RestTesterRuleTest
{
    private final RestTesterState state = mock(RestTesterState.class);
    private final RestTesterRule rule = new RestTesterRule(state);

    @Test
    public void marksBeforeAndRollsBackAfterATestThatFails() throws Throwable
    {
        Statement test = new Statement()
        {
            @Override
            public void evaluate() throws Exception
            {
                // Inside the body, mark must already have happened and rollback must not have,
                // which proves mark comes before the test and rollback after it.
                verify(state).mark();
                verify(state, never()).rollback();
                throw new AssertionError("test failed");
            }
        };
        try
        {
            rule.apply(test, Description.createTestDescription(getClass(), "test")).evaluate();
            // fail() also throws an AssertionError, but with a different message, so the
            // assertEquals below catches a rule that swallowed the test's own error.
            fail();
        }
        catch (AssertionError e)
        {
            assertEquals("test failed", e.getMessage());
        }
        InOrder order = inOrder(state);
        order.verify(state).mark();
        order.verify(state).rollback();
        verify(state, never()).destroy();
    }

    @Test
    public void asClassRuleDestroysTheTesterAfterAClassThatFails() throws Throwable
    {
        Statement testClass = new Statement()
        {
            @Override
            public void evaluate()
            {
                verify(state, never()).destroy();
                throw new IllegalStateException("class failed");
            }
        };
        Description classDescription = Description.createSuiteDescription(getClass());
        // The child makes JUnit treat the description as a class rather than a test, so the rule
        // applies its class behaviour.
        classDescription.addChild(Description.createTestDescription(getClass(), "test"));
        try
        {
            rule.apply(testClass, classDescription).evaluate();
            fail();
        }
        catch (IllegalStateException e)
        {
            assertEquals("class failed", e.getMessage());
        }
        verify(state).destroy();
        // No mark on the class path shows that the class run does not also do the per-test work.
        verify(state, never()).mark();
    }
}
