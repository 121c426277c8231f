// Stand-in for Jira's login page: its form's user field is os_username.
package com.atlassian.jira.pageobjects.pages;

import com.atlassian.pageobjects.Page;
import com.atlassian.webdriver.pageobjects.page.WebDriverPage;

public class JiraLoginPage extends WebDriverPage
{
    public JiraLoginPage()
    {
        super("/login.jsp");
    }

    public <M extends Page> M login(String username, String password, Class<M> nextPage, Object... args)
    {
        return submitPassword("os_username", username, password, nextPage, args);
    }
}
