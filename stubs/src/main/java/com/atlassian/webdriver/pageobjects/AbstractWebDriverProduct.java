// Stand-in for the maker's WebDriver library: what the tested products have in common. Their page binder
// injects page objects with the product, its tester and instance, the WebDriver, the PageElementFinder and
// the Timeouts.
package com.atlassian.webdriver.pageobjects;

import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.ProductInstance;
import com.atlassian.pageobjects.TestedProduct;
import com.atlassian.pageobjects.TestedProductFactory;
import com.atlassian.pageobjects.elements.timeout.Timeouts;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;

import org.openqa.selenium.WebDriver;

public abstract class AbstractWebDriverProduct implements TestedProduct<WebDriverTester>
{
    private final WebDriverTester tester;
    private final ProductInstance productInstance;
    private final PageBinder pageBinder;

    protected AbstractWebDriverProduct(TestedProductFactory.TesterFactory<WebDriverTester> testerFactory, ProductInstance productInstance)
    {
        this.tester = testerFactory != null ? testerFactory.create() : new WebDriverTester();
        this.productInstance = productInstance;
        final TestedProduct<WebDriverTester> product = this;
        this.pageBinder = new PageBinder(productInstance, new AbstractModule()
        {
            @Override
            protected void configure()
            {
                bind(new TypeLiteral<TestedProduct<WebDriverTester>>() {}).toInstance(product);
                bind(TestedProduct.class).toInstance(product);
                bind(WebDriverTester.class).toInstance(tester);
                bind(ProductInstance.class).toInstance(productInstance);
                bind(Timeouts.class).toInstance(new Timeouts());
                bind(WebDriver.class).toProvider((Provider<WebDriver>) tester::getDriver);
            }
        });
    }

    @Override
    public PageBinder getPageBinder()
    {
        return pageBinder;
    }

    @Override
    public WebDriverTester getTester()
    {
        return tester;
    }

    @Override
    public ProductInstance getProductInstance()
    {
        return productInstance;
    }

    @Override
    public <P extends Page> P visit(Class<P> pageClass, Object... args)
    {
        return pageBinder.navigateToAndBind(pageClass, args);
    }
}
