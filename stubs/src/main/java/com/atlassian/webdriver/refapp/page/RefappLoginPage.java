// Stand-in for the reference application's login page: its form's user field is os_username.
package com.atlassian.webdriver.refapp.page;

import com.atlassian.pageobjects.Page;
import com.atlassian.webdriver.pageobjects.page.WebDriverPage;

public class RefappLoginPage extends WebDriverPage
{
    public RefappLoginPage()
    {
        super("/plugins/servlet/login");
    }

    public <M extends Page> M login(String username, String password, Class<M> nextPage, Object... args)
    {
        return submitPassword("os_username", username, password, nextPage, args);
    }
}
