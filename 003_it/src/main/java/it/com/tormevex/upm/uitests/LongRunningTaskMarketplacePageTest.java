/*
 * Checks the marketplace page while a long-running task started by the sysadmin is pending. The
 * task's author should see a progress dialog, while OTHER_REGULAR_ADMIN should see a pending-task
 * message and no install button. Before each test, setupTask creates a cancellable task, and the
 * page opens as OTHER_REGULAR_ADMIN; the spinner test switches the page to SYSADMIN. Fake
 * marketplace data, set through the sysadmin's REST operations, decides which plugin a filter
 * lists.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.upm.pageobjects.PluginAction;
import com.atlassian.upm.pageobjects.PluginMarketplace;
import com.atlassian.upm.pageobjects.PluginMarketplace.Filter;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester.InstallParams;
import com.atlassian.upm.test.RestTester.StateChangingOperations;
import com.atlassian.upm.test.RestTester.UnsafeTestTask;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.marketplace.client.api.AddonQuery.View.POPULAR;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeVersion;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeView;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.buildPluginXml;
import static com.atlassian.upm.test.TestPlugins.INSTALLABLE;
import static com.atlassian.upm.test.TestUser.OTHER_REGULAR_ADMIN;
import static com.atlassian.upm.test.TestUser.SYSADMIN;
import static com.atlassian.upm.test.UpmResourceTestBase.isCareBearServerSpecificPlugin;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertFalse;

/**
 * This class performs UI tests for the marketplace page where another user has initiated a long running task.
 */
public class LongRunningTaskMarketplacePageTest extends UpmUiTestBase
{
    /**
     * Matched as a substring of the pending-tasks text, so surrounding wording can change without
     * breaking the test.
     */
    private static final String TASK_INITIATION_MESSAGE = "A long-running task has been initiated by another user.";

    /**
     * A per-test rule, so each test starts with its own newly created cancellable task.
     */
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
     * The page opens as an admin other than the sysadmin who creates the task, so the default view
     * is the non-author's.
     */
    private static PageState<PluginMarketplace> testPage =
        PageState.pageState(PluginMarketplace.class).asUser(OTHER_REGULAR_ADMIN);

    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage);

    @Test
    public void assertThatAuthorOfLongRunningTaskIsPresentedWithSpinner() throws Exception
    {
        // Switches the page state to the task author. The test has no assertion of its own; it
        // passes once the wait finds the progress dialog showing.
        testPage.changeUser(SYSADMIN);
        testPage.getPage().waitUntilProgressDialogShowing();
    }

    @Test
    public void assertThatPendingTaskMessageAppears() throws Exception
    {
        if (!isCareBearServerSpecificPlugin())
        {
            // The guard follows the same pattern as the install tab tests: the check runs only
            // when isCareBearServerSpecificPlugin returns false.
            assertThat(testPage.getPage().getPendingTasksText(), containsString(TASK_INITIATION_MESSAGE));
        }
    }

    @Test
    public void assertThatInstallPluginActionNotAvailableForNonTaskAuthor() throws Exception
    {
        if (!isCareBearServerSpecificPlugin())
        {
            // Fakes the POPULAR view to contain INSTALLABLE, so its row exists under that filter
            // and the assertion checks only that the install button is absent.
            asSysadmin.ops.setFakeMpacOverrides(mpacOverrides().views(
                        fakeView(POPULAR, INSTALLABLE.getKey())));
            assertFalse(testPage.getPage().show(Filter.POPULAR).getPlugin(INSTALLABLE)
                    .hasButton(PluginAction.INSTALL));
        }
    }

    @Test
    @Ignore("UPM-1523 this test causes other tests to flap depending on test execution order")
    public void assertThatCancelRequiresRestartActionNotAvailableForNonTaskAuthor() throws Exception
    {
        final String pluginKey = "test-requires-restart";
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides()
                .plugins(fakePlugin(pluginKey)
                        .versions(fakeVersion("1.0")
                                .pluginXml(buildPluginXml(pluginKey)
                                        .requiresRestart(true)))));

        asSysadmin.ops.installPluginAndWaitForCompletion(InstallParams.forPluginKey(pluginKey));
        asSysadmin.ops.shouldClearChangeRequiringRestartOnExit(pluginKey);
        assertFalse(testPage.getPage().isCancelRequiresRestartVisible(pluginKey));
    }
}
