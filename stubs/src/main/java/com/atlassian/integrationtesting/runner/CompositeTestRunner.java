// Stand-in for the maker's integration-testing library: a JUnit 4 runner built from parts
// (a Composer) that run before each test class and before each test method.
package com.atlassian.integrationtesting.runner;

import java.util.ArrayList;
import java.util.List;

import com.google.common.base.Function;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.junit.runners.model.TestClass;

public class CompositeTestRunner extends BlockJUnit4ClassRunner
{
    private final Composer composer;

    public CompositeTestRunner(Class<?> klass, Composer composer) throws InitializationError
    {
        super(klass);
        this.composer = composer;
    }

    public static Composer compose()
    {
        return new Composer();
    }

    @Override
    protected Statement classBlock(RunNotifier notifier)
    {
        final Statement inner = super.classBlock(notifier);
        return new Statement()
        {
            @Override
            public void evaluate() throws Throwable
            {
                BeforeTestClass event = new BeforeTestClass(getTestClass());
                for (Function<BeforeTestClass, Void> f : composer.beforeTestClass)
                {
                    f.apply(event);
                }
                inner.evaluate();
            }
        };
    }

    @Override
    protected Statement methodBlock(final FrameworkMethod method)
    {
        final Statement inner = super.methodBlock(method);
        return new Statement()
        {
            @Override
            public void evaluate() throws Throwable
            {
                BeforeTestMethod event = new BeforeTestMethod(getTestClass(), method);
                for (Function<BeforeTestMethod, Void> f : composer.beforeTestMethod)
                {
                    f.apply(event);
                }
                inner.evaluate();
            }
        };
    }

    public static final class BeforeTestClass
    {
        public final TestClass testClass;

        BeforeTestClass(TestClass testClass)
        {
            this.testClass = testClass;
        }
    }

    public static final class BeforeTestMethod
    {
        public final TestClass testClass;
        public final FrameworkMethod method;

        BeforeTestMethod(TestClass testClass, FrameworkMethod method)
        {
            this.testClass = testClass;
            this.method = method;
        }
    }

    public static final class Composer
    {
        private final List<Function<BeforeTestClass, Void>> beforeTestClass = new ArrayList<>();
        private final List<Function<BeforeTestMethod, Void>> beforeTestMethod = new ArrayList<>();

        public Composer from(Composer other)
        {
            beforeTestClass.addAll(other.beforeTestClass);
            beforeTestMethod.addAll(other.beforeTestMethod);
            return this;
        }

        public Composer beforeTestClass(Function<BeforeTestClass, Void> f)
        {
            beforeTestClass.add(f);
            return this;
        }

        Composer beforeTestMethod(Function<BeforeTestMethod, Void> f)
        {
            beforeTestMethod.add(f);
            return this;
        }
    }
}
