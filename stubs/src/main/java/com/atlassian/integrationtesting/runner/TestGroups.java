// Stand-in for the maker's integration-testing library: names the test groups a test class or
// method runs in. Patterns may end in "*". An empty value means every group; excludes win.
package com.atlassian.integrationtesting.runner;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface TestGroups
{
    String[] value() default {};

    String[] excludes() default {};

    String reason() default "";
}
