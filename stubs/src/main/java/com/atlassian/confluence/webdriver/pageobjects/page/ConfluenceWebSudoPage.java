// Stand-in for Confluence's web sudo page; the subclass supplies its address and how it confirms.
package com.atlassian.confluence.webdriver.pageobjects.page;

import com.atlassian.pageobjects.page.WebSudoPage;

public abstract class ConfluenceWebSudoPage implements WebSudoPage
{
}
