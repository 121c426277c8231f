// Stand-in for the maker's WebDriver testing library: a rule that sets up before the statement
// and always tears down after it, even when the set-up or the statement fails; every failure is
// reported.
package com.atlassian.webdriver.testing.rule;

import java.util.ArrayList;
import java.util.List;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.MultipleFailureException;
import org.junit.runners.model.Statement;

public abstract class FailsafeExternalResource implements TestRule
{
    @Override
    public Statement apply(final Statement base, Description description)
    {
        return new Statement()
        {
            @Override
            public void evaluate() throws Throwable
            {
                List<Throwable> errors = new ArrayList<>();
                try
                {
                    before();
                    base.evaluate();
                }
                catch (Throwable t)
                {
                    errors.add(t);
                }
                try
                {
                    after();
                }
                catch (Throwable t)
                {
                    errors.add(t);
                }
                MultipleFailureException.assertEmpty(errors);
            }
        };
    }

    protected void before() throws Exception
    {
    }

    protected void after()
    {
    }
}
