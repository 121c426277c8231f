// Stand-in for Jira's logout page, which asks to confirm the logout.
package com.atlassian.jira.pageobjects.pages;

import com.atlassian.webdriver.pageobjects.page.WebDriverPage;

import org.openqa.selenium.By;

public class LogoutPage extends WebDriverPage
{
    public LogoutPage()
    {
        super("/secure/Logout!default.jspa");
    }

    public LogoutPage confirmLogout()
    {
        elementFinder.find(By.cssSelector("form [type=submit]")).click();
        return this;
    }
}
