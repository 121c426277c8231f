// Stand-in for the maker's page-objects library: a page that the binder can navigate to.
package com.atlassian.pageobjects;

public interface Page
{
    /**
     * The page's address, relative to the product's base URL unless it names a scheme.
     */
    String getUrl();
}
