package com.atlassian.upm.test;

import com.atlassian.integrationtesting.runner.TestGroupRunner;

/**
 * Which product the running test group (the testGroup setting, such as "jira-v7") tests.
 */
public abstract class UpmTestGroups
{
    public static boolean isJiraRunning()
    {
        return isRunning("jira");
    }

    public static boolean isConfluenceRunning()
    {
        return isRunning("confluence");
    }

    private static boolean isRunning(String product)
    {
        // A prefix test: "jira-v7" counts as Jira. An unset group is "" and matches neither
        // product.
        return System.getProperty(TestGroupRunner.RUNNING_TEST_GROUP, "").startsWith(product);
    }
}
