/*
 * Logs a browser into whichever product a test drives, and ends that session again.
 * loginWithAndBind picks a flow by the product's runtime type. Jira and Confluence can pass
 * through their admin re-authentication page before binding the requested page, Bitbucket uses the
 * wait-tolerant login page and Refapp its plain login page. Any other product is rejected. logout
 * first tries a product-specific logout page, then always clears cookies and leaves the page
 * through the driver.
 */
package com.atlassian.upm.test.login;

import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.confluence.webdriver.pageobjects.page.ConfluenceLoginPage;
import com.atlassian.confluence.webdriver.pageobjects.page.DefaultLogoutPage;
import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.jira.pageobjects.pages.JiraLoginPage;
import com.atlassian.jira.pageobjects.websudo.JiraWebSudoPage;
import com.atlassian.pageobjects.DelayedBinder;
import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.TestedProduct;
import com.atlassian.upm.test.confluence.UpmConfluenceWebSudoPage;
import com.atlassian.webdriver.bitbucket.BitbucketTestedProduct;
import com.atlassian.webdriver.bitbucket.page.DoLogoutPage;
import com.atlassian.webdriver.pageobjects.WebDriverTester;
import com.atlassian.webdriver.refapp.RefappTestedProduct;
import com.atlassian.webdriver.refapp.page.RefappLoginPage;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

public class FastLoginUtil
{
    /**
     * The admin flag only changes the Jira and Confluence flows; Bitbucket and Refapp ignore it.
     * params go to every bind of pageClass.
     */
    public static <P extends Page> P loginWithAndBind(TestedProduct<WebDriverTester> product, String username, String password,
            boolean admin, Class<P> pageClass, Object... params)
    {
        final PageBinder binder = product.getPageBinder();
        if (product instanceof JiraTestedProduct)
        {
            if (admin)
            {
                // The delayed binder is used here only to get a page object whose URL becomes the
                // destination after re-authentication.
                DelayedBinder<P> delayedBinder = binder.delayedBind(pageClass, params);
                String url = delayedBinder.get().getUrl();
                // Login lands on the web-sudo page carrying that URL; authenticate re-enters the
                // same password there and then binds pageClass.
                return product.visit(JiraLoginPage.class)
                        .login(username, password, JiraWebSudoPage.class, url).authenticate(password, pageClass, params);
            }
            else
            {
                return product.visit(JiraLoginPage.class).login(username, password, pageClass, params);
            }
        }
        else if (product instanceof ConfluenceTestedProduct)
        {
            // Confluence login takes a user model, built from the username given twice and the
            // password, with the other two arguments null.
            UserWithDetails user = new UserWithDetails(null, username, username, password, null);
            if (admin)
            {
                DelayedBinder<P> delayedBinder = binder.delayedBind(pageClass, params);
                String url = delayedBinder.get().getUrl();
                // Same shape as the Jira branch: login goes to the Confluence web-sudo page, and
                // confirm re-enters the password before binding pageClass.
                return product.visit(ConfluenceLoginPage.class)
                        .login(user, UpmConfluenceWebSudoPage.class, url).confirm(password, pageClass, params);
            }
            else
            {
                return product.visit(ConfluenceLoginPage.class).login(user, pageClass, params);
            }
        }
        else if (product instanceof BitbucketTestedProduct)
        {
            // navigateToAndBind runs BitbucketFailFastLoginPage's wait, so binding also completes
            // if the browser is already on the project list or dashboard.
            return binder.navigateToAndBind(BitbucketFailFastLoginPage.class).login(username, password, pageClass, params);
        }
        else if (product instanceof RefappTestedProduct)
        {
            return product.visit(RefappLoginPage.class).login(username, password, pageClass, params);
        }
        // Reached only when no product type above matched; the message names the product's class.
        throw new IllegalArgumentException("Do not know how to login in this application: " + product.getClass());
    }

    public static void logout(TestedProduct<WebDriverTester> product)
    {
        // Any failure from a product logout page is swallowed, and the driver-level logout below
        // still runs. Jira and Refapp have no product step here.
        try
        {
            if (product instanceof ConfluenceTestedProduct)
            {
                product.visit(DefaultLogoutPage.class);
            }
            else if (product instanceof BitbucketTestedProduct)
            {
                product.getPageBinder().navigateToAndBind(DoLogoutPage.class);
            }
        }
        catch (Exception e)
        {
            //ignore
        }

        logout(product.getTester().getDriver());
    }

    /**
     * Do some magic to ensure they are logged out.
     * @param driver the WebDriver
     */
    public static void logout(WebDriver driver) {
        // Deleting cookies drops the session cookies, so the next visit is unauthenticated.
        driver.manage().deleteAllCookies();
        // Disable any "leave this page" prompt so that navigating away is not blocked
        ((JavascriptExecutor) driver).executeScript("window.onbeforeunload = function(e){};");
        // Leaving for about:blank after the handler is blanked means no unload prompt can stop the
        // navigation.
        driver.navigate().to("about:blank");

    }
}
