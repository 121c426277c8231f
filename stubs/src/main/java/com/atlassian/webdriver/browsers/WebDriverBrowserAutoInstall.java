// Stand-in for the maker's WebDriver library's browser auto-install: downloads nothing, but starts the
// machine's headless Chromium through its ChromeDriver, once, when the driver is first asked for, and quits
// it when the JVM ends. Paths: system properties webdriver.chrome.driver (default /usr/bin/chromedriver)
// and webdriver.chrome.binary (default /usr/bin/chromium).
package com.atlassian.webdriver.browsers;

import java.io.File;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;

public final class WebDriverBrowserAutoInstall
{
    private static WebDriver driver;

    private WebDriverBrowserAutoInstall()
    {
    }

    public static Supplier<WebDriver> driverSupplier()
    {
        return WebDriverBrowserAutoInstall::driver;
    }

    /**
     * Whether the browser has been started, so that rules can leave alone a test that used none.
     */
    public static synchronized boolean isStarted()
    {
        return driver != null;
    }

    private static synchronized WebDriver driver()
    {
        if (driver == null)
        {
            ChromeOptions options = new ChromeOptions();
            options.setBinary(System.getProperty("webdriver.chrome.binary", "/usr/bin/chromium"));
            options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage", "--no-first-run",
                    "--disable-background-networking", "--disable-component-update", "--disable-sync");
            // The browser's console log carries the page's JavaScript errors.
            LoggingPreferences logs = new LoggingPreferences();
            logs.enable(LogType.BROWSER, Level.ALL);
            options.setCapability(ChromeOptions.LOGGING_PREFS, logs);
            ChromeDriverService service = new ChromeDriverService.Builder()
                    .usingDriverExecutable(new File(System.getProperty("webdriver.chrome.driver", "/usr/bin/chromedriver")))
                    .build();
            WebDriver started = new ChromeDriver(service, options);
            Runtime.getRuntime().addShutdownHook(new Thread(started::quit));
            driver = started;
        }
        return driver;
    }
}
