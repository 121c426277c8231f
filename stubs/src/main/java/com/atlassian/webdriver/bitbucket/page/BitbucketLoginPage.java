// Stand-in for Bitbucket's login page: its form's user field is j_username. Binding waits for that field;
// a browser that is already logged in (not on this page) goes straight on to the next page.
package com.atlassian.webdriver.bitbucket.page;

import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.query.Poller;

import org.openqa.selenium.By;

public class BitbucketLoginPage extends AbstractPage
{
    public BitbucketLoginPage()
    {
        super("/login");
    }

    @WaitUntil
    public void doWait()
    {
        Poller.waitUntilTrue(elementFinder.find(By.name("j_username")).timed().isPresent());
    }

    public <M extends Page> M login(String username, String password, Class<M> nextPage, Object... args)
    {
        if (!isOnPage(driver, this))
        {
            return pageBinder.navigateToAndBind(nextPage, args);
        }
        return submitPassword("j_username", username, password, nextPage, args);
    }
}
