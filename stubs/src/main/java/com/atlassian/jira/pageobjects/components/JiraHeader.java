// Stand-in for Jira's page header; the subclass supplies the web sudo banner and the logout. A page names
// its logged-in user in its ajs-remote-user meta tag.
package com.atlassian.jira.pageobjects.components;

import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.component.WebSudoBanner;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;

import javax.inject.Inject;

import org.openqa.selenium.By;

public abstract class JiraHeader
{
    @Inject
    protected PageElementFinder elementFinder;

    public abstract WebSudoBanner getWebSudoBanner();

    public abstract <M extends Page> M logout(Class<M> nextPage);

    public boolean isLoggedIn()
    {
        PageElement user = elementFinder.find(By.cssSelector("meta[name=ajs-remote-user]"));
        return user.isPresent() && !user.getAttribute("content").isEmpty();
    }
}
