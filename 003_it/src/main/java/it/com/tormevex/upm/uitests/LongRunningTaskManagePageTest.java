/*
 * Checks that a regular admin who did not start a long-running task sees the manage page's actions
 * blocked while that task is pending. Before each test, setupTask has the sysadmin create a
 * cancellable task. The page is opened as OTHER_REGULAR_ADMIN, so every check views the page from
 * the non-author's side. Some tests first install a plugin or fake marketplace data through the
 * sysadmin's REST operations, so that there is a plugin whose action can be inspected.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.upm.pageobjects.ManageExistingCategory;
import com.atlassian.upm.pageobjects.PluginAction;
import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester.InstallParams;
import com.atlassian.upm.test.RestTester.StateChangingOperations;
import com.atlassian.upm.test.RestTester.UnsafeTestTask;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.upm.test.TestPlugins.CANNOT_DISABLE_MODULE;
import static com.atlassian.upm.test.TestPlugins.INSTALLABLE;
import static com.atlassian.upm.test.TestPlugins.LICENSE_CHECKER;
import static com.atlassian.upm.test.TestUser.OTHER_REGULAR_ADMIN;
import static org.junit.Assert.assertFalse;

/**
 * This class performs UI tests for the manage page where another user has initiated a long running task.
 */
public class LongRunningTaskManagePageTest extends UpmUiTestBase
{
    @Rule
    public TestRule setupTask = TestRules.setupRule(asSysadmin,
            new UnsafeTestTask()
            {
                public void run(StateChangingOperations ops) throws Exception
                {
                    ops.createCancellableTask();
                }
            }
    );

    /**
     * Opened as a different admin from the sysadmin who creates the task, which makes this user a
     * non-author.
     */
    private static PageState<PluginManager> testPage =
        PageState.pageState(PluginManager.class).asUser(OTHER_REGULAR_ADMIN);

    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage);

    @Test
    public void assertThatUploadPluginActionNotAvailableForNonTaskAuthor() throws Exception
    {
        // Waits for the upload button to disappear before asserting, so the check runs after the
        // page has hidden it.
        testPage.getPage().waitForUploadButtonToHide();
        assertFalse(testPage.getPage().canUploadPlugin());
    }

    @Test
    public void assertThatUpdateAllActionNotAvailableForNonTaskAuthor() throws Exception
    {
        assertFalse(testPage.getPage().isUpdateAllButtonPresent());
    }

    @Test
    public void assertThatUpdatePluginActionNotAvailableForNonTaskAuthor() throws Exception
    {
        // Installs CANNOT_DISABLE_MODULE, then fakes marketplace versions 1.0 and 1.1 for it so
        // that a newer version exists. The assertion then shows the update is still blocked for
        // the non-author.
        asSysadmin.ops.installPluginAndWaitForCompletion(InstallParams.forTestPlugin(CANNOT_DISABLE_MODULE));
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides().plugins(
                    fakePlugin(CANNOT_DISABLE_MODULE).versions("1.0", "1.1")));
        assertFalse(testPage.getPage()
                .getPlugin(CANNOT_DISABLE_MODULE).openPluginDetails().canBeUpdated());
    }

    @Test
    public void assertThatEnableSafeModeActionNotAvailableForNonTaskAuthor() throws Exception
    {
        assertFalse(testPage.getPage().canEnableSafeMode());
    }

    @Test
    public void assertThatUninstallPluginActionNotAvailableForNonTaskAuthor() throws Exception
    {
        // The sysadmin installs INSTALLABLE first, so it appears on the manage page with an
        // uninstall button to inspect.
        asSysadmin.ops.installPluginAndWaitForCompletion(InstallParams.forTestPlugin(INSTALLABLE));
        assertFalse(testPage.getPage().navigateToAndExpandExistingPlugin(INSTALLABLE).openPluginDetails()
                .isButtonEnabled(PluginAction.UNINSTALL));
    }

    @Test
    public void assertThatDisablePluginActionNotAvailableForNonTaskAuthor() throws Exception
    {
        assertFalse(testPage.getPage()
                .navigateToAndExpandExistingPlugin(LICENSE_CHECKER).openPluginDetails()
                .isButtonEnabled(PluginAction.DISABLE));
    }

    @Test
    public void assertThatDisablePluginModuleActionNotAvailableForNonTaskAuthor() throws Exception
    {
        // Switches the page to the SYSTEM category before looking up NOT_RELOADABLE. Its module
        // manager is then opened to inspect the module "notreloadable".
        testPage.changePageParams(ManageExistingCategory.SYSTEM);
        assertFalse(testPage.getPage().getPlugin(TestPlugins.NOT_RELOADABLE).openPluginDetails().openModuleManager()
                .getModule("notreloadable").isDisableButtonVisible());
    }
}
