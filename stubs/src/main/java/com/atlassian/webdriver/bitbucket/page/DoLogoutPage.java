// Stand-in for Bitbucket's logout address page.
package com.atlassian.webdriver.bitbucket.page;

public class DoLogoutPage extends AbstractPage
{
    public DoLogoutPage()
    {
        super("/j_atl_security_logout");
    }
}
