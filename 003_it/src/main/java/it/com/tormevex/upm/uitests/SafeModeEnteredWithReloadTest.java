package it.com.tormevex.upm.uitests;

import org.junit.BeforeClass;

/**
 * Runs the same test methods as SafeModeEnteredTest, but reloads the page once before the tests run.
 */
public class SafeModeEnteredWithReloadTest extends SafeModeEnteredTest
{
    /**
     * Class rules wrap this, so the reload hits a page already in safe mode.
     */
    @BeforeClass
    public static void refreshPage()
    {
        testPage.reload();
    }
}
