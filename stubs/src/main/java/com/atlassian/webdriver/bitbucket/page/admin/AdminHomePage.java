// Stand-in for Bitbucket's administration home page.
package com.atlassian.webdriver.bitbucket.page.admin;

import com.atlassian.webdriver.bitbucket.page.AbstractPage;

public class AdminHomePage extends AbstractPage implements com.atlassian.pageobjects.page.AdminHomePage
{
    public AdminHomePage()
    {
        super("/admin");
    }
}
