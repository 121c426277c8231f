// Stand-in for the maker's integration-testing library: the Guice binding annotation for the name
// of the running test group (the product and version under test, such as "jira-v7").
package com.atlassian.integrationtesting.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.google.inject.BindingAnnotation;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
public @interface RunningTestGroup
{
}
