// Stand-in for the maker's Bitbucket as a tested product; its admin home page is page.admin.AdminHomePage.
package com.atlassian.webdriver.bitbucket;

import com.atlassian.pageobjects.ProductInstance;
import com.atlassian.pageobjects.TestedProductFactory;
import com.atlassian.pageobjects.page.AdminHomePage;
import com.atlassian.webdriver.pageobjects.AbstractWebDriverProduct;
import com.atlassian.webdriver.pageobjects.WebDriverTester;

public class BitbucketTestedProduct extends AbstractWebDriverProduct
{
    public BitbucketTestedProduct(TestedProductFactory.TesterFactory<WebDriverTester> testerFactory, ProductInstance productInstance)
    {
        super(testerFactory, productInstance);
        getPageBinder().override(AdminHomePage.class, com.atlassian.webdriver.bitbucket.page.admin.AdminHomePage.class);
    }
}
