// Stand-in for the maker's Confluence as a tested product.
package com.atlassian.confluence.webdriver.pageobjects;

import com.atlassian.pageobjects.ProductInstance;
import com.atlassian.pageobjects.TestedProductFactory;
import com.atlassian.webdriver.pageobjects.AbstractWebDriverProduct;
import com.atlassian.webdriver.pageobjects.WebDriverTester;

public class ConfluenceTestedProduct extends AbstractWebDriverProduct
{
    public ConfluenceTestedProduct(TestedProductFactory.TesterFactory<WebDriverTester> testerFactory, ProductInstance productInstance)
    {
        super(testerFactory, productInstance);
    }
}
