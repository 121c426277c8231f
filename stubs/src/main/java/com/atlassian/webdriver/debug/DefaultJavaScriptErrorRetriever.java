// Stand-in for the maker's WebDriver library: reads the JavaScript errors from the browser's console log
// (its SEVERE entries, less the failed resource loads). Reading empties the log, so each error is reported once.
package com.atlassian.webdriver.debug;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.logging.LogType;

public class DefaultJavaScriptErrorRetriever
{
    private final Supplier<? extends WebDriver> webDriver;

    public DefaultJavaScriptErrorRetriever(Supplier<? extends WebDriver> webDriver)
    {
        this.webDriver = webDriver;
    }

    public Iterable<JavaScriptErrorInfo> getErrors()
    {
        List<JavaScriptErrorInfo> errors = new ArrayList<>();
        for (LogEntry entry : webDriver.get().manage().logs().get(LogType.BROWSER))
        {
            if (entry.getLevel().intValue() >= Level.SEVERE.intValue() && !entry.getMessage().contains("Failed to load resource"))
            {
                errors.add(new JavaScriptErrorInfo(entry.getMessage()));
            }
        }
        return errors;
    }
}
