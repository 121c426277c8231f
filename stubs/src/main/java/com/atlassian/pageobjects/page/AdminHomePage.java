// Stand-in for the maker's page-objects library: a product's administration home page; each tested
// product binds it to its own page class.
package com.atlassian.pageobjects.page;

import com.atlassian.pageobjects.Page;

public interface AdminHomePage extends Page
{
}
