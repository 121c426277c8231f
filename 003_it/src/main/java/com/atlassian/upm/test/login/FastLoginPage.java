package com.atlassian.upm.test.login;

import com.atlassian.pageobjects.page.LoginPage;

import javax.ws.rs.core.UriBuilder;

/**
 * A login page whose URL carries the credentials and the destination as query parameters,
 * so that visiting it logs in and goes straight on to the destination.
 */
public abstract class FastLoginPage implements LoginPage
{
    private final String loginPath;
    private final String username;
    private final String password;
    private final String url;

    /**
     * All four values are kept as given and used only when getUrl builds the URL.
     */
    public FastLoginPage(final String loginPath, final String username, final String password, final String url)
    {
        this.loginPath = loginPath;
        this.username = username;
        this.password = password;
        this.url = url;
    }

    @Override
    public String getUrl()
    {
        // The values become query parameters. For example, "/login.jsp" with u, p and home gives
        // "/login.jsp?os_username=u&os_password=p&os_destination=home".
        return UriBuilder.fromPath(loginPath).queryParam("os_username", username)
                .queryParam("os_password", password)
                .queryParam("os_destination", url)
                .build().toString();
    }
}
