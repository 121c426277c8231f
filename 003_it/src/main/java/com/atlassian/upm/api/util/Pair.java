/*
 * Holds two values that are fixed at construction and built only through pair(). Either value may
 * be null, and the class defines no equality beyond identity.
 */
package com.atlassian.upm.api.util;

/**
 * Two values held together.
 */
public final class Pair<A, B>
{
    private final A first;
    private final B second;

    private Pair(A first, B second)
    {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> pair(A first, B second)
    {
        return new Pair<A, B>(first, second);
    }

    public A first()
    {
        return first;
    }

    public B second()
    {
        return second;
    }
}
