/*
 * Checks the build-number REST operations as a sysadmin. One test sets a fixed value and reads it
 * back; the other records the number shown on the Plugin Manager page, sets a fake value, resets
 * it and expects the page to show the first number again. checkState throws IllegalStateException
 * when a call does not return 200 OK, so setup failures are told apart from assertion failures.
 */
package it.com.tormevex.upm.uitests.rest.resources;

import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.UpmUiTestBase;
import com.sun.jersey.api.client.ClientResponse;

import javax.ws.rs.core.Response.Status;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static com.google.common.base.Preconditions.checkState;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;

public class BuildNumberResourceIntegrationTest extends UpmUiTestBase
{
    /**
     * Static page state shared by both tests; the rule below prepares it before each test.
     */
    private static PageState<PluginManager> testPage = PageState.pageState(PluginManager.class);

    @Rule
    public TestRule pageRule = pageStateRule(testPage);

    private static final String BUILD_NUMBER = "test-build-number";

    @Test
    public void verifySettingBuildNumberGetsExpectedValue() throws Exception
    {
        ClientResponse response = asSysadmin.ops.setBuildNumber(BUILD_NUMBER, false);
        checkState(response.getResponseStatus().equals(Status.OK));

        String buildNumber = asSysadmin.tester.getBuildNumber();

        assertThat(buildNumber, is(equalTo(BUILD_NUMBER)));
    }

    @Test
    public void verifyResettingBuildNumberSetsActualValue() throws Exception
    {
        // Read before any change, so this is the number in force before the test.
        final String originalBuildNumber = testPage.getPage().getBuildNumber();

        ClientResponse response1 = asSysadmin.ops.setBuildNumber(BUILD_NUMBER, false);
        checkState(response1.getResponseStatus().equals(Status.OK));

        ClientResponse response2 = asSysadmin.ops.resetBuildNumber();
        checkState(response2.getResponseStatus().equals(Status.OK));

        // Reloading lets the page show the number after the reset, not the one it showed when
        // first loaded.
        testPage.reload();

        assertThat(originalBuildNumber, is(equalTo(testPage.getPage().getBuildNumber())));
    }
}
