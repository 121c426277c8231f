/*
 * Confluence form of the query-string login page. getUrl points at /login.action with the
 * constructor's credentials and destination. The two login methods ignore those fields: they open
 * the standard Confluence login form and submit either the given credentials or the fixed
 * admin/admin pair.
 */
package com.atlassian.upm.test.login;

import com.atlassian.confluence.webdriver.pageobjects.page.ConfluenceLoginPage;
import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.PageBinder;

import javax.inject.Inject;

public class ConfluenceFastLoginPage extends FastLoginPage
{
    @Inject
    private PageBinder binder;

    public ConfluenceFastLoginPage(final String username, final String password, final String url)
    {
        super("/login.action", username, password, url);
    }

    @Override
    public <M extends Page> M login(final String username, final String password, Class<M> nextPage)
    {
        return binder.navigateToAndBind(ConfluenceLoginPage.class).login(username, password, nextPage);
    }

    @Override
    public <M extends Page> M loginAsSysAdmin(final Class<M> nextPage)
    {
        return binder.navigateToAndBind(ConfluenceLoginPage.class).login("admin", "admin", nextPage);
    }
}
