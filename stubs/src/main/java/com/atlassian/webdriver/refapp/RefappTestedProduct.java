// Stand-in for the maker's reference application as a tested product; its admin home page is RefappAdminHomePage.
package com.atlassian.webdriver.refapp;

import com.atlassian.pageobjects.ProductInstance;
import com.atlassian.pageobjects.TestedProductFactory;
import com.atlassian.pageobjects.page.AdminHomePage;
import com.atlassian.webdriver.pageobjects.AbstractWebDriverProduct;
import com.atlassian.webdriver.pageobjects.WebDriverTester;
import com.atlassian.webdriver.refapp.page.RefappAdminHomePage;

public class RefappTestedProduct extends AbstractWebDriverProduct
{
    public RefappTestedProduct(TestedProductFactory.TesterFactory<WebDriverTester> testerFactory, ProductInstance productInstance)
    {
        super(testerFactory, productInstance);
        getPageBinder().override(AdminHomePage.class, RefappAdminHomePage.class);
    }
}
