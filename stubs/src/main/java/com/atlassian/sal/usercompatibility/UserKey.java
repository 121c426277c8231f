// Stand-in for the maker's SAL user-compatibility library: the key that names a user.
package com.atlassian.sal.usercompatibility;

import static java.util.Objects.requireNonNull;

public final class UserKey
{
    private final String key;

    public UserKey(String key)
    {
        this.key = requireNonNull(key, "key");
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof UserKey && key.equals(((UserKey) other).key);
    }

    @Override
    public int hashCode()
    {
        return key.hashCode();
    }

    @Override
    public String toString()
    {
        return key;
    }
}
