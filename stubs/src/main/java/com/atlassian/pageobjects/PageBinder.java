// Stand-in for the maker's page-objects library: builds page objects and binds them to the browser's page.
// Binding builds the object through the constructor that takes the given arguments (of the class that
// override() put in its place), injects its @Inject members through Guice, fills its @ElementBy fields,
// then runs its @Init, @WaitUntil and @ValidateState methods in that order, a superclass's first.
package com.atlassian.pageobjects;

import com.atlassian.pageobjects.binder.Init;
import com.atlassian.pageobjects.binder.ValidateState;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.ElementBy;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.google.common.primitives.Primitives;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

public class PageBinder
{
    private static final List<Class<? extends Annotation>> LIFECYCLE = List.of(Init.class, WaitUntil.class, ValidateState.class);

    private final ProductInstance productInstance;
    private final Injector injector;
    private final Map<Class<?>, Class<?>> overrides = new ConcurrentHashMap<>();

    /**
     * The module binds what page objects inject (the WebDriver among them); the binder binds itself.
     */
    public PageBinder(ProductInstance productInstance, Module module)
    {
        this.productInstance = productInstance;
        this.injector = Guice.createInjector(module, binder -> binder.bind(PageBinder.class).toInstance(this));
    }

    /**
     * Builds the page object, sends the browser to its URL, then binds it.
     */
    public <P extends Page> P navigateToAndBind(Class<P> pageClass, Object... args)
    {
        P page = inject(pageClass, args);
        injector.getInstance(WebDriver.class).navigate().to(absoluteUrl(page.getUrl()));
        return runLifecycle(page);
    }

    /**
     * Binds the page object to whatever the browser shows now.
     */
    public <P> P bind(Class<P> pageClass, Object... args)
    {
        return runLifecycle(inject(pageClass, args));
    }

    public <P> DelayedBinder<P> delayedBind(Class<P> pageClass, Object... args)
    {
        return new DelayedBinder<>(() -> inject(pageClass, args));
    }

    /**
     * From now on, binding oldClass builds newClass.
     */
    public <P> void override(Class<P> oldClass, Class<? extends P> newClass)
    {
        overrides.put(oldClass, newClass);
    }

    private String absoluteUrl(String url)
    {
        if (url.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*"))
        {
            return url;
        }
        String base = productInstance.getBaseUrl().replaceAll("/+$", "");
        return base + (url.startsWith("/") ? "" : "/") + url;
    }

    private <P> P inject(Class<P> pageClass, Object... args)
    {
        Object page = construct(overrides.getOrDefault(pageClass, pageClass), args);
        injector.injectMembers(page);
        PageElementFinder finder = injector.getInstance(PageElementFinder.class);
        for (Class<?> c : hierarchy(page.getClass()))
        {
            for (Field field : c.getDeclaredFields())
            {
                ElementBy elementBy = field.getAnnotation(ElementBy.class);
                // Only fields declared exactly as PageElement get filled in this stub; the library
                // also fills @ElementBy fields of PageElement's subtypes, such as SelectElement or
                // CheckboxElement, which stay null here.
                if (elementBy != null && field.getType() == PageElement.class)
                {
                    set(field, page, finder.find(locator(elementBy, field)));
                }
            }
        }
        return pageClass.cast(page);
    }

    private static Object construct(Class<?> type, Object[] args)
    {
        if (!Modifier.isAbstract(type.getModifiers()))
        {
            for (Constructor<?> constructor : type.getDeclaredConstructors())
            {
                if (accepts(constructor.getParameterTypes(), args))
                {
                    try
                    {
                        constructor.setAccessible(true);
                        return constructor.newInstance(args);
                    }
                    catch (InvocationTargetException e)
                    {
                        throw rethrow(e.getCause());
                    }
                    catch (ReflectiveOperationException e)
                    {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("Cannot build " + type.getName() + " from " + args.length + " argument(s): "
                + "it is abstract, or no constructor takes them");
    }

    private static boolean accepts(Class<?>[] parameters, Object[] args)
    {
        if (parameters.length != args.length)
        {
            return false;
        }
        for (int i = 0; i < args.length; i++)
        {
            boolean ok = args[i] == null ? !parameters[i].isPrimitive() : Primitives.wrap(parameters[i]).isInstance(args[i]);
            if (!ok)
            {
                return false;
            }
        }
        return true;
    }

    private static By locator(ElementBy e, Field field)
    {
        List<By> bys = new ArrayList<>();
        if (!e.id().isEmpty()) bys.add(By.id(e.id()));
        if (!e.name().isEmpty()) bys.add(By.name(e.name()));
        if (!e.className().isEmpty()) bys.add(By.className(e.className()));
        if (!e.cssSelector().isEmpty()) bys.add(By.cssSelector(e.cssSelector()));
        if (!e.xpath().isEmpty()) bys.add(By.xpath(e.xpath()));
        if (bys.size() != 1)
        {
            throw new IllegalArgumentException("@ElementBy on " + field + " must name exactly one locator");
        }
        return bys.get(0);
    }

    private static <P> P runLifecycle(P page)
    {
        for (Class<? extends Annotation> phase : LIFECYCLE)
        {
            // An overriding method stands in its base's place, so it runs once (virtual dispatch does the rest).
            Map<String, Method> methods = new LinkedHashMap<>();
            for (Class<?> c : hierarchy(page.getClass()))
            {
                for (Method m : c.getDeclaredMethods())
                {
                    if (m.isAnnotationPresent(phase))
                    {
                        methods.putIfAbsent(Modifier.isPrivate(m.getModifiers()) ? c.getName() + "#" + m.getName() : m.getName(), m);
                    }
                }
            }
            for (Method m : methods.values())
            {
                try
                {
                    accessible(m).invoke(page);
                }
                catch (InvocationTargetException e)
                {
                    throw rethrow(e.getCause());
                }
                catch (IllegalAccessException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        }
        return page;
    }

    /**
     * The class and its superclasses, the topmost first.
     */
    private static List<Class<?>> hierarchy(Class<?> type)
    {
        List<Class<?>> classes = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
        {
            classes.add(0, c);
        }
        return classes;
    }

    private static void set(Field field, Object target, Object value)
    {
        try
        {
            accessible(field).set(target, value);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static <A extends AccessibleObject> A accessible(A member)
    {
        member.setAccessible(true);
        return member;
    }

    private static RuntimeException rethrow(Throwable cause)
    {
        if (cause instanceof Error)
        {
            throw (Error) cause;
        }
        return cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
    }
}
