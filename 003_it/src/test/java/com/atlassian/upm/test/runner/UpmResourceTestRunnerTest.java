/*
 * Runs nested UpmResourceTestBase subclasses through JUnitCore with the testGroup system property
 * set. It checks that @TestGroups patterns on a method or a class skip non-matching tests as
 * assumption failures, and that the base class supplies REST operations to the tests that do run.
 */
package com.atlassian.upm.test.runner;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.test.UpmResourceTestBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class UpmResourceTestRunnerTest
{
    @After
    public void clearTestGroup()
    {
        // testGroup is JVM-wide and is read by the runner, so it must not carry over into other
        // tests.
        System.clearProperty("testGroup");
    }

    @Test
    public void runsTheRunningGroupsTestsEachWithOpenChanges()
    {
        System.setProperty("testGroup", "refapp-v1");

        Result result = JUnitCore.runClasses(Suite.class);

        // Both methods count as run; jiraOnly's "jira*" pattern does not match refapp-v1, so it
        // ends as an assumption failure instead of throwing its AssertionError.
        assertEquals(2, result.getRunCount());
        assertEquals(1, result.getAssumptionFailureCount());
        assertEquals(result.getFailures().toString(), 0, result.getFailureCount());
        // runs() saw the operations set, so null here shows the base class clears them once the
        // class has finished.
        assertNull(UpmResourceTestBase.asSysadmin.ops);
    }

    @Test
    public void skipsAClassOutsideTheRunningGroup()
    {
        System.setProperty("testGroup", "jira-v7");

        Result result = JUnitCore.runClasses(RefappSuite.class);

        // The class-level "refapp*" pattern does not match jira-v7, so the whole class is skipped:
        // no method counts as run, and the skip shows up as one assumption failure.
        assertEquals(0, result.getRunCount());
        assertEquals(1, result.getAssumptionFailureCount());
    }

    public static class Suite extends UpmResourceTestBase
    {
        @Test
        public void runs()
        {
            assertNotNull(asSysadmin.ops);
            assertNotNull(asAnonymous.ops);
        }

        @Test
        @TestGroups(value = "jira*", reason = "jira only")
        public void jiraOnly()
        {
            throw new AssertionError("run outside its group");
        }
    }

    @TestGroups("refapp*")
    public static class RefappSuite extends UpmResourceTestBase
    {
        @Test
        public void refappOnly()
        {
            throw new AssertionError("run outside its group");
        }
    }
}
