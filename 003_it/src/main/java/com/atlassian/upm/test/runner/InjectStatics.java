/*
 * Runs Guice static injection before each test class. apply builds a child injector for the test
 * class and then one for each extra class given at construction, and discards each child. Each
 * child's module only requests static injection. Static @Inject members of those classes are
 * therefore filled from the shared parent injector's bindings when the child is created.
 */
package com.atlassian.upm.test.runner;

import com.atlassian.integrationtesting.runner.CompositeTestRunner;
import com.google.common.base.Function;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;

final class InjectStatics implements Function<CompositeTestRunner.BeforeTestClass, Void> {

    private final Injector injector;
    private final Class<?>[] additionalClasses;

    public InjectStatics(Injector injector, Class<?>... additionalClasses) {
        this.injector = injector;
        this.additionalClasses = additionalClasses;
    }

    @Override
    public Void apply(CompositeTestRunner.BeforeTestClass test) {
        injector.createChildInjector(new StaticInjectionModule(test.testClass.getJavaClass()));

        for (Class<?> c : additionalClasses) {
            injector.createChildInjector(new StaticInjectionModule(c));
        }

        // Null is the only value a Function typed to Void can return; the work is done by creating
        // the child injectors.
        return null;
    }

    private static final class StaticInjectionModule extends AbstractModule {
        private final Class<?> testClass;

        public StaticInjectionModule(Class<?> testClass) {
            this.testClass = testClass;
        }

        @Override
        protected void configure() {
            requestStaticInjection(testClass);
        }
    }
}
