// Stand-in for Confluence's logout page.
package com.atlassian.confluence.webdriver.pageobjects.page;

import com.atlassian.webdriver.pageobjects.page.WebDriverPage;

public class DefaultLogoutPage extends WebDriverPage
{
    public DefaultLogoutPage()
    {
        super("/logout.action");
    }
}
