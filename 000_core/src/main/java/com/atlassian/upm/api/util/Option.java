/*
 * Holds an optional value as one of two private subclasses, Some with a non-null value or a single
 * shared None, so callers test isDefined instead of comparing with null. Methods such as
 * getOrElse, map, filter and iterator are written once over isDefined and get, and each subclass
 * supplies only those two. Equality is by content: two somes compare their values, and every none
 * equals every other none, so hashCode gives none zero.
 */
package com.atlassian.upm.api.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;

/**
 * A value that may be absent: either {@code some(value)} or {@code none()}. Iterating over it
 * visits the value once, or not at all.
 */
public abstract class Option<A> implements Iterable<A>
{
    /**
     * One None instance serves every type parameter; none() hands it out through an unchecked
     * cast, which holds because None never stores an A.
     */
    private static final Option<Object> NONE = new None<Object>();

    public static <A> Option<A> some(A value)
    {
        // Null is refused here with a NullPointerException; option(value) is the way to turn a
        // null into none().
        return new Some<A>(Objects.requireNonNull(value, "value"));
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none()
    {
        return (Option<A>) NONE;
    }

    /**
     * The class argument is ignored; it only fixes A at call sites that cannot infer it.
     */
    public static <A> Option<A> none(Class<A> type)
    {
        return none();
    }

    /**
     * {@code some(value)} for a non-null value, else {@code none()}.
     */
    public static <A> Option<A> option(A value)
    {
        return value == null ? Option.<A>none() : some(value);
    }

    public abstract A get();

    public abstract boolean isDefined();

    public boolean isEmpty()
    {
        return !isDefined();
    }

    public A getOrElse(A other)
    {
        return isDefined() ? get() : other;
    }

    public A getOrElse(Supplier<? extends A> other)
    {
        return isDefined() ? get() : other.get();
    }

    public <B> Option<B> map(Function<? super A, ? extends B> f)
    {
        // The result goes through option, so a function that returns null yields none() rather
        // than a some holding null.
        return isDefined() ? Option.<B>option(f.apply(get())) : Option.<B>none();
    }

    public Option<A> filter(Predicate<? super A> p)
    {
        return exists(p) ? this : Option.<A>none();
    }

    public boolean exists(Predicate<? super A> p)
    {
        return isDefined() && p.apply(get());
    }

    @Override
    public Iterator<A> iterator()
    {
        return isDefined() ? Collections.singleton(get()).iterator() : Collections.<A>emptyIterator();
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof Option))
        {
            return false;
        }
        Option<?> o = (Option<?>) other;
        return isDefined() ? o.isDefined() && get().equals(o.get()) : !o.isDefined();
    }

    @Override
    public int hashCode()
    {
        return isDefined() ? get().hashCode() : 0;
    }

    @Override
    public String toString()
    {
        return isDefined() ? "some(" + get() + ")" : "none()";
    }

    private static final class Some<A> extends Option<A>
    {
        private final A value;

        Some(A value)
        {
            this.value = value;
        }

        @Override
        public A get()
        {
            return value;
        }

        @Override
        public boolean isDefined()
        {
            return true;
        }
    }

    private static final class None<A> extends Option<A>
    {
        @Override
        public A get()
        {
            throw new IllegalStateException("none().get()");
        }

        @Override
        public boolean isDefined()
        {
            return false;
        }
    }
}
