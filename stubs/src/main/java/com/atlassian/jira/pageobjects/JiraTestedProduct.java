// Stand-in for the maker's Jira as a tested product; its admin home page is JiraAdminHomePage.
package com.atlassian.jira.pageobjects;

import com.atlassian.jira.pageobjects.pages.JiraAdminHomePage;
import com.atlassian.pageobjects.ProductInstance;
import com.atlassian.pageobjects.TestedProductFactory;
import com.atlassian.pageobjects.page.AdminHomePage;
import com.atlassian.webdriver.pageobjects.AbstractWebDriverProduct;
import com.atlassian.webdriver.pageobjects.WebDriverTester;

public class JiraTestedProduct extends AbstractWebDriverProduct
{
    public JiraTestedProduct(TestedProductFactory.TesterFactory<WebDriverTester> testerFactory, ProductInstance productInstance)
    {
        super(testerFactory, productInstance);
        getPageBinder().override(AdminHomePage.class, JiraAdminHomePage.class);
    }
}
