package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;

import org.junit.BeforeClass;

/**
 * Runs all tests from SafeModeEnteredTest again after a page reload.
 */
@TestGroups(excludes = { "bamboo*", "fecru*", "stash-v1.2", "stash-v1.3", "stash-v2.0" }, reason = "UPM-1183 ui tests are disabled for bamboo and fecru + UPM-2867")
public class SafeModeEnteredWithReloadTest extends SafeModeEnteredTest
{
    // JUnit runs the superclass @BeforeClass first, so this reload comes after safe mode is
    // entered.
    @BeforeClass
    public static void refreshPage()
    {
        testPage.reload();
    }
}
