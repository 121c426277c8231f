// Stand-in for Bitbucket's project list page.
package com.atlassian.webdriver.bitbucket.page;

public class ProjectListPage extends AbstractPage
{
    public ProjectListPage()
    {
        super("/projects");
    }
}
