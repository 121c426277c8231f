// Stand-in for the maker's WebDriver test rules: when a test (or, as a class rule, a test class) fails
// while the browser runs, saves a PNG of the browser's page as target/screenshots/<test>.png.
package com.atlassian.webdriver.testing.rule;

import com.atlassian.webdriver.browsers.WebDriverBrowserAutoInstall;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;

public class WebDriverScreenshotRule implements TestRule
{
    @Override
    public Statement apply(final Statement base, final Description description)
    {
        return new Statement()
        {
            @Override
            public void evaluate() throws Throwable
            {
                try
                {
                    base.evaluate();
                }
                catch (Throwable failure)
                {
                    if (WebDriverBrowserAutoInstall.isStarted())
                    {
                        save(description, failure);
                    }
                    throw failure;
                }
            }
        };
    }

    private static void save(Description description, Throwable failure)
    {
        String name = description.getDisplayName().replaceAll("[^A-Za-z0-9_.-]+", "_");
        Path file = Paths.get("target", "screenshots", name + ".png");
        try
        {
            byte[] png = ((TakesScreenshot) WebDriverBrowserAutoInstall.driverSupplier().get()).getScreenshotAs(OutputType.BYTES);
            Files.createDirectories(file.getParent());
            Files.write(file, png);
            System.err.println("Screenshot of the failed " + description.getDisplayName() + ": " + file.toAbsolutePath());
        }
        catch (IOException | RuntimeException e)
        {
            failure.addSuppressed(e);
        }
    }
}
