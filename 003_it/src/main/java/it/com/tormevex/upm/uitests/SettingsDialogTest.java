/*
 * UI tests for the plugin manager's settings dialog. They check which users and pages show the
 * settings link, that apply and cancel both close the dialog, and that each checkbox, once
 * applied, changes the settings read back through asSysadmin.tester. A static PageState holds the
 * PluginManager page, is passed to the JUnit rule, and is reset after every test. Tests that
 * change a setting first store a freshly built default settings representation, so each checkbox
 * change starts from the same baseline. Marketplace-page tests branch on
 * isCareBearServerSpecificPlugin.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.pageobjects.SettingsDialog;
import com.atlassian.upm.rest.representations.UpmSettingsCollectionRepresentation;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.TestRepresentationBuilder;
import com.atlassian.upm.test.TestUser;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.junit.After;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class SettingsDialogTest extends UpmUiTestBase
{
    /**
     * Static, so one instance serves every test in the class; cleanUp is what keeps tests from
     * sharing its state.
     */
    private static PageState<PluginManager> testPage = PageState.pageState(PluginManager.class);

    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage);

    @After
    public void cleanUp()
    {
        // Runs after every test, including failed ones, so changes such as the user set by
        // changeUser do not carry into later tests through the static field.
        testPage.reset();
    }

    @Test
    public void settingsLinkIsVisible()
    {
        Assert.assertTrue(testPage.getPage().isSettingsLinkVisible());
    }

    @Test
    public void userSettingsLinkIsNotVisibleToSysAdmins()
    {
        Assert.assertFalse(testPage.getPage().isUserSettingsLinkVisible());
    }

    @Test
    public void settingsLinkIsVisibleInMarketplacePage()
    {
        // Server-specific plugin builds expect no settings link on the marketplace page; all other
        // builds expect one.
        if (UpmResourceTestBase.isCareBearServerSpecificPlugin())
        {
            Assert.assertFalse(testPage.getPage().openMarketplacePage().isSettingsLinkVisible());
        }
        else
        {
            Assert.assertTrue(testPage.getPage().openMarketplacePage().isSettingsLinkVisible());
        }
    }

    @Test
    public void canOpenAndCloseDialog()
    {
        SettingsDialog settingsDialog = testPage.getPage().getSettingsDialog();
        Assert.assertTrue(settingsDialog.canApply());

        settingsDialog.apply();

        // Checks visibility on the page rather than the dialog, since the dialog object cannot
        // report that it has been closed.
        Assert.assertFalse(testPage.getPage().isSettingsDialogVisible());
    }

    @Test
    public void canOpenAndCloseDialogInMarketplacePage()
    {
        // Skipped for server-specific plugin builds
        if (!UpmResourceTestBase.isCareBearServerSpecificPlugin())
        {

            SettingsDialog settingsDialog = testPage.getPage().openMarketplacePage().getSettingsDialog();
            Assert.assertTrue(settingsDialog.canApply());

            settingsDialog.apply();

            // Reads visibility from testPage.getPage() even though the dialog was opened from the
            // marketplace page.
            Assert.assertFalse(testPage.getPage().isSettingsDialogVisible());
        }
    }

    @Test
    public void testSettingsLinkIsNotAvailableToAdmin()
    {
        // The user must be switched before withPacDisabled runs, because the assertion inside it
        // reads the page as that admin; the lambda ignores its argument.
        testPage.changeUser(TestUser.REGULAR_ADMIN);
        withPacDisabled(arg -> Assert.assertFalse(testPage.getPage().isSettingsLinkVisible()));
    }

    @Test
    public void canChangeEnablePacSetting()
    {
        // Stores default settings so the unchecked box differs from a known starting value no
        // matter what earlier tests saved.
        asSysadmin.ops.setUpmSettings(
            new TestRepresentationBuilder.UpmSettingsRepresentationBuilder()
                .build()
        );

        SettingsDialog settingsDialog = testPage.getPage().getSettingsDialog();
        // The checkbox enables PAC, so clearing it should make isPacDisabled return true.
        settingsDialog.setEnablePacCheckbox(false);
        settingsDialog.apply();

        UpmSettingsCollectionRepresentation settings = asSysadmin.tester.getUpmSettings();
        Assert.assertTrue(settings.isPacDisabled());
    }

    @Test
    public void canChangeRequestsSetting()
    {
        asSysadmin.ops.setUpmSettings(
            new TestRepresentationBuilder.UpmSettingsRepresentationBuilder()
                .build()
        );

        SettingsDialog settingsDialog = testPage.getPage().getSettingsDialog();
        settingsDialog.setRequestsCheckbox(false);
        settingsDialog.apply();

        UpmSettingsCollectionRepresentation settings = asSysadmin.tester.getUpmSettings();
        Assert.assertTrue(settings.isRequestsDisabled());
    }

    @Test
    public void canChangeEmailNotificationsSetting()
    {
        asSysadmin.ops.setUpmSettings(
            new TestRepresentationBuilder.UpmSettingsRepresentationBuilder()
                .build()
        );

        SettingsDialog settingsDialog = testPage.getPage().getSettingsDialog();
        settingsDialog.setEmailNotificationsCheckbox(false);
        settingsDialog.apply();

        UpmSettingsCollectionRepresentation settings = asSysadmin.tester.getUpmSettings();
        Assert.assertTrue(settings.isEmailDisabled());
    }

    @Test
    public void canChangeAutoUpdateSetting()
    {
        asSysadmin.ops.setUpmSettings(
            new TestRepresentationBuilder.UpmSettingsRepresentationBuilder()
                .build()
        );

        SettingsDialog settingsDialog = testPage.getPage().getSettingsDialog();
        // Unlike the other settings tests, this one ticks its checkbox, because the stored flag is
        // phrased as enabled rather than disabled.
        settingsDialog.setAutoUpdateCheckbox(true);
        settingsDialog.apply();

        UpmSettingsCollectionRepresentation settings = asSysadmin.tester.getUpmSettings();
        Assert.assertTrue(settings.isAutoUpdateEnabled());
    }

    @Test
    public void assertThatDisablingPacFromMarketplacePageRedirectsToManageAddOnsPage()
    {
        // Skipped for server-specific plugin builds
        if (!UpmResourceTestBase.isCareBearServerSpecificPlugin())
        {
            asSysadmin.ops.setUpmSettings(
                new TestRepresentationBuilder.UpmSettingsRepresentationBuilder()
                    .build()
            );

            SettingsDialog settingsDialog = testPage.getPage().openMarketplacePage().getSettingsDialog();
            settingsDialog.setEnablePacCheckbox(false);
            // This apply variant returns the page reached after the redirect, so the assertion
            // inspects the new page, not the original one.
            PluginManager newPage = settingsDialog.applyExpectingManagePage();

            Assert.assertTrue(newPage.isManagePage());
        }
    }

    @Test
    public void cancelLinkHidesSettingsDialog()
    {
        testPage.getPage().getSettingsDialog().cancel();
        Assert.assertFalse(testPage.getPage().isSettingsDialogVisible());
    }

    @Test
    public void cancelLinkDoesNotChangeAnything()
    {
        // Starting from defaults makes the later assertFalse checks meaningful, because each one
        // only passes if the cancelled change was never saved.
        asSysadmin.ops.setUpmSettings(
            new TestRepresentationBuilder.UpmSettingsRepresentationBuilder()
                .build()
        );

        SettingsDialog settingsDialog = testPage.getPage().getSettingsDialog();
        settingsDialog.setEnablePacCheckbox(false);
        settingsDialog.setRequestsCheckbox(false);
        settingsDialog.setEmailNotificationsCheckbox(false);
        settingsDialog.setAutoUpdateCheckbox(true);
        // All four boxes are changed to the values the save tests store, so any setting saved by
        // cancel would flip one of the assertions below.
        settingsDialog.cancel();

        UpmSettingsCollectionRepresentation settings = asSysadmin.tester.getUpmSettings();
        Assert.assertFalse(settings.isPacDisabled());
        Assert.assertFalse(settings.isRequestsDisabled());
        Assert.assertFalse(settings.isEmailDisabled());
        Assert.assertFalse(settings.isAutoUpdateEnabled());
    }
}
