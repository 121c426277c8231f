/*
 * JUnit rule that puts a shared page state in order before the wrapped class or test runs. At
 * class level it resets all state. Per test it either resets the state or only prepares it,
 * depending on the reload flag.
 */
package com.atlassian.upm.test.rule;

import com.atlassian.upm.test.PageState;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class PageStateRule implements TestRule
{

    private final PageState<?> pageState;
    private final boolean reloadForEachTest;

    PageStateRule(PageState<?> pageState, boolean reloadForEachTest)
    {
        this.pageState = pageState;
        this.reloadForEachTest = reloadForEachTest;
    }

    /**
     * Builds a new rule over the same page state instead of changing this one, so rules already in
     * use keep their flag.
     */
    public PageStateRule reloadForEachTest(boolean reloadForEachTest) {
        return new PageStateRule(this.pageState, reloadForEachTest);
    }

    @Override
    public Statement apply(final Statement base, final Description description)
    {
        return new Statement()
        {
            @Override
            public void evaluate() throws Throwable
            {
                // A description that is not a test belongs to the class level, which gets the full
                // resetAll.
                if (!description.isTest())
                {
                    pageState.resetAll();
                }
                else if (reloadForEachTest)
                {
                    pageState.reset();
                }
                else
                {
                    pageState.prepare();
                }

                base.evaluate();
            }
        };
    }
}
