// Stand-in for Confluence's login page: its form's user field is os_username.
package com.atlassian.confluence.webdriver.pageobjects.page;

import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.pageobjects.Page;
import com.atlassian.webdriver.pageobjects.page.WebDriverPage;

public class ConfluenceLoginPage extends WebDriverPage
{
    public ConfluenceLoginPage()
    {
        super("/login.action");
    }

    public <M extends Page> M login(UserWithDetails user, Class<M> nextPage, Object... args)
    {
        return login(user.getUsername(), user.getPassword(), nextPage, args);
    }

    public <M extends Page> M login(String username, String password, Class<M> nextPage, Object... args)
    {
        return submitPassword("os_username", username, password, nextPage, args);
    }
}
