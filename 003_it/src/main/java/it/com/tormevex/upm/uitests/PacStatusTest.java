/*
 * UI tests of how the plugin manager page shows the Marketplace (PAC) connection state: enabled or
 * disabled, and reachable or not. Disabled-state checks are passed as an anonymous
 * RunnableWith<Void> to the inherited withPacDisabled helper, and the assertion runs inside it.
 * The disabled banner is checked per user: the system administrator's text offers "Re-enable the
 * connection" and the regular admin's text must not. Web item visibility checks are split by
 * TestGroups, with a separate Bitbucket test that looks at that product's admin home page.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.pageobjects.BitbucketAdminHomePage;
import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.TestUser;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.webdriver.bitbucket.page.admin.AdminHomePage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static com.google.common.base.Preconditions.checkState;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

public class PacStatusTest extends UpmUiTestBase
{
    /**
     * Static state shared by all tests. pageRule applies it around each test, so each test can
     * call getPage.
     */
    private static PageState<PluginManager> testPage = pageState(PluginManager.class);

    @Rule
    public TestRule pageRule = pageStateRule(testPage);

    @Test
    public void testPacEnabled()
    {
        assertFalse(testPage.getPage().isPacDisabled());
    }

    @Test
    public void testPacDisabled()
    {
        withPacDisabled(new RunnableWith<Void>()
        {
            public void apply(Void arg)
            {
                assertTrue(testPage.getPage().isPacDisabled());
            }
        });
    }

    @Test
    public void testPacReachable()
    {
        assertTrue(testPage.getPage().isPacReachable());
    }

    @Test
    public void testPacNotReachable()
    {
        // Precondition rather than assertion: if Marketplace is already unreachable, the test
        // stops with IllegalStateException. The later assertFalse can then only pass because of
        // the URL change below.
        checkState(testPage.getPage().isPacReachable());
        // Points the Marketplace base URL at a host name that is not expected to answer.
        asSysadmin.ops.setMpacBaseUrl("http://does.not.compute");
        // Reloads so the page reads the reachability status again after the base URL has changed.
        // Without this the page would still show the status it loaded earlier.
        testPage.reload();
        assertFalse(testPage.getPage().isPacReachable());
    }

    @Test
    public void testSysadminAppropriatePacDisabledBannerAppearsWhenPacConnectionIsDisabled()
    {
        withPacDisabled(new RunnableWith<Void>()
        {
            public void apply(Void arg)
            {

                assertThat(testPage.getPage().getPacDisabledBannerText(), is(
                        allOf(
                            containsString("A system administrator has disabled your connection to the Atlassian Marketplace server"),
                            containsString("Re-enable the connection")
                            )
                        ));
            }
        });
    }

    @Test
    public void testAdminAppropriatePacDisabledBannerAppearsWhenPacConnectionIsDisabled()
    {
        // Switches user before withPacDisabled runs, so the banner is read as a regular admin and
        // not as the default user.
        testPage.changeUser(TestUser.REGULAR_ADMIN);
        withPacDisabled(new RunnableWith<Void>()
        {
            public void apply(Void arg)
            {

                assertThat(testPage.getPage().getPacDisabledBannerText(), is(
                        allOf(
                            containsString("A system administrator has disabled your connection to the Atlassian Marketplace server"),
                            not(containsString("Re-enable the connection"))
                            )
                        ));
            }
        });
    }

    @Test
    public void testInstallWebitemIsHiddenWhenPacIsDisabled()
    {
        withPacDisabled(new RunnableWith<Void>()
        {
            public void apply(Void arg)
            {

                assertFalse(testPage.getPage().isMarketplacePageVisible());
            }
        });
    }

    @Test
    public void testCompatibilityWebitemIsHiddenWhenPacIsDisabled()
    {
        withPacDisabled(new RunnableWith<Void>()
        {
            public void apply(Void arg)
            {

                assertFalse(testPage.getPage().isUpdateCheckVisible());
            }
        });
    }

    /**
     * Excluded for Bitbucket products. The Bitbucket equivalent is the test at the end of this
     * class.
     */
    @Test
    @TestGroups(excludes = "bitbucket*")
    public void testMarketplaceWebitemIsVisibleWhenPacIsEnabled()
    {
        assertTrue(testPage.getPage().isMarketplacePageVisible());
    }

    @Test
    @TestGroups(excludes = "bitbucket*")
    public void testCompatibilityWebitemIsVisibleWhenPacIsEnabled()
    {
        assertTrue(testPage.getPage().isUpdateCheckVisible());
    }

    @Test
    @TestGroups("bitbucket*")
    public void testMarketplaceWebitemIsVisibleInBitbucketWhenPacIsEnabled()
    {
        testPage.changeUser(TestUser.REGULAR_ADMIN);
        // Called only for its side effect: the page state is loaded for the changed user before
        // the test moves to the Bitbucket admin home.
        testPage.getPage();
        product.visit(AdminHomePage.class);
        // Binds the admin home page just visited to BitbucketAdminHomePage, the page object that
        // provides hasMarketplaceWebItem.
        BitbucketAdminHomePage adminPage = product.getPageBinder().bind(BitbucketAdminHomePage.class);
        assertTrue(adminPage.hasMarketplaceWebItem());
    }
}
