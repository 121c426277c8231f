/*
 * Runs the shared user settings dialog tests as a non-administrator: REST calls go through
 * asNonAdmin and the marketplace page opens as the NON_ADMIN test user.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.pageobjects.PluginMarketplace;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTesterState;
import com.atlassian.upm.test.TestUser;
import com.atlassian.upm.test.rule.TestRules;

import org.junit.Rule;
import org.junit.rules.TestRule;

/**
 * Runs the user settings dialog tests as the regular non-administrator.
 */
@TestGroups(excludes = {"bamboo*", "fecru*"}, reason = "UPM-1183 ui tests are disabled for bamboo and fecru")
public class RegularUserSettingsDialogTest extends AbstractUserSettingsDialogTest
{
    @Override
    public RestTesterState getRestTester() {
        return asNonAdmin;
    }

    // Static, so every test in the class shares this one page, and the rule below does not reload
    // it between tests.
    private static PageState<PluginMarketplace> testPage = PageState.pageState(PluginMarketplace.class).asUser(TestUser.NON_ADMIN);

    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage).reloadForEachTest(false);

    @Override
    protected PageState<PluginMarketplace> getMarketplacePageState() {
        return testPage;
    }
}
