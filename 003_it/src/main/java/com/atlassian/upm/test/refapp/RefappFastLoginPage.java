/*
 * Refapp form of the query-string login page, with getUrl aimed at /plugins/servlet/login plus the
 * constructor's credentials and destination. login and loginAsSysAdmin ignore those: they open the
 * plain Refapp login page and submit the given credentials, or admin/admin.
 */
package com.atlassian.upm.test.refapp;

import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.upm.test.login.FastLoginPage;
import com.atlassian.webdriver.refapp.page.RefappLoginPage;

import javax.inject.Inject;

public class RefappFastLoginPage extends FastLoginPage
{
    @Inject
    private PageBinder binder;

    public RefappFastLoginPage(final String username, final String password, final String url)
    {
        super("/plugins/servlet/login", username, password, url);
    }

    @Override
    public <M extends Page> M login(final String username, final String password, Class<M> nextPage)
    {
        return binder.navigateToAndBind(RefappLoginPage.class).login(username, password, nextPage);
    }

    @Override
    public <M extends Page> M loginAsSysAdmin(final Class<M> nextPage)
    {
        return binder.navigateToAndBind(RefappLoginPage.class).login("admin", "admin", nextPage);
    }
}
