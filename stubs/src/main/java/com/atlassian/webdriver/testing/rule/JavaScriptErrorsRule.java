// Stand-in for the maker's WebDriver test rules: reports the JavaScript errors that the browser logged
// during a test, and fails the test on them unless failOnJavaScriptErrors(false). Errors logged before the
// test are dropped. A test that started no browser is left alone.
package com.atlassian.webdriver.testing.rule;

import com.atlassian.webdriver.browsers.WebDriverBrowserAutoInstall;
import com.atlassian.webdriver.debug.DefaultJavaScriptErrorRetriever;
import com.atlassian.webdriver.debug.JavaScriptErrorInfo;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class JavaScriptErrorsRule implements TestRule
{
    private DefaultJavaScriptErrorRetriever errorRetriever = new DefaultJavaScriptErrorRetriever(WebDriverBrowserAutoInstall.driverSupplier());
    private boolean failOnJavaScriptErrors = true;

    public JavaScriptErrorsRule errorRetriever(DefaultJavaScriptErrorRetriever errorRetriever)
    {
        this.errorRetriever = errorRetriever;
        return this;
    }

    public JavaScriptErrorsRule failOnJavaScriptErrors(boolean failOnJavaScriptErrors)
    {
        this.failOnJavaScriptErrors = failOnJavaScriptErrors;
        return this;
    }

    @Override
    public Statement apply(final Statement base, final Description description)
    {
        return new Statement()
        {
            @Override
            public void evaluate() throws Throwable
            {
                if (WebDriverBrowserAutoInstall.isStarted())
                {
                    errorRetriever.getErrors();
                }
                base.evaluate();
                if (!WebDriverBrowserAutoInstall.isStarted())
                {
                    return;
                }
                List<JavaScriptErrorInfo> errors = ImmutableList.copyOf(errorRetriever.getErrors());
                if (!errors.isEmpty())
                {
                    String report = "JavaScript errors during " + description.getDisplayName() + ":\n  " + errors.stream()
                            .map(JavaScriptErrorInfo::getMessage).collect(Collectors.joining("\n  "));
                    System.err.println(report);
                    if (failOnJavaScriptErrors)
                    {
                        throw new AssertionError(report);
                    }
                }
            }
        };
    }
}
