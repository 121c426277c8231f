// Stand-in for the maker's page-objects library: the running product instance that a tested product drives.
package com.atlassian.pageobjects;

public interface ProductInstance
{
    String getBaseUrl();
}
