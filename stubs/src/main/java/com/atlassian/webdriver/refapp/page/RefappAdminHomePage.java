// Stand-in for the reference application's administration home page.
package com.atlassian.webdriver.refapp.page;

import com.atlassian.pageobjects.page.AdminHomePage;
import com.atlassian.webdriver.pageobjects.page.WebDriverPage;

public class RefappAdminHomePage extends WebDriverPage implements AdminHomePage
{
    public RefappAdminHomePage()
    {
        super("/admin");
    }
}
