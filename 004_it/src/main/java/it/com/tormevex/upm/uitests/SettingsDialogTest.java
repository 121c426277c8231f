/*
 * UI tests for the plugin manager's settings link and settings dialog, run as a system
 * administrator. All tests share one static PageState, and the rule below is configured not to
 * reload it for each test. Tests that change a setting follow the same pattern: write a default
 * settings representation over REST, tick or untick one checkbox in the dialog, apply or cancel,
 * then read the settings back over REST. Tests that move the shared page to the Marketplace view
 * reset it in a finally block.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.pageobjects.SettingsDialog;
import com.atlassian.upm.rest.representations.UpmSettingsCollectionRepresentation;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.TestRepresentationBuilder.UpmSettingsRepresentationBuilder;
import com.atlassian.upm.test.UpmUiTestBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.pageobjects.UPMPage.Tab.MANAGE_EXISTING_TAB;
import static com.atlassian.upm.test.TestUser.REGULAR_ADMIN;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@TestGroups(excludes = {"bamboo*", "fecru*"},
    reason = "UPM-1183 ui tests are disabled for bamboo and fecru")
public class SettingsDialogTest extends UpmUiTestBase
{
    // Static, so every test in the class works on the same page object rather than opening its
    // own.
    private static PageState<PluginManager> testPage = PageState.pageState(PluginManager.class);
    
    @Rule
    public TestRule pageRule = pageStateRule(testPage).reloadForEachTest(false);

    @Test
    public void settingsLinkIsVisible()
    {
        assertTrue(testPage.getPage().isSettingsLinkVisible());
    }

    @Test
    public void userSettingsLinkIsNotVisibleToSysAdmins()
    {
        assertFalse(testPage.getPage().isUserSettingsLinkVisible());
    }

    @Test
    public void settingsLinkIsVisibleInMarketplacePage()
    {
        try
        {
            assertTrue(testPage.getPage().openMarketplacePage().isSettingsLinkVisible());
        }
        finally
        {
            // Runs in finally, so the reset happens even when the assertion fails.
            testPage.reset();
        }
    }

    @Test
    public void canOpenAndCloseDialog()
    {
        SettingsDialog settingsDialog = testPage.getPage().getSettingsDialog();

        assertTrue(settingsDialog.canApply());
        settingsDialog.apply();

        // The dialog is expected to close once apply() succeeds.
        assertFalse(testPage.getPage().isSettingsDialogVisible());
    }

    @Test
    public void canOpenAndCloseDialogInMarketplacePage()
    {
        try
        {
            SettingsDialog settingsDialog = testPage.getPage().openMarketplacePage().getSettingsDialog();

            assertTrue(settingsDialog.canApply());
            settingsDialog.apply();

            assertFalse(testPage.getPage().isSettingsDialogVisible());
        }
        finally
        {
            testPage.reset();
        }
    }

    @Test
    public void testSettingsLinkIsNotAvailableToAdmin()
    {
        // Switches the shared page to a regular admin. The check then runs as a callback inside
        // withPacDisabled, a helper on the test base class.
        testPage.changeUser(REGULAR_ADMIN);

        withPacDisabled(new RunnableWith<Void>()
        {
            @Override
            public void apply(Void v)
            {
                assertFalse(testPage.getPage().isSettingsLinkVisible());
            }
        });
    }

    @Test
    public void canChangeEnablePacSetting() throws Exception
    {
        // Resets the server to the builder's default settings first, so the single checkbox change
        // below starts from a known state.
        asSysadmin.ops.setUpmSettings(new UpmSettingsRepresentationBuilder().build());

        SettingsDialog settingsDialog = testPage.getPage().getSettingsDialog();
        settingsDialog.setEnablePacCheckbox(false);
        settingsDialog.apply();

        // Reads the stored value over REST rather than from the page, so the test checks what the
        // server persisted.
        UpmSettingsCollectionRepresentation settings = asSysadmin.tester.getUpmSettings();

        assertTrue(settings.isPacDisabled());
    }

    @Test
    public void canChangeRequestsSetting() throws Exception
    {
        asSysadmin.ops.setUpmSettings(new UpmSettingsRepresentationBuilder().build());

        SettingsDialog settingsDialog = testPage.getPage().getSettingsDialog();
        settingsDialog.setRequestsCheckbox(false);
        settingsDialog.apply();

        UpmSettingsCollectionRepresentation settings = asSysadmin.tester.getUpmSettings();

        assertTrue(settings.isRequestsDisabled());
    }

    @Test
    public void canChangeEmailNotificationsSetting() throws Exception
    {
        asSysadmin.ops.setUpmSettings(new UpmSettingsRepresentationBuilder().build());

        SettingsDialog settingsDialog = testPage.getPage().getSettingsDialog();
        settingsDialog.setEmailNotificationsCheckbox(false);
        settingsDialog.apply();

        UpmSettingsCollectionRepresentation settings = asSysadmin.tester.getUpmSettings();

        assertTrue(settings.isEmailDisabled());
    }

    @Test
    public void canChangeAutoUpdateSetting() throws Exception
    {
        asSysadmin.ops.setUpmSettings(new UpmSettingsRepresentationBuilder().build());
        SettingsDialog settingsDialog = testPage.getPage().getSettingsDialog();
        // Unlike the other checkboxes this one is set to true, because the flag read back is an
        // enabled flag rather than a disabled one.
        settingsDialog.setAutoUpdateCheckbox(true);
        settingsDialog.apply();
        UpmSettingsCollectionRepresentation settings = asSysadmin.tester.getUpmSettings();

        assertTrue(settings.isAutoUpdateEnabled());
    }

    @Test
    public void privateListingsSettingNotVisible() throws Exception
    {
        SettingsDialog settingsDialog = testPage.getPage().getSettingsDialog();
        assertFalse(settingsDialog.isPrivateListingsCheckboxVisible());
    }

    @Test
    public void assertThatDisablingPacFromMarketplacePageRedirectsToManageAddOnsPage() throws Exception
    {
        asSysadmin.ops.setUpmSettings(new UpmSettingsRepresentationBuilder().build());

        SettingsDialog settingsDialog = testPage.getPage().openMarketplacePage().getSettingsDialog();
        settingsDialog.setEnablePacCheckbox(false);
        settingsDialog.apply();

        // Waits for the selected tab to finish loading before checking it. The check confirms that
        // the page moved to the manage-existing tab after the change.
        assertTrue(testPage.getPage().waitUntilSelectedTabIsFullyLoaded().isTabSelected(MANAGE_EXISTING_TAB));
    }

    @Test
    public void cancelLinkHidesSettingsDialog() throws Exception
    {
        SettingsDialog settingsDialog = testPage.getPage().getSettingsDialog();
        settingsDialog.cancel();

        assertFalse(testPage.getPage().isSettingsDialogVisible());
    }

    @Test
    public void cancelLinkDoesNotChangeAnything() throws Exception
    {
        asSysadmin.ops.setUpmSettings(new UpmSettingsRepresentationBuilder().build());
        SettingsDialog settingsDialog = testPage.getPage().getSettingsDialog();

        // Changes all four checkboxes away from the defaults written above, then cancels.
        settingsDialog.setEnablePacCheckbox(false);
        settingsDialog.setRequestsCheckbox(false);
        settingsDialog.setEmailNotificationsCheckbox(false);
        settingsDialog.setAutoUpdateCheckbox(true);

        settingsDialog.cancel();

        UpmSettingsCollectionRepresentation settings = asSysadmin.tester.getUpmSettings();

        // These expectations assume the builder's defaults leave Pac, requests and email enabled
        // and auto-update off. Any of them reading otherwise means cancel still saved something.
        assertFalse(settings.isPacDisabled());
        assertFalse(settings.isRequestsDisabled());
        assertFalse(settings.isEmailDisabled());
        assertFalse(settings.isAutoUpdateEnabled());
    }
}
