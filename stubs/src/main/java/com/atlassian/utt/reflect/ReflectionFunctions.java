// Stand-in for the maker's test toolkit: named functions that read a property by reflection. The
// name is a method ("getKey"), or a property ("key") read through its getter, is-method or field.
package com.atlassian.utt.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.atlassian.utt.matchers.NamedFunction;

public final class ReflectionFunctions
{
    private ReflectionFunctions()
    {
    }

    public static <T, R> NamedFunction<T, R> accessor(Class<T> type, Class<R> resultType, String name)
    {
        return new NamedFunction<T, R>(name, t -> read(type, name, t));
    }

    public static <T, E> NamedFunction<T, Iterable<E>> iterableAccessor(Class<T> type, Class<E> elementType, String name)
    {
        return new NamedFunction<T, Iterable<E>>(name, t -> read(type, name, t));
    }

    @SuppressWarnings("unchecked")
    private static <R> R read(Class<?> type, String name, Object target)
    {
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try
        {
            for (String m : new String[] { name, "get" + cap, "is" + cap })
            {
                for (Method method : type.getMethods())
                {
                    if (method.getName().equals(m) && method.getParameterCount() == 0)
                    {
                        return (R) method.invoke(target);
                    }
                }
            }
            for (Class<?> c = type; c != null; c = c.getSuperclass())
            {
                for (Field field : c.getDeclaredFields())
                {
                    if (field.getName().equals(name))
                    {
                        field.setAccessible(true);
                        return (R) field.get(target);
                    }
                }
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("cannot read " + name + " of " + type.getName(), e);
        }
        throw new IllegalArgumentException(type.getName() + " has no property " + name);
    }
}
