// Stand-in for Jira's administration home page.
package com.atlassian.jira.pageobjects.pages;

import com.atlassian.pageobjects.page.AdminHomePage;
import com.atlassian.webdriver.pageobjects.page.WebDriverPage;

public class JiraAdminHomePage extends WebDriverPage implements AdminHomePage
{
    public JiraAdminHomePage()
    {
        super("/secure/admin");
    }
}
