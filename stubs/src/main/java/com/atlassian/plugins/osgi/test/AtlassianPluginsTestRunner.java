// Stand-in for the maker's plug-in test runner, which runs a wired test inside the host product.
// It creates one instance of the test through its constructor from the host's components, runs
// its @BeforeClass and @AfterClass methods on that instance (they need not be static) and each
// @Test under JUnit 4.
package com.atlassian.plugins.osgi.test;

import com.atlassian.refapp.host.HostContainer;

import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.internal.runners.statements.RunAfters;
import org.junit.internal.runners.statements.RunBefores;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

public class AtlassianPluginsTestRunner extends BlockJUnit4ClassRunner
{
    private Object test;

    public AtlassianPluginsTestRunner(Class<?> testClass) throws InitializationError
    {
        super(testClass);
    }

    @Override
    protected void collectInitializationErrors(List<Throwable> errors)
    {
        validatePublicVoidNoArgMethods(BeforeClass.class, false, errors);
        validatePublicVoidNoArgMethods(AfterClass.class, false, errors);
        validatePublicVoidNoArgMethods(Before.class, false, errors);
        validatePublicVoidNoArgMethods(After.class, false, errors);
        validatePublicVoidNoArgMethods(Test.class, false, errors);
    }

    @Override
    public void run(RunNotifier notifier)
    {
        test = null;
        super.run(notifier);
    }

    @Override
    protected synchronized Object createTest()
    {
        if (test == null)
        {
            test = HostContainer.get().create(getTestClass().getJavaClass());
        }
        return test;
    }

    @Override
    protected Statement withBeforeClasses(final Statement statement)
    {
        return new Statement()
        {
            @Override
            public void evaluate() throws Throwable
            {
                new RunBefores(statement, getTestClass().getAnnotatedMethods(BeforeClass.class), createTest()).evaluate();
            }
        };
    }

    @Override
    protected Statement withAfterClasses(final Statement statement)
    {
        return new Statement()
        {
            @Override
            public void evaluate() throws Throwable
            {
                new RunAfters(statement, getTestClass().getAnnotatedMethods(AfterClass.class), createTest()).evaluate();
            }
        };
    }
}
