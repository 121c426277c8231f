// Stand-in for the maker's application API: the key that names an installed application.
package com.atlassian.application.api;

import static java.util.Objects.requireNonNull;

public final class ApplicationKey
{
    private final String key;

    private ApplicationKey(String key)
    {
        this.key = requireNonNull(key, "key");
    }

    public static ApplicationKey valueOf(String key)
    {
        return new ApplicationKey(key);
    }

    public String value()
    {
        return key;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof ApplicationKey && key.equals(((ApplicationKey) other).key);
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
