/*
 * Factory methods for the JUnit rules these tests use: page state, REST tester scoping, REST setup
 * and JavaScript errors. The error rule reads errors from the auto-installed WebDriver, drops any
 * whose message matches a listed pattern and is set not to fail tests.
 */
package com.atlassian.upm.test.rule;

import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.RestTesterState;
import com.atlassian.webdriver.browsers.WebDriverBrowserAutoInstall;
import com.atlassian.webdriver.debug.DefaultJavaScriptErrorRetriever;
import com.atlassian.webdriver.debug.JavaScriptErrorInfo;
import com.atlassian.webdriver.testing.rule.JavaScriptErrorsRule;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.regex.Pattern;

import org.junit.rules.TestRule;
import org.openqa.selenium.WebDriver;

public abstract class TestRules
{

    /**
     * Each pattern is searched for anywhere in a message (find, not a full match), and one hit is
     * enough to drop the error. Brackets and the like are escaped so they match literally.
     */
    private static final Pattern[] JS_ERRORS_TO_IGNORE = {
            Pattern.compile("mutating the \\[\\[Prototype\\]\\] of an object"),
            Pattern.compile("//# sourceMappingURL, but already has one"),
            Pattern.compile("Permission denied to access property \"type\""),
            Pattern.compile("AJS\\.Cookie is undefined"),
            Pattern.compile("No jira/newsletter/signuptip"),
    };
    
    public static PageStateRule pageStateRule(PageState<?> pageState)
    {
        // Reloads for every test by default; call reloadForEachTest(false) on the result to only
        // prepare the state instead.
        return new PageStateRule(pageState, true);
    }

    public static TestRule restTesterRule(RestTesterState testerState)
    {
        return new RestTesterRule(testerState);
    }
    
    /**
     * The overload is chosen by task type: an undoable task gets a rule that restores state
     * afterwards, a non-undoable one only runs before.
     */
    public static TestRule setupRule(RestTesterState testerState, final RestTester.UnsafeTestTask task)
    {
        return new RestTesterSetupRule(testerState, task);
    }
    
    public static TestRule setupRule(RestTesterState testerState, final RestTester.NonUndoableTestTask task)
    {
        return new RestTesterNonUndoableSetupRule(testerState, task);
    }

    public static TestRule javascriptErrorsRule()
    {
        return new JavaScriptErrorsRule()
                .errorRetriever(new RegexFilteredErrorRetriever(WebDriverBrowserAutoInstall.driverSupplier()::get, JS_ERRORS_TO_IGNORE))
                .failOnJavaScriptErrors(false);
    }

    private static class RegexFilteredErrorRetriever extends DefaultJavaScriptErrorRetriever
    {
        private ImmutableList<Pattern> regexes;

        public RegexFilteredErrorRetriever(Supplier<? extends WebDriver> webDriver, Pattern... regexes)
        {
            super(webDriver::get);
            this.regexes = ImmutableList.copyOf(regexes);
        }

        @Override
        public Iterable<JavaScriptErrorInfo> getErrors()
        {
            // Iterables.filter is lazy; copying it into a list runs the predicate once per error
            // and returns a fixed snapshot.
            return ImmutableList.copyOf(Iterables.filter(super.getErrors(), new Predicate<JavaScriptErrorInfo>() {
                @Override
                public boolean apply(JavaScriptErrorInfo e)
                {
                    for (Pattern p : regexes)
                    {
                        if (p.matcher(e.getMessage()).find())
                        {
                            return false;
                        }
                    }
                    return true;
                }
            }));
        }

    }
}
