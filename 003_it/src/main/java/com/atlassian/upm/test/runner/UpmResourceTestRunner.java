package com.atlassian.upm.test.runner;

import com.atlassian.integrationtesting.runner.ApplicationLogDelimiter;
import com.atlassian.integrationtesting.runner.CompositeTestRunner;
import com.atlassian.integrationtesting.runner.TestGroupRunner;
import com.google.inject.Guice;

import org.junit.runners.model.InitializationError;

/**
 * Runs the REST tests: only those of the running test group, each marked in the log.
 */
public final class UpmResourceTestRunner extends CompositeTestRunner
{
    public UpmResourceTestRunner(Class<?> klass) throws InitializationError
    {
        super(klass, compose());
    }

    public static Composer compose()
    {
        // Each call builds a new Guice injector for the log delimiter.
        return CompositeTestRunner.compose()
                .from(TestGroupRunner.compose())
                .from(ApplicationLogDelimiter.compose(Guice.createInjector(new UpmResourceModule())));
    }
}
