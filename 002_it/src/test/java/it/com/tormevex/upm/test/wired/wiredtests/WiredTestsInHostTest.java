package it.com.tormevex.upm.test.wired.wiredtests;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs a wired test as the host stand-in would, through its runner and the plug-in's components.
 */
public class WiredTestsInHostTest
{
    @Test
    public void hostLicenseManagerWiredTestPasses()
    {
        Result result = JUnitCore.runClasses(WiredTestHostLicenseManagerWiredTest.class);

        assertTrue(String.valueOf(result.getFailures()), result.wasSuccessful());
        // Exactly one test must run, so an empty or unfound test class cannot pass unnoticed.
        assertEquals(1, result.getRunCount());
    }
}
