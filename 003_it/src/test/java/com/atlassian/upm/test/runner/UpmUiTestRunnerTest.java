/*
 * Checks how UpmUiTestRunner chooses the tested product. With testGroup refapp-v1 and the single
 * instance id refapp, it injects a RefappTestedProduct into a static @Inject field and keeps the
 * same object in UpmUiTestState. It also calls UpmUiModule.getTestedProduct directly, to check
 * that a blank group and a comma-separated list of instance ids are each refused with an
 * IllegalArgumentException.
 */
package com.atlassian.upm.test.runner;

import com.atlassian.pageobjects.TestedProduct;
import com.atlassian.upm.test.UpmUiTestState;
import com.atlassian.webdriver.pageobjects.WebDriverTester;
import com.atlassian.webdriver.refapp.RefappTestedProduct;

import javax.inject.Inject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UpmUiTestRunnerTest
{
    @After
    public void clearSettings()
    {
        System.clearProperty("testGroup");
        // Both properties are read by the runner and shared across the JVM, so both are cleared
        // after every test.
        System.clearProperty("testGroup.instanceIds");
    }

    @Test
    public void injectsTheProductThatTheRunningTestGroupNames()
    {
        System.setProperty("testGroup", "refapp-v1");
        System.setProperty("testGroup.instanceIds", "refapp");

        Result result = JUnitCore.runClasses(UiSuite.class);

        // The failure list is the assertion message, so a setup the runner refused shows its cause
        // when the count is off.
        assertEquals(result.getFailures().toString(), 1, result.getRunCount());
        assertTrue(result.wasSuccessful());
        assertTrue(UiSuite.injected instanceof RefappTestedProduct);
        // assertSame rather than assertEquals: the injected product and the shared state must be
        // one object.
        assertSame(UiSuite.injected, UpmUiTestState.getProduct());
    }

    @Test
    public void blankTestGroupIsRefused()
    {
        System.setProperty("testGroup.instanceIds", "refapp");
        assertRefused(" ", "Invalid test group");
    }

    @Test
    public void severalInstanceIdsAreRefused()
    {
        System.setProperty("testGroup.instanceIds", "refapp,jira");
        // The prefix has to match the runner's message exactly as it is spelled there.
        assertRefused("refapp-v1", "Ambigous instance Ids");
    }

    private static void assertRefused(String testGroup, String message)
    {
        try
        {
            new UpmUiTestRunner.UpmUiModule().getTestedProduct(testGroup);
            fail("expected " + message);
        }
        catch (IllegalArgumentException e)
        {
            // startsWith fixes only the start of the message and leaves the rest free.
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @RunWith(UpmUiTestRunner.class)
    public static class UiSuite
    {
        /**
         * Static, so the test can read it after JUnitCore has run the class and dropped its
         * instance.
         */
        @Inject
        static TestedProduct<WebDriverTester> injected;

        @Test
        public void runs()
        {
        }
    }
}
