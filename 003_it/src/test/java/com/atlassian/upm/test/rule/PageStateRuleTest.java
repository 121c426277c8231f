/*
 * Checks which PageState calls TestRules.pageStateRule makes before evaluating the wrapped
 * statement. The call depends on whether the description is a class or a single test, and on
 * reloadForEachTest. Each test wraps a mocked Statement, then verifies that the mocked PageState
 * received exactly the one expected call and nothing else.
 */
package com.atlassian.upm.test.rule;

import com.atlassian.upm.test.PageState;

import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.mockito.InOrder;

import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;

public class PageStateRuleTest
{
    /**
     * Mocks record every call, so each test can demand one specific PageState call and reject any
     * other.
     */
    private final PageState<?> pageState = mock(PageState.class);
    private final Statement base = mock(Statement.class);

    @Test
    public void asClassRuleResetsAllBeforeTheClass() throws Throwable
    {
        Description testClass = Description.createSuiteDescription(PageStateRuleTest.class);
        // JUnit counts a description with no children as a test (isTest is children.isEmpty()), so
        // this child is what makes the rule take its class path.
        testClass.addChild(aTest());
        evaluate(TestRules.pageStateRule(pageState), testClass);

        InOrder order = inOrder(pageState, base);
        order.verify(pageState).resetAll();
        order.verify(base).evaluate();
        verifyNoMoreInteractions(pageState);
    }

    @Test
    public void asMethodRuleResetsBeforeEachTestByDefault() throws Throwable
    {
        evaluate(TestRules.pageStateRule(pageState), aTest());

        verify(pageState).reset();
        verifyNoMoreInteractions(pageState);
    }

    @Test
    public void withoutReloadOnlyPreparesBeforeEachTest() throws Throwable
    {
        // reloadForEachTest returns the rule itself, so the setting chains straight into evaluate;
        // with false, prepare takes the place of reset.
        evaluate(TestRules.pageStateRule(pageState).reloadForEachTest(false), aTest());

        verify(pageState).prepare();
        verifyNoMoreInteractions(pageState);
    }

    /**
     * Applies the rule to the shared mocked base statement and runs the result at once.
     */
    private void evaluate(PageStateRule rule, Description description) throws Throwable
    {
        rule.apply(base, description).evaluate();
    }

    private static Description aTest()
    {
        return Description.createTestDescription(PageStateRuleTest.class, "aTest");
    }
}
