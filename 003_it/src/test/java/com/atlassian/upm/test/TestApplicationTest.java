/*
 * Checks that the fake application's evaluation licence is read only from a system property. With
 * the property absent, the getter throws an IllegalStateException whose message names the
 * property; once the property is set, the getter returns its value unchanged.
 */
package com.atlassian.upm.test;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TestApplicationTest
{
    private static final String SETTING = "license.fake-application.eval";

    @After
    public void clearSetting()
    {
        // System properties are shared by the whole JVM, so leaving this one set would hand a
        // licence to later tests in the same run.
        System.clearProperty(SETTING);
    }

    @Test
    public void licencesComeOnlyFromTheirSettings()
    {
        try
        {
            TestApplication.FAKE_APPLICATION.getEvalTimebombLicense();
            fail("a licence that no setting holds");
        }
        catch (IllegalStateException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains(SETTING));
        }

        System.setProperty(SETTING, "given licence");
        assertEquals("given licence", TestApplication.FAKE_APPLICATION.getEvalTimebombLicense());
    }
}
