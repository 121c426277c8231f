// Stand-in for the maker's page-objects library: a product under test, driven through its tester.
package com.atlassian.pageobjects;

public interface TestedProduct<T>
{
    PageBinder getPageBinder();

    T getTester();

    ProductInstance getProductInstance();

    <P extends Page> P visit(Class<P> pageClass, Object... args);
}
