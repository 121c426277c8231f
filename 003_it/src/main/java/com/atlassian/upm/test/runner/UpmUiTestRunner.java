/*
 * Builds the JUnit runner for UI tests. It composes the group runner, application log delimiting
 * and static injection around one Guice injector, made when the runner is constructed. The
 * injector's UpmUiModule supplies a singleton TestedProduct. It reads the product type from the
 * running test group's name and the instance id from the testGroup.instanceIds system property. It
 * then adds page overrides to the product and sets a fixed browser window size. Before each test
 * class, InjectStatics copies the injector's bindings into static fields of the test class and of
 * UpmUiTestState.
 */
package com.atlassian.upm.test.runner;

import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.integrationtesting.runner.ApplicationLogDelimiter;
import com.atlassian.integrationtesting.runner.CompositeTestRunner;
import com.atlassian.integrationtesting.runner.TestGroupRunner;
import com.atlassian.integrationtesting.ui.RunningTestGroup;
import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.pageobjects.TestedProduct;
import com.atlassian.pageobjects.TestedProductFactory;
import com.atlassian.pageobjects.page.LoginPage;
import com.atlassian.pageobjects.page.WebSudoPage;
import com.atlassian.upm.test.UpmUiTestState;
import com.atlassian.upm.test.confluence.UpmConfluenceWebSudoPage;
import com.atlassian.upm.test.login.ConfluenceFastLoginPage;
import com.atlassian.upm.test.refapp.RefappFastLoginPage;
import com.atlassian.webdriver.bitbucket.BitbucketTestedProduct;
import com.atlassian.webdriver.pageobjects.WebDriverTester;
import com.atlassian.webdriver.refapp.RefappTestedProduct;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.junit.runners.model.InitializationError;
import org.openqa.selenium.Dimension;

public final class UpmUiTestRunner extends CompositeTestRunner {
    /**
     * Applied to the driver of every product created in Testers.get, so UI tests always see the
     * same viewport.
     */
    private static final Dimension BROWSER_SIZE = new Dimension(1280, 1024);

    public UpmUiTestRunner(Class<?> klass) throws InitializationError {
        super(klass, compose());
    }

    public static Composer compose() {
        // Each compose() call makes a new injector, so each runner gets its own singleton
        // TestedProduct. Log delimiting and static injection share this one injector and so see
        // the same bindings.
        final Injector injector = Guice.createInjector(new UpmResourceModule(), new UpmUiModule());
        return CompositeTestRunner.compose()
                .from(TestGroupRunner.compose())
                .from(ApplicationLogDelimiter.compose(injector))
                .beforeTestClass(new InjectStatics(injector, UpmUiTestState.class));
    }

    final static class UpmUiModule extends AbstractModule {

        @Override
        protected void configure() {
        }

        @Provides
        @Singleton
        TestedProduct<WebDriverTester> getTestedProduct(@RunningTestGroup String runningTestGroup) {
            // The running test group is named "product-...", its first part names the product
            if (StringUtils.isBlank(runningTestGroup)) {
                throw new IllegalArgumentException("Invalid test group '" + runningTestGroup + "'");
            }
            // Only the text before the first hyphen counts, so "refapp-x" gives "refapp". It is
            // upper-cased to "REFAPP" with Locale.ROOT so the enum lookup does not depend on the
            // default locale. valueOf throws IllegalArgumentException for a name with no matching
            // constant.
            final String productName = runningTestGroup.split("-")[0];
            final Testers product = Testers.valueOf(productName.toUpperCase(Locale.ROOT));
            return product.get(getInstanceId());
        }

        private String getInstanceId() {
            // If the property is unset, split fails with a NullPointerException. "a,b" yields two
            // ids and is rejected. "a," yields one id, because split drops trailing empty strings.
            final String instanceIdsSeparatedByComma = System.getProperty("testGroup.instanceIds");
            final String[] instanceIds = instanceIdsSeparatedByComma.split(",");
            if (instanceIds.length != 1) {
                throw new IllegalArgumentException("Ambigous instance Ids '" + instanceIdsSeparatedByComma + "' - expected single InstanceId");
            }
            return instanceIds[0];
        }

        /**
         * Maps the product name taken from the test group to the page-object class that
         * TestedProductFactory instantiates.
         */
        enum Testers {

            REFAPP(RefappTestedProduct.class),
            JIRA(JiraTestedProduct.class),
            CONFLUENCE(ConfluenceTestedProduct.class),
            BITBUCKET(BitbucketTestedProduct.class);

            private final Class<? extends TestedProduct<WebDriverTester>> testedProductClass;

            Testers(final Class<? extends TestedProduct<WebDriverTester>> testedProductClass) {
                this.testedProductClass = testedProductClass;
            }

            public final TestedProduct<WebDriverTester> get(String instanceId) {

                final TestedProduct<WebDriverTester> testedProduct = TestedProductFactory.create(testedProductClass, instanceId, null);

                // Confluence and refapp bind fast-login page objects in place of LoginPage, and
                // Confluence also replaces WebSudoPage. Jira and Bitbucket keep the default page
                // bindings.
                if (this == CONFLUENCE) {
                    testedProduct.getPageBinder().override(LoginPage.class, ConfluenceFastLoginPage.class);
                    testedProduct.getPageBinder().override(WebSudoPage.class, UpmConfluenceWebSudoPage.class);
                } else if (this == REFAPP) {
                    testedProduct.getPageBinder().override(LoginPage.class, RefappFastLoginPage.class);
                }

                testedProduct.getTester().getDriver().manage().window().setSize(BROWSER_SIZE);
                return testedProduct;

            }
        }
    }
}
