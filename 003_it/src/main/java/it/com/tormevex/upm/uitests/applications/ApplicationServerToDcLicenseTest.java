/*
 * UI tests for switching JIRA Software from a server license to a Data Center license. Related
 * applications hold either no license or server licenses. testPage, hasSetDcLicense,
 * checkNotification, headerIs and resetLicenses all come from ServerToDcTestUiBase. With no other
 * application licensed, the switch completes directly. When JIRA Service Desk (and, in one test,
 * JIRA Core) holds a server license, the test waits for the incompatibility dialog, adds the
 * Service Desk DC license there and confirms. resetLicenses runs after each test, so every test
 * starts from the same licenses.
 */
package it.com.tormevex.upm.uitests.applications;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.pageobjects.applications.InstalledApplication;
import com.atlassian.upm.pageobjects.applications.ServerToDcLicenseIncompatibleDialog;
import com.atlassian.upm.test.rule.TestRules;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.test.TestApplication.JIRA_CORE;
import static com.atlassian.upm.test.TestApplication.JIRA_SERVICE_DESK;
import static com.atlassian.upm.test.TestApplication.JIRA_SOFTWARE;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertTrue;

@TestGroups(value = "jira", reason = "Applications only exist for JIRA")
public class ApplicationServerToDcLicenseTest extends ServerToDcTestUiBase
{

    /**
     * Built from the inherited testPage, so this rule and the tests share one page state.
     */
    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage);

    @Test
    public void serverToDCLicenseSingleLicenseNoDialog()
    {
        InstalledApplication jiraSoftware = testPage.getPage().getApplication(JIRA_SOFTWARE);
        // The single-license case passes true to submitNewLicenseKey; the multi-license tests pass
        // false and then expect the incompatibility dialog.
        jiraSoftware.submitNewLicenseKey(JIRA_SOFTWARE.getNonEvalDcTimebombLicense(), true);
        hasSetDcLicense(jiraSoftware);

        checkNotification(allOf(containsString("Jira Software"), containsString("license has been updated")));
    }

    @Test
    public void serverToDCMultipleLicensesDialog()
    {
        // Service Desk gets a server license first, so that moving JIRA Software to Data Center
        // leaves a mismatched license that triggers the dialog.
        InstalledApplication jsd = testPage.getPage().getApplication(JIRA_SERVICE_DESK);
        jsd.submitFirstLicenseKey(JIRA_SERVICE_DESK.getNonEvalTimebombLicense());

        InstalledApplication jiraSoftware = testPage.getPage().getApplication(JIRA_SOFTWARE);
        jiraSoftware.submitNewLicenseKey(JIRA_SOFTWARE.getNonEvalDcTimebombLicense(), false);

        ServerToDcLicenseIncompatibleDialog serverToDcLicenseIncompatibleDialog = testPage.getPage().waitForServerToDcDialog();
        // Only Service Desk's DC license is supplied in the dialog, and the header must name
        // Service Desk.
        serverToDcLicenseIncompatibleDialog.addSecondLicense(JIRA_SERVICE_DESK.getNonEvalDcTimebombLicense());
        headerIs(serverToDcLicenseIncompatibleDialog, "Upgrade your JIRA Service Desk license");
        serverToDcLicenseIncompatibleDialog.confirmMultiLicense(true);
        hasSetDcLicense(jiraSoftware);
        // The success flag must mention both applications together with Welcome and Data Center.
        checkNotification(allOf(containsString("Jira Software"), containsString("Service Desk"), containsString("Welcome"), containsString("Data Center")));
    }

    @Test
    public void serverToDCMultipleLicensesNowWithJiraCoreDialog()
    {
        InstalledApplication jsd = testPage.getPage().getApplication(JIRA_SERVICE_DESK);
        jsd.submitFirstLicenseKey(JIRA_SERVICE_DESK.getNonEvalTimebombLicense());

        // Core also holds a server license here, and the dialog must refer to Core even though
        // only Service Desk's DC license is added.
        InstalledApplication jiraCore = testPage.getPage().getApplication(JIRA_CORE);
        jiraCore.submitFirstLicenseKey(JIRA_CORE.getNonEvalTimebombLicense());

        InstalledApplication jiraSoftware = testPage.getPage().getApplication(JIRA_SOFTWARE);
        jiraSoftware.submitNewLicenseKey(JIRA_SOFTWARE.getNonEvalDcTimebombLicense(), false);

        ServerToDcLicenseIncompatibleDialog serverToDcLicenseIncompatibleDialog = testPage.getPage().waitForServerToDcDialog();
        serverToDcLicenseIncompatibleDialog.addSecondLicense(JIRA_SERVICE_DESK.getNonEvalDcTimebombLicense());
        headerIs(serverToDcLicenseIncompatibleDialog, "Upgrade your JIRA Service Desk license");
        assertTrue(serverToDcLicenseIncompatibleDialog.hasAReferenceToCore());
        serverToDcLicenseIncompatibleDialog.confirmMultiLicense(true);
        hasSetDcLicense(jiraSoftware);
        checkNotification(allOf(containsString("Jira Software"), containsString("Service Desk"), containsString("Welcome"), containsString("Data Center")));
    }

    /**
     * Licenses are reset after every test, because each test changes several application licenses.
     */
    @After
    public void afterEach()
    {
        resetLicenses();
    }
}
