/*
 * Loads a page in the local headless browser that throws two JavaScript errors, running the load
 * inside TestRules.javascriptErrorsRule. System.err is captured to check that the rule reports the
 * real error, leaves out the one whose text it lists to drop, and lets the test pass.
 */
package com.atlassian.upm.test.rule;

import com.atlassian.webdriver.browsers.WebDriverBrowserAutoInstall;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;

/**
 * Needs the machine's headless Chromium (see README).
 */
public class TestRulesTest
{
    @Test
    public void javascriptErrorsRuleDropsTheListedErrorsAndReportsOthersWithoutFailing() throws Throwable
    {
        // A data: URL needs no server, and each setTimeout throws its error separately after the
        // script ends, so both surface as uncaught page errors.
        final String page = "data:text/html,<script>setTimeout(function(){throw new Error('AJS.Cookie is undefined')},0);"
                + "setTimeout(function(){throw new Error('a real failure')},0);</script>";
        Statement loadPage = new Statement()
        {
            @Override
            public void evaluate() throws Throwable
            {
                WebDriverBrowserAutoInstall.driverSupplier().get().get(page);
                // Waits so that both timeouts have fired before evaluate returns.
                Thread.sleep(500);
            }
        };
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream systemErr = System.err;
        // Autoflush is on so every line reaches the buffer; the original stream is kept so finally
        // can restore it even if evaluate throws.
        System.setErr(new PrintStream(err, true, "UTF-8"));
        try
        {
            // No exception is expected here: if the rule failed the test over the reported error,
            // this call would throw and this test would fail.
            TestRules.javascriptErrorsRule().apply(loadPage, Description.createTestDescription(TestRulesTest.class, "page")).evaluate();
        }
        finally
        {
            System.setErr(systemErr);
        }

        String report = err.toString(StandardCharsets.UTF_8.name());
        assertThat(report, containsString("a real failure"));
        assertThat(report, not(containsString("AJS.Cookie")));
    }
}
