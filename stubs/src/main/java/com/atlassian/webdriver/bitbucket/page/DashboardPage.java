// Stand-in for Bitbucket's dashboard page.
package com.atlassian.webdriver.bitbucket.page;

public class DashboardPage extends AbstractPage
{
    public DashboardPage()
    {
        super("/dashboard");
    }
}
