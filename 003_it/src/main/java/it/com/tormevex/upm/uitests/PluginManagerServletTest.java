/*
 * Checks that an admin or a system administrator who opens the plugin manager ends on a URL under
 * /plugins/servlet/upm with no "login" in it. The @Before step logs out first, so each test starts
 * with no session, and the user chosen by changeUser is the one whose access is tested.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.TestUser;
import com.atlassian.upm.test.UpmUiTestBase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;

public class PluginManagerServletTest extends UpmUiTestBase
{

    private static PageState<PluginManager> testPage = pageState(PluginManager.class);

    @Rule
    public TestRule pageRule = pageStateRule(testPage);

    @Before
    public void ensureUserIsLoggedOut()
    {
        // Runs before every test, so a session left over from an earlier test cannot hide a
        // redirect to the login page.
        logout();
    }

    @Test
    public void assertThatUserIsNotRedirectedToLoginPageWhenLoggedInAsAnAdmin()
    {
        testPage.changeUser(TestUser.REGULAR_ADMIN);
        // Both conditions must hold. A redirect to the login page would add "login" to the URL,
        // and the path check confirms the page reached the plugin manager servlet.
        assertThat(testPage.getPage().getUrl(), allOf(containsString("/plugins/servlet/upm"), not(containsString("login"))));
    }

    @Test
    public void assertThatUserIsNotRedirectedToLoginPageWhenLoggedInAsASystemAdmin()
    {
        testPage.changeUser(TestUser.SYSADMIN);
        assertThat(testPage.getPage().getUrl(), allOf(containsString("/plugins/servlet/upm"), not(containsString("login"))));
    }

}
