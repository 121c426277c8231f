/*
 * Checks uninstalling applications from the manage-applications page. A full uninstall removes the
 * application's plugins, the platform application offers no uninstall, and a licensed application
 * either stays listed or disappears depending on whether its license is kept. Tests share the
 * static testPage through pageRule and set up state with the sysadmin ops client before acting in
 * the browser. The @After method verifies only that the JIRA_SOFTWARE license is still present.
 */
package it.com.tormevex.upm.uitests.applications;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.application.rest.representations.ApplicationLicenseRepresentation;
import com.atlassian.upm.pageobjects.applications.InlineApplicationNotification;
import com.atlassian.upm.pageobjects.applications.ManageApplicationsPage;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.TestApplication;
import com.atlassian.upm.test.UpmUiTestBase;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import org.junit.After;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.TestApplication.FAKE_APPLICATION;
import static com.atlassian.upm.test.TestApplication.JIRA_CORE;
import static com.atlassian.upm.test.application.ApplicationMatchers.unlicensedApplication;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.emptyIterable;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@TestGroups(value = { "jira*" }, reason = "Only exists for JIRA")
@Ignore("UPM-4905 disabling this test class until its state cleanup problem is fixed")
public class ApplicationUninstallTest extends UpmUiTestBase
{
    private static PageState<ManageApplicationsPage> testPage = pageState(ManageApplicationsPage.class);

    @Rule
    public TestRule pageRule = pageStateRule(testPage);

    @After
    public void ensureLicenseIsCleanedUp() throws Exception
    {
        ApplicationLicenseRepresentation license = asSysadmin.tester.getApplicationLicense(TestApplication.JIRA_SOFTWARE.getKey());
        assertThat("JIRA Software license was not present after test!",
                license, not(unlicensedApplication()));
    }

    @Test
    public void canUninstallApp() throws Exception
    {

        asSysadmin.ops.installApplication(FAKE_APPLICATION);

        testPage.getPage().getApplication(FAKE_APPLICATION).uninstall();

        // Lazily filters the application's uninstallable plugin keys down to those still
        // installed. The filter runs when the matcher iterates, so each key is queried after the
        // uninstall has finished.
        Iterable<String> remainingPlugins = Iterables.filter(FAKE_APPLICATION.getUninstallablePluginKeys(), new Predicate<String>()
        {
            @Override
            public boolean apply(String key)
            {
                return asSysadmin.tester.isPluginInstalled(key);
            }
        });

        // An empty result means every listed plugin was removed by the single uninstall action.
        assertThat(remainingPlugins, emptyIterable());
    }

    @Test
    public void cannotUninstallPlatform() throws Exception
    {
        // JIRA_CORE is used as the platform application here; canUninstall() being false means the
        // page offers it no uninstall action.
        assertThat(testPage.getPage().getApplication(JIRA_CORE).canUninstall(), is(false));
    }

    @Test
    public void licensedButNotInstalledAppsDontHaveUninstallButton() throws Exception
    {
        // Sets a license without installing the application, so the page lists the application
        // through its license alone.
        asSysadmin.ops.setApplicationLicenseAndVerify(FAKE_APPLICATION.getKey(), FAKE_APPLICATION.getEvalTimebombLicense());

        assertFalse(testPage.getPage().getApplication(FAKE_APPLICATION).canUninstall());
    }

    @Test
    public void uninstallLicensedAppButLeaveLicenseLeavesApp() throws Exception
    {
        asSysadmin.ops.installApplication(FAKE_APPLICATION);
        asSysadmin.ops.setApplicationLicenseAndVerify(FAKE_APPLICATION.getKey(), FAKE_APPLICATION.getEvalTimebombLicense());

        // Keeping the license leaves the application listed after uninstall, and it carries the
        // UNINSTALLED inline notification checked below.
        testPage.getPage().getApplication(FAKE_APPLICATION).uninstallButKeepLicense();

        assertTrue(testPage.getPage().hasApplication(FAKE_APPLICATION));
        // the app should also show the uninstalled notice
        assertTrue(testPage.getPage().getApplication(FAKE_APPLICATION).hasNotificationOfType(InlineApplicationNotification.Type.UNINSTALLED));
    }

    @Test
    public void uninstallLicensedAppAndRemoveLicenseRemovesApp() throws Exception
    {
        asSysadmin.ops.installApplication(FAKE_APPLICATION);
        asSysadmin.ops.setApplicationLicenseAndVerify(FAKE_APPLICATION.getKey(), FAKE_APPLICATION.getEvalTimebombLicense());

        // Plain uninstall() is expected to take the license with it, so nothing keeps the entry on
        // the page.
        testPage.getPage().getApplication(FAKE_APPLICATION).uninstall();

        assertFalse(testPage.getPage().hasApplication(FAKE_APPLICATION));
    }
}
