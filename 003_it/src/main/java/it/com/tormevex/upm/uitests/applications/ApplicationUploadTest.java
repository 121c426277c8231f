/*
 * Uploads applications and a plugin through the manage-applications page, either by download URI
 * or from a local file, and checks the resulting page and flag notifications. FAKE_APP_URI is
 * built once from the base URI and the fake application's available version. Uploading it is
 * expected to move an installation from 1.0.0 to 1.0.1. Tests that install something uninstall it
 * in a finally block, and the @After check confirms the JIRA_SOFTWARE license is still present.
 */
package it.com.tormevex.upm.uitests.applications;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.application.rest.representations.ApplicationLicenseRepresentation;
import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.pageobjects.applications.InstalledApplication;
import com.atlassian.upm.pageobjects.applications.ManageApplicationsPage;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.TestApplication;
import com.atlassian.upm.test.UpmUiTestBase;

import java.net.URI;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.pageobjects.applications.ManageApplicationsPage.applicationUploadFailed;
import static com.atlassian.upm.pageobjects.applications.ManageApplicationsPage.applicationUploadSucceeded;
import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.TestApplication.FAKE_APPLICATION;
import static com.atlassian.upm.test.TestPlugins.INSTALLABLE;
import static com.atlassian.upm.test.application.ApplicationMatchers.unlicensedApplication;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static it.com.tormevex.upm.uitests.applications.ApplicationTestResources.FAKE_APP_V100_FILE;
import static it.com.tormevex.upm.uitests.applications.ApplicationTestResources.INSTALLABLE_PLUGIN_FILE;
import static it.com.tormevex.upm.uitests.applications.ApplicationTestResources.INVALID_FILE;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@TestGroups(value = { "jira*" }, reason = "Only exists for JIRA")
public class ApplicationUploadTest extends UpmUiTestBase
{
    // Static initializer; it depends on the fake application reporting an available version, and
    // the get() call fails class setup if none is present.
    private static final URI FAKE_APP_URI = TestApplication.FAKE_APPLICATION.getDownloadUri(
            getBaseUri(),
            TestApplication.FAKE_APPLICATION.getAvailableVersion().get());

    private static PageState<ManageApplicationsPage> testPage = pageState(ManageApplicationsPage.class);

    @Rule
    public TestRule pageRule = pageStateRule(testPage);

    @After
    public void ensureLicenseIsCleanedUp()
    {
        ApplicationLicenseRepresentation license = asSysadmin.tester.getApplicationLicense(TestApplication.JIRA_SOFTWARE.getKey());
        assertThat("JIRA Software license was not present after test!",
                license, not(unlicensedApplication()));
    }

    @Test
    public void canInstallAppFromURI()
    {
        try
        {
            // Passes a URI rather than a file; the same uploadApplication name is used for both
            // forms.
            testPage.getPage().uploadApplication(FAKE_APP_URI);
            assertTrue(testPage.getPage().hasApplication(FAKE_APPLICATION));

            testPage.getPage();
            // applicationUploadSucceeded is a matcher from ManageApplicationsPage; any one flag
            // matching it is enough.
            assertThat(testPage.getPage().getFlagNotifications(), hasItem(
                    applicationUploadSucceeded()
            ));
        }
        finally
        {
            asSysadmin.ops.uninstallApplication(FAKE_APPLICATION);
        }
    }

    @Test
    public void canInstallAppFromFile()
    {
        try
        {
            // File form of the upload; FAKE_APP_V100_FILE comes from ApplicationTestResources.
            testPage.getPage().uploadApplication(FAKE_APP_V100_FILE);
            assertTrue(testPage.getPage().hasApplication(FAKE_APPLICATION));

            assertThat(testPage.getPage().getFlagNotifications(), hasItem(
                    applicationUploadSucceeded()
            ));
        }
        finally
        {
            asSysadmin.ops.uninstallApplication(FAKE_APPLICATION);
        }
    }

    @Test
    public void uploadingAppRemovesSameAvailableAppFromSidebar()
    {
        try
        {
            testPage.getPage().uploadApplication(FAKE_APP_URI);
            // Once installed, the same application must no longer be offered in the sidebar's
            // available list.
            assertFalse(testPage.getPage().hasAvailableApplication(FAKE_APPLICATION));
        }
        finally
        {
            asSysadmin.ops.uninstallApplication(FAKE_APPLICATION);
        }
    }

    @Test
    public void uploadingInvalidFileGivesError()
    {
        // There is no finally block, because an invalid file is expected to install nothing.
        testPage.getPage().uploadApplication(INVALID_FILE);

        testPage.getPage();
        assertThat(testPage.getPage().getFlagNotifications(), hasItem(
                applicationUploadFailed()
        ));
    }

    @Test
    public void uploadingPluginRedirectsToTheUPM()
    {
        try
        {
            // Uploading a plugin file returns the plugin manager page object instead of staying on
            // the applications page.
            PluginManager upm = testPage.getPage().uploadPlugin(INSTALLABLE_PLUGIN_FILE);

            // The uploaded plugin's entry is expected to be expanded when the plugin manager
            // opens.
            assertTrue(upm.getPlugin(INSTALLABLE).isExpanded());
        }
        finally
        {
            asSysadmin.ops.uninstallPlugin(INSTALLABLE);
        }
    }

    @Test
    public void uploadingAlreadyInstalledAppUpdatesItsModel()
    {
        try
        {
            // Installs version 1.0.0 explicitly, so the upload from FAKE_APP_URI, expected to
            // carry 1.0.1, is an actual version change.
            asSysadmin.ops.installApplication(FAKE_APPLICATION, "1.0.0");
            InstalledApplication fakeApp = testPage.getPage().getApplication(FAKE_APPLICATION);
            assertThat(fakeApp.getApplicationVersion(), is("1.0.0"));

            testPage.getPage().uploadApplication(FAKE_APP_URI);
            // Reuses fakeApp obtained before the upload, so this page object must show the new
            // version without being looked up again.
            assertThat(fakeApp.getApplicationVersion(), is("1.0.1"));
        }
        finally
        {
            asSysadmin.ops.uninstallApplication(FAKE_APPLICATION);
        }
    }
}
