// Stand-in for the maker's SAL API: the key that names a user, as the REST resources send it.
package com.atlassian.sal.api.user;

import java.util.Objects;

public final class UserKey
{
    private final String stringValue;

    public UserKey(String stringValue)
    {
        this.stringValue = Objects.requireNonNull(stringValue, "stringValue");
    }

    public String getStringValue()
    {
        return stringValue;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof UserKey && stringValue.equals(((UserKey) o).stringValue);
    }

    @Override
    public int hashCode()
    {
        return stringValue.hashCode();
    }

    @Override
    public String toString()
    {
        return stringValue;
    }
}
