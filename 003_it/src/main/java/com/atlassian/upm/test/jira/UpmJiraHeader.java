/*
 * Jira header whose logout goes through the logout page only when a user is logged in, then
 * returns the requested next page.
 */
package com.atlassian.upm.test.jira;

import com.atlassian.jira.pageobjects.components.JiraHeader;
import com.atlassian.jira.pageobjects.pages.LogoutPage;
import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.component.WebSudoBanner;

import javax.inject.Inject;

import org.apache.commons.lang3.NotImplementedException;

public class UpmJiraHeader extends JiraHeader {

    @Inject
    PageBinder pageBinder;

    @Override
    public WebSudoBanner getWebSudoBanner() {
        // Calling this always throws NotImplementedException.
        throw new NotImplementedException(getClass().getName() + ".getWebSudoBanner()");
    }

    @Override
    public <M extends Page> M logout(Class<M> nextPage) {
        if (isLoggedIn()) {
            pageBinder.navigateToAndBind(LogoutPage.class).confirmLogout();
        }

        // A LogoutPage class or subtype is bound to the current page as it is, while any other
        // class is navigated to first and then bound.
        return (LogoutPage.class).isAssignableFrom(nextPage) ? pageBinder.bind(nextPage, new Object[0]) : pageBinder.navigateToAndBind(nextPage, new Object[0]);
    }
}
