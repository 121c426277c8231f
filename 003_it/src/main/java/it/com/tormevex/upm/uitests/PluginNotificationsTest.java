/*
 * UI tests of the plugin notification icon, checked against the notifications REST resource. Two
 * class-level setup rules, chained so that they run in order, install the INSTALLABLE test plugin,
 * fake newer Marketplace versions of it, and then refresh notifications, so an update notification
 * exists. @BeforeClass caches the sysadmin's user key. Before every test, @Before uses that key to
 * mark every notification type as not dismissed. Each test then compares the count on the page
 * with the REST data, or follows a notification link, as an admin or a system administrator.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.pageobjects.page.AdminHomePage;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.upm.notification.NotificationType;
import com.atlassian.upm.notification.rest.representations.NotificationGroupCollectionRepresentation;
import com.atlassian.upm.notification.rest.representations.NotificationGroupRepresentation;
import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.pageobjects.PluginNotificationGroup;
import com.atlassian.upm.pageobjects.PluginNotifications;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester.InstallParams;
import com.atlassian.upm.test.RestTester.NonUndoableStateChangingOperations;
import com.atlassian.upm.test.RestTester.NonUndoableTestTask;
import com.atlassian.upm.test.RestTester.StateChangingOperations;
import com.atlassian.upm.test.RestTester.UnsafeTestTask;
import com.atlassian.upm.test.TestNotificationRepresentationBuilders.NotificationGroupRepresentationBuilder;
import com.atlassian.upm.test.TestUser;
import com.atlassian.upm.test.UpmUiTestBase;
import com.sun.jersey.api.client.ClientResponse;

import java.net.URISyntaxException;

import javax.ws.rs.core.Response;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.TestPlugins.INSTALLABLE;
import static com.atlassian.upm.test.UpmUiTestState.getProduct;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static com.atlassian.upm.test.rule.TestRules.setupRule;
import static com.google.common.base.Preconditions.checkState;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.either;
import static org.hamcrest.Matchers.equalTo;
import static org.junit.Assert.assertTrue;

public class PluginNotificationsTest extends UpmUiTestBase
{
    /**
     * Set once in setUpUserKey and read by resetNotificationDismissal for every REST update.
     */
    private static UserKey CURRENT_USER;

    public static TestRule setupUpdatablePlugin = setupRule(asSysadmin, new UnsafeTestTask()
    {

        @Override
        public void run(StateChangingOperations ops) throws Exception
        {
            // Plugin 1 is installed and updatable (for which we expect an update notification)
            ops.installPluginAndWaitForCompletion(InstallParams.forTestPlugin(INSTALLABLE));
            // Marketplace is faked to offer versions 1.0 and 1.1 of the installed plugin. This
            // gives it a newer version, which produces the "update" notification used later in
            // this class.
            ops.setFakeMpacOverrides(mpacOverrides().plugins(
                    fakePlugin(INSTALLABLE).versions("1.0", "1.1")));
        }
    });

    public static TestRule refreshNotificationsAfterSetup = setupRule(asSysadmin, new NonUndoableTestTask()
    {
        @Override
        public void run(NonUndoableStateChangingOperations ops) throws Exception
        {
            ops.refreshNotifications();
        }
    });

    /**
     * setupUpdatablePlugin is the outer rule, so it runs first and the refresh sees the installed
     * plugin and the fake versions. In the reverse order, the refresh would run before any update
     * existed.
     */
    @ClassRule
    public static TestRule allSetup = RuleChain.outerRule(setupUpdatablePlugin).around(refreshNotificationsAfterSetup);

    private static PageState<PluginManager> testPage = pageState(PluginManager.class);

    @Rule
    public TestRule pageRule = pageStateRule(testPage);

    @BeforeClass
    public static void setUpUserKey()
    {
        CURRENT_USER = asSysadmin.tester.getUserKey().get();
    }

    @Before
    public void resetNotificationDismissal() throws Exception
    {
        // Loops over every NotificationType, so a dismissal made by an earlier test (for example
        // by opening the dropdown) does not change the counts in the next test.
        for (NotificationType type : NotificationType.values())
        {
            ClientResponse response = asSysadmin.tester.updateNotificationType(CURRENT_USER, type,
                    new NotificationGroupRepresentationBuilder()
                            .dismissed(false).build());

            // A status other than 200 throws IllegalStateException before the test body runs,
            // rather than letting the test run with stale dismissal state.
            checkState(response.getResponseStatus().getStatusCode() == Response.Status.OK.getStatusCode());
        }
    }

    @Test
    public void assertThatNotificationsHaveRightCountWhenNotDismissed() throws URISyntaxException
    {
        // The expected count is the number of notification groups returned by REST for the
        // sysadmin.
        assertThat(testPage.getPage().getLoadedPluginNotifications().getActiveNotificationCount(),
                equalTo(asSysadmin.tester.getNotifications().getEntity(NotificationGroupCollectionRepresentation.class).getNotificationGroups().size()));
    }

    @Test
    public void assertThatOpeningAndClosingTheNotificationsIconDismissesTheCount() throws URISyntaxException
    {
        PluginNotifications notifications = testPage.getPage().getLoadedPluginNotifications();

        notifications = notifications.openAndCloseNotificationDropdown();

        // Accepts -1 or the number of groups whose isDismissOnClick is false, that is, the groups
        // that opening the dropdown does not dismiss. For example, 3 groups of which 2 dismiss on
        // click gives 1. The cast is needed because count() returns a long, while the page count
        // is an int.
        assertThat(notifications.getActiveNotificationCount(),
                either(equalTo(-1)).or(equalTo((int) asSysadmin.tester.getNotifications().getEntity(NotificationGroupCollectionRepresentation.class).getNotificationGroups().stream()
                        .filter((NotificationGroupRepresentation rep) -> !rep.isDismissOnClick())
                        .count())));
    }

    @Test
    public void assertThatClickingTheAvailableUpdatesNotificationEntryBringsYouToTheManagePage()
    {
        PluginNotifications notifications = testPage.getPage().getLoadedPluginNotifications().openPluginNotifications();

        // "update" is the notification produced by the updatable plugin from the class setup.
        PluginNotificationGroup note = notifications.getNotificationByType("update");

        assertThat(note.getActionLink(), containsString("/plugins/servlet/upm/manage"));
    }

    @Test
    public void assertThatRegularAdminUserGetsPluginNotificationsWhenBehindTheFirewall()
    {
        testPage.changeUser(TestUser.REGULAR_ADMIN);
        assertTrue(testPage.getPage().getLoadedPluginNotifications().isNotificationContainerVisible());
    }

    @Test
    public void assertThatSysAdminUserGetsPluginNotificationsWhenBehindTheFirewall()
    {
        assertTrue(testPage.getPage().getLoadedPluginNotifications().isNotificationContainerVisible());
    }

    /**
     * Excluded for Confluence products, for the reason given in the annotation.
     */
    @Test
    @TestGroups(excludes = "confluence*", reason = "UPM-4957 Confluence admin pageobject fails to bind")
    public void pluginNotificationsShowsUpOnAdminSection()
    {
        testPage.changeUser(TestUser.REGULAR_ADMIN);
        // Reloads after changing user so the page state belongs to the regular admin. The test
        // then goes to the product's admin home and checks the notification container there.
        testPage.reload();
        getProduct().visit(AdminHomePage.class);
        assertTrue(testPage.getPage().getLoadedPluginNotifications().isNotificationContainerVisible());
    }
}
