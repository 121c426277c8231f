// Stand-in for the maker's test toolkit: a function with a name, from which matchers on the
// function's result are made ("name is <matcher>").
package com.atlassian.utt.matchers;

import java.util.function.Function;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.hamcrest.TypeSafeDiagnosingMatcher;

public class NamedFunction<T, R> implements com.google.common.base.Function<T, R>
{
    private final String name;
    private final Function<? super T, ? extends R> function;

    public NamedFunction(String name, Function<? super T, ? extends R> function)
    {
        this.name = name;
        this.function = function;
    }

    public static <T, R> NamedFunction<T, R> namedFunction(String name, Function<? super T, ? extends R> function)
    {
        return new NamedFunction<T, R>(name, function);
    }

    @Override
    public R apply(T t)
    {
        return function.apply(t);
    }

    public <U extends T> Matcher<U> is(final Matcher<? super R> matcher)
    {
        return new TypeSafeDiagnosingMatcher<U>(Object.class)
        {
            @Override
            protected boolean matchesSafely(U item, Description mismatch)
            {
                R value = apply(item);
                if (matcher.matches(value))
                {
                    return true;
                }
                mismatch.appendText(name + " ");
                matcher.describeMismatch(value, mismatch);
                return false;
            }

            @Override
            public void describeTo(Description description)
            {
                description.appendText(name + " ").appendDescriptionOf(matcher);
            }
        };
    }

    public <U extends T> Matcher<U> is(R value)
    {
        return is(Matchers.equalTo(value));
    }

    @Override
    public String toString()
    {
        return name;
    }
}
