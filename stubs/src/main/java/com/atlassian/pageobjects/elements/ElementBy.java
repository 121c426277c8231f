// Stand-in for the maker's page-objects library: marks a PageElement field that the page binder fills
// with the element found by exactly one of these locators.
package com.atlassian.pageobjects.elements;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Only five locators; the library's ElementBy also has linkText, tagName and timeoutType.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ElementBy
{
    String id() default "";

    String name() default "";

    String className() default "";

    String cssSelector() default "";

    String xpath() default "";
}
