// Stand-in for Confluence's test model of a user; the login reads its username and password.
package com.atlassian.confluence.test.api.model.person;

public class UserWithDetails
{
    private final String username;
    private final String password;

    /**
     * Keeps only the username and password; the id, full name and email are dropped.
     */
    public UserWithDetails(Long id, String username, String fullName, String password, String email)
    {
        this.username = username;
        this.password = password;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }
}
