/*
 * Checks through the REST API that, after a user-installed plugin with modules is installed and
 * safe mode is entered, the host reports safe mode in every status-bearing response and rejects
 * state-changing requests with HTTP 409 Conflict. The setup task is registered as a JUnit class
 * rule, so it wraps the whole class rather than each test, and every test method reads the same
 * shared server state instead of preparing its own. Read-only checks go through asSysadmin.tester.
 * Checks that send requests go through asSysadmin.ops or a runUnsafely task and compare the
 * returned status.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.core.rest.representations.PluginModuleRepresentation;
import com.atlassian.upm.core.rest.representations.PluginRepresentation;
import com.atlassian.upm.rest.representations.AvailablePluginCollectionRepresentation;
import com.atlassian.upm.rest.UpmMarketplaceFilter;
import com.atlassian.upm.rest.representations.InstalledMarketplacePluginCollectionRepresentation;
import com.atlassian.upm.rest.representations.ProductUpdatesRepresentation;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.atlassian.upm.test.rule.TestRules;
import com.sun.jersey.api.client.ClientResponse;

import java.net.URISyntaxException;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static javax.ws.rs.core.Response.Status.CONFLICT;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@TestGroups(
        excludes = {"stash-v1.2", "stash-v1.3", "stash-v2.0"},
        reason = "UPM-2867 Stash HSQLDB deadlock")
public class SafeModeEnteredResourceIntegrationTest extends UpmResourceTestBase
{
    @ClassRule
    public static TestRule installPluginAndEnterSafeMode = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask()
    {
        @Override
        public void run(RestTester.StateChangingOperations ops) throws Exception
        {
            ops.installPluginsAndVerify(TestPlugins.USER_INSTALLED_WITH_MODULES);
            ops.enterSafeMode();
        }
    });

    @Test
    public void safeModeIsTrue()
    {
        assertTrue(asSysadmin.tester.isSafeMode());
    }

    @Test
    public void installedPluginsHasSafeModeTrue()
    {
        // The installed-plugin collection carries its own host status, so safe mode has to show up
        // here as well as in the direct isSafeMode query above.
        InstalledMarketplacePluginCollectionRepresentation plugins = asSysadmin.tester.getInstalledMarketplacePluginCollection(false);
        assertTrue(plugins.getHostStatus().isSafeMode());
    }

    @Test
    public void availablePluginsHasSafeModeTrue()
    {
        // The three available-plugin tests differ only in the marketplace filter, since each
        // filter is a separate query whose response has its own host status.
        AvailablePluginCollectionRepresentation availablePlugins = asSysadmin.tester.getAvailablePlugins(UpmMarketplaceFilter.RECENTLY_UPDATED);
        assertTrue(availablePlugins.getHostStatus().isSafeMode());
    }

    @Test
    public void featuredPluginsHasSafeModeTrue()
    {
        AvailablePluginCollectionRepresentation featuredPlugins = asSysadmin.tester.getAvailablePlugins(UpmMarketplaceFilter.FEATURED);
        assertTrue(featuredPlugins.getHostStatus().isSafeMode());
    }

    @Test
    public void popularPluginsHasSafeModeTrue()
    {
        AvailablePluginCollectionRepresentation plugins = asSysadmin.tester.getAvailablePlugins(UpmMarketplaceFilter.MOST_POPULAR);
        assertTrue(plugins.getHostStatus().isSafeMode());
    }

    @Test
    public void productUpdatesHasSafeModeTrue()
    {
        ProductUpdatesRepresentation productUpdatesRepresentation = asSysadmin.tester.getProductUpdates();
        assertTrue (productUpdatesRepresentation.getHostStatus().isSafeMode());
    }

    @Test
    public void triggeringSafeModeWhileInSafeModeReturnsConflict() throws Exception
    {
        // This is a second entry into safe mode, because the class rule has already entered it, so
        // the response is expected to be a conflict rather than a success.
        ClientResponse response = asSysadmin.ops.enterSafeMode();

        // If we leave the test in safe mode then the undo stage will fail later on. Manually clear the undo state in
        // case our assertion fails.
        asSysadmin.ops.clearUndoState();

        // The status is checked only after the undo state is cleared, so a failing assertion
        // cannot skip that clean-up.
        assertThat(response.getStatus(), is(equalTo(CONFLICT.getStatusCode())));
    }

    @Test
    public void installPluginFromUriFailsAndReturnsConflict() throws Exception
    {
        // An install from a test-plugin URI would normally be accepted, but in safe mode the test
        // expects 409.
        assertThat(asSysadmin.ops.installPluginAndReturnAcceptedResponse(RestTester.InstallParams.forTestPlugin(TestPlugins.INSTALLABLE)).getStatus(),
                is(equalTo(CONFLICT.getStatusCode())));
    }

    @Test
    public void installPluginFromFileSystemFailsAndReturnsConflict() throws Exception
    {
        // This is the same refusal for an install that names a plugin key and a jar file path
        // instead of a URI.
        assertThat(asSysadmin.ops.installPluginAndReturnAcceptedResponse(RestTester.InstallParams.forPluginKey(TestPlugins.INSTALLABLE.getKey())
                .withFilePath("atlassian-universal-plugin-manager-test-plugin-v2-installable.jar")).getStatus(),
                is(equalTo(CONFLICT.getStatusCode())));
    }

    @Test
    public void updateAllFailsAndReturnsConflict() throws Exception
    {
        // Update-all runs inside a non-undoable task passed to runUnsafely. The true argument is
        // the one whose false counterpart gets 403 in UpdateAllResourceIntegrationTest, so the 409
        // expected here comes from safe mode rather than from that check.
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask()
        {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception
            {
                assertThat(ops.updateAll(true).getStatus(), is(equalTo(CONFLICT.getStatusCode())));
            }
        });
    }

    @Test
    public void userInstalledPluginsAreDisabled() throws URISyntaxException
    {
        final PluginRepresentation plugin = asSysadmin.tester.getPlugin(TestPlugins.USER_INSTALLED_WITH_MODULES);
        assertFalse(plugin.isEnabled());
    }

    @Test
    public void userInstalledPluginModulesAreDisabled() throws URISyntaxException
    {
        // "some_module" is a module key inside USER_INSTALLED_WITH_MODULES; the module is expected
        // to be disabled along with its plugin.
        final PluginModuleRepresentation module = asSysadmin.tester.getPluginModule(TestPlugins.USER_INSTALLED_WITH_MODULES, "some_module");
        assertFalse(module.isEnabled());
    }
}
