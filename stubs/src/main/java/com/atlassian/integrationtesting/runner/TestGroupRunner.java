// Stand-in for the maker's integration-testing library: skips (as a failed JUnit assumption) a
// test class or method whose @TestGroups leaves out the running test group, which the system
// property "testGroup" names.
package com.atlassian.integrationtesting.runner;

import java.lang.reflect.AnnotatedElement;

import org.junit.AssumptionViolatedException;

public final class TestGroupRunner
{
    public static final String RUNNING_TEST_GROUP = "testGroup";

    private TestGroupRunner()
    {
    }

    public static CompositeTestRunner.Composer compose()
    {
        return CompositeTestRunner.compose()
                .beforeTestClass(e -> assumeInGroup(e.testClass.getJavaClass()))
                .beforeTestMethod(e -> assumeInGroup(e.method.getMethod()));
    }

    static Void assumeInGroup(AnnotatedElement element)
    {
        TestGroups groups = element.getAnnotation(TestGroups.class);
        String running = System.getProperty(RUNNING_TEST_GROUP, "");
        if (groups != null && !runsIn(groups, running))
        {
            throw new AssumptionViolatedException("not run in test group '" + running + "' " + groups.reason());
        }
        return null;
    }

    static boolean runsIn(TestGroups groups, String running)
    {
        return (groups.value().length == 0 || matchesAny(groups.value(), running))
                && !matchesAny(groups.excludes(), running);
    }

    private static boolean matchesAny(String[] patterns, String group)
    {
        for (String p : patterns)
        {
            if (p.endsWith("*") ? group.startsWith(p.substring(0, p.length() - 1)) : group.equals(p))
            {
                return true;
            }
        }
        return false;
    }
}
