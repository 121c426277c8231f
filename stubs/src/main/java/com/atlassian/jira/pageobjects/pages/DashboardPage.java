// Stand-in for Jira's dashboard; the subclass supplies its header.
package com.atlassian.jira.pageobjects.pages;

import com.atlassian.jira.pageobjects.components.JiraHeader;
import com.atlassian.webdriver.pageobjects.page.WebDriverPage;

public abstract class DashboardPage extends WebDriverPage
{
    protected DashboardPage()
    {
        super("/secure/Dashboard.jspa");
    }

    public abstract JiraHeader getHeader();
}
