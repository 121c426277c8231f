// Stand-in for the maker's WebDriver library: the tester that a tested product drives its browser through.
// The browser is the shared one of WebDriverBrowserAutoInstall, started when getDriver is first called.
package com.atlassian.webdriver.pageobjects;

import com.atlassian.webdriver.browsers.WebDriverBrowserAutoInstall;

import org.openqa.selenium.WebDriver;

public class WebDriverTester
{
    public WebDriver getDriver()
    {
        return WebDriverBrowserAutoInstall.driverSupplier().get();
    }
}
