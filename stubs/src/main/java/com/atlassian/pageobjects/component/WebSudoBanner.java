// Stand-in for the maker's page-objects library: the banner a product shows during a secure administrator session.
package com.atlassian.pageobjects.component;

public interface WebSudoBanner
{
}
