// Stand-in for the maker's integration-testing library: marks the start of each test class and
// method in the test log, with the running test group, so that log lines can be told apart.
package com.atlassian.integrationtesting.runner;

import com.atlassian.integrationtesting.ui.RunningTestGroup;
import com.google.inject.Injector;
import com.google.inject.Key;

public final class ApplicationLogDelimiter
{
    private ApplicationLogDelimiter()
    {
    }

    public static CompositeTestRunner.Composer compose(Injector injector)
    {
        String group = injector.getInstance(Key.get(String.class, RunningTestGroup.class));
        return CompositeTestRunner.compose()
                .beforeTestClass(e -> delimit(group, e.testClass.getName()))
                .beforeTestMethod(e -> delimit(group, e.testClass.getName() + "." + e.method.getName()));
    }

    private static Void delimit(String group, String name)
    {
        System.out.println("----- [" + group + "] starting " + name + " -----");
        return null;
    }
}
