// Stand-in for the maker's page-objects library: the page that confirms a secure administrator session.
package com.atlassian.pageobjects.page;

import com.atlassian.pageobjects.Page;

public interface WebSudoPage extends Page
{
    <T extends Page> T confirm(Class<T> targetPage);

    <T extends Page> T confirm(String password, Class<T> targetPage, Object... args);
}
