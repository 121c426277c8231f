package com.atlassian.upm.test;

import com.atlassian.pageobjects.TestedProduct;
import com.atlassian.upm.test.rule.RestTesterRule;
import com.atlassian.upm.test.rule.TestRules;
import com.atlassian.upm.test.runner.UpmUiTestRunner;
import com.atlassian.webdriver.pageobjects.WebDriverTester;
import com.atlassian.webdriver.testing.rule.WebDriverScreenshotRule;
import com.google.inject.Inject;

import java.net.URI;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

/**
 * Base class for junit tests of the upm.
 */
@RunWith (UpmUiTestRunner.class)
public abstract class UpmUiTestBase {
    // Injected statically by the test runner, so it is only usable once the runner has populated
    // it, not from static initialisers.
    @Inject
    protected static TestedProduct<WebDriverTester> product;

    /**
     * States to be used with the RestTesterRule. The RestTester uses the currently logged-in user's credentials,
     * so we can't just create a RestTester "blind" and expect to be able to assert that the tests run with
     * specific permissions
     */
    public static RestTesterState asSysadmin = new RestTesterState(TestUser.SYSADMIN);
    public static RestTesterState asRegularAdmin = new RestTesterState(TestUser.REGULAR_ADMIN);
    public static RestTesterState asOtherRegularAdmin = new RestTesterState(TestUser.OTHER_REGULAR_ADMIN);
    public static RestTesterState asNonAdmin = new RestTesterState(TestUser.NON_ADMIN);
    public static RestTesterState asAnonymous = new RestTesterState(TestUser.ANONYMOUS);

    // For the WebDriverTester all that matters is that we log in and out at the appropriate time (see ensureLoggedOutAfterTestClass and the individual
    // tests). For the RestTester, we need to create a different instance for each user so all of them can be logged in at the same time and different users can
    // perform different operations within the same test class if necessary.
    @ClassRule
    @Rule
    public static RestTesterRule asSysadminRule = new RestTesterRule(asSysadmin);
    // Each rule is both a class rule and a method rule, so its tester is managed around the whole
    // class and around each test.
    @ClassRule
    @Rule
    public static RestTesterRule asRegularAdminRule = new RestTesterRule(asRegularAdmin);
    @ClassRule
    @Rule
    public static RestTesterRule asOtherRegularAdminRule = new RestTesterRule(asOtherRegularAdmin);
    @ClassRule
    @Rule
    public static RestTesterRule asNonAdminRule = new RestTesterRule(asNonAdmin);
    @ClassRule
    @Rule
    public static RestTesterRule asAnonymousRule = new RestTesterRule(asAnonymous);

    @BeforeClass
    public static void clearMarketplaceCache() throws Exception {
        // Runs as sysadmin before any test in the class, so every class starts from an empty
        // Marketplace cache.
        asSysadmin.tester.runUnsafely(RestTester.NonUndoableStateChangingOperations::clearMarketplaceCache);
    }

    // Runs after the last test so the next test class never inherits this class's browser session.
    @AfterClass
    public static void ensureLoggedOutAfterTestClass() {
        // We only log in with a webDriver, thus the method only cares about what happened with that.
        logout();
    }

    @ClassRule
    @Rule
    public static WebDriverScreenshotRule webDriverScreenshotRule = new WebDriverScreenshotRule();
    // Instance rule, applied per test, not per class.
    @Rule
    public TestRule jsErrorsRule = TestRules.javascriptErrorsRule();

    protected static void logout() {
        UpmUiTestState.logout();
    }

    protected static URI getBaseUri() {
        return UpmUiTestState.getBaseUri();
    }

    // Runs the task as sysadmin with PAC disabled; the task receives null. Checked exceptions from
    // the change are rethrown wrapped in IllegalStateException.
    protected static void withPacDisabled(RunnableWith<Void> task) {
        try {
            asSysadmin.tester.runWithChanges(ops -> {
                ops.setPacDisabled(true);
                task.apply(null);
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Callback taking one argument; apply declares no checked exceptions.
    protected interface RunnableWith<T> {
        void apply(T t);
    }
}
