/*
 * Turns the user's email notifications off and then on again through the marketplace page's user
 * settings dialog, checking each change through the REST tester's view of the user's settings. A
 * subclass supplies the REST tester and the page state, and the whole test runs inside
 * runWithChanges.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.upm.pageobjects.PluginMarketplace;
import com.atlassian.upm.pageobjects.UserSettingsDialog;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTesterState;
import com.atlassian.upm.test.UpmUiTestBase;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The user settings dialog's tests, run as the user that a subclass names, on its marketplace page.
 */
public abstract class AbstractUserSettingsDialogTest extends UpmUiTestBase
{
    public abstract RestTesterState getRestTester();

    protected abstract PageState<PluginMarketplace> getMarketplacePageState();

    @Test
    public void emailNotificationsCanBeTurnedOffAndOn() throws Exception
    {
        getRestTester().tester.runWithChanges(ops ->
        {
            // Calls disableUserEmailNotification(false) over REST first, so the UI steps always
            // start from the same state.
            ops.disableUserEmailNotification(false);
            setEmailNotifications(false);
            // Each check reads the setting back through REST, so it tests what the dialog saved
            // rather than what the page shows.
            assertTrue(getRestTester().tester.getUserSettings().isEmailDisabled());
            setEmailNotifications(true);
            assertFalse(getRestTester().tester.getUserSettings().isEmailDisabled());
        });
    }

    private void setEmailNotifications(boolean enabled)
    {
        // The dialog is looked up from the page on every call; apply is what submits the checkbox
        // change.
        UserSettingsDialog dialog = getMarketplacePageState().getPage().getUserSettingsDialog();
        dialog.setEmailNotificationsCheckbox(enabled);
        dialog.apply();
    }
}
