package com.atlassian.upm.test;

import java.util.Optional;

/**
 * The users that the tests act as: the product's test users, each with the password that equals
 * its name, and the anonymous user, who has no credentials.
 */
public enum TestUser
{
    /**
     * The name is both the user name and the password. The flag is what the tests expect; it is
     * not read from the product.
     */
    SYSADMIN("admin", true),
    REGULAR_ADMIN("barney", true),
    OTHER_REGULAR_ADMIN("betty", true),
    NON_ADMIN("fred", false),
    ANONYMOUS(null, false);

    private final Optional<Credentials> credentials;
    private final boolean admin;

    TestUser(String username, boolean admin)
    {
        // A null name gives empty credentials, so ANONYMOUS has none.
        this.credentials = Optional.ofNullable(username).map(name -> new Credentials(name, name));
        this.admin = admin;
    }

    public Optional<Credentials> getCredentials()
    {
        return credentials;
    }

    public boolean isAdmin()
    {
        return admin;
    }

    public static final class Credentials
    {
        public final String username;
        public final String password;

        Credentials(String username, String password)
        {
            this.username = username;
            this.password = password;
        }
    }
}
