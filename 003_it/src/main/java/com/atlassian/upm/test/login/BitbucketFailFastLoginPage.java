/*
 * Replaces the login page's wait with a poll that accepts any of three outcomes. On each tick it
 * first checks for the login page: once its username field is present, it runs the inherited wait
 * and stops. Failing that, it stops if the browser is on the project list or dashboard page.
 * Otherwise it polls again until the configured timeouts run out.
 */
package com.atlassian.upm.test.login;

import com.atlassian.pageobjects.DelayedBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.Queries;
import com.atlassian.webdriver.bitbucket.page.AbstractPage;
import com.atlassian.webdriver.bitbucket.page.BitbucketLoginPage;
import com.atlassian.webdriver.bitbucket.page.DashboardPage;
import com.atlassian.webdriver.bitbucket.page.ProjectListPage;
import com.google.common.base.Supplier;

import org.hamcrest.Matchers;
import org.openqa.selenium.By;

/**
 * Bitbucket login page that also stops waiting when the browser is already on the project list or dashboard.
 */
public class BitbucketFailFastLoginPage extends BitbucketLoginPage
{
    @WaitUntil
    @Override
    public void doWait()
    {
        final BitbucketLoginPage loginPage = this;
        final DelayedBinder<ProjectListPage> projectListPage = pageBinder.delayedBind(ProjectListPage.class);
        final DelayedBinder<DashboardPage> dashboardPage = pageBinder.delayedBind(DashboardPage.class);

        Poller.waitUntil(Queries.forSupplier(timeouts, new Supplier<Boolean>()
        {
            @Override
            public Boolean get()
            {
                // Requiring the j_username field as well as the page match means the inherited
                // wait only starts once the form itself has appeared.
                if (AbstractPage.isOnPage(driver, loginPage) && elementFinder.find(By.name("j_username")).isPresent())
                {
                    BitbucketFailFastLoginPage.super.doWait();
                    return true;
                }
                else if (AbstractPage.isOnPage(driver, projectListPage.get()) || AbstractPage.isOnPage(driver, dashboardPage.get()))
                {
                    // Already past login, so the inherited wait is skipped.
                    return true;
                }
                return false;
            }
        }), Matchers.is(true));

    }
}
