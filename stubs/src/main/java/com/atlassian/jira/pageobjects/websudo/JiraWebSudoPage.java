// Stand-in for Jira's web sudo page: it takes the password again, then leads on to its destination.
package com.atlassian.jira.pageobjects.websudo;

import com.atlassian.pageobjects.Page;
import com.atlassian.webdriver.pageobjects.page.WebDriverPage;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class JiraWebSudoPage extends WebDriverPage
{
    public JiraWebSudoPage(String destination)
    {
        super("/secure/admin/WebSudoAuthenticate!default.jspa?webSudoDestination=" + URLEncoder.encode(destination, StandardCharsets.UTF_8));
    }

    public <T extends Page> T authenticate(String password, Class<T> targetPage, Object... args)
    {
        return submitPassword(null, null, password, targetPage, args);
    }
}
