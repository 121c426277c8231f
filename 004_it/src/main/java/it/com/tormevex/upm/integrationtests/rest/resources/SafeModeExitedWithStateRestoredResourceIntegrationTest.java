/*
 * Counterpart to the keep-state class: the setup installs the test plugin, enters safe mode and
 * exits by restoring the saved configuration. Unlike the keep-state setup, it records no enabled
 * states first. The tests check that safe mode is off and that the plugin and its "some_module"
 * module are enabled again.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.core.rest.representations.PluginModuleRepresentation;
import com.atlassian.upm.core.rest.representations.PluginRepresentation;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.atlassian.upm.test.rule.TestRules;

import java.net.URISyntaxException;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@TestGroups(
        excludes = {"stash-v1.2", "stash-v1.3", "stash-v2.0"},
        reason = "UPM-2867 Stash HSQLDB deadlock")
public class SafeModeExitedWithStateRestoredResourceIntegrationTest extends UpmResourceTestBase
{
    @ClassRule
    public static TestRule installPluginAndEnterThenExitSafeMode = TestRules
            .setupRule(asSysadmin, new RestTester.UnsafeTestTask()
            {
                @Override
                public void run(RestTester.StateChangingOperations ops) throws Exception
                {
                    ops.installPluginsAndVerify(TestPlugins.USER_INSTALLED_WITH_MODULES);
                    ops.enterSafeMode();
                    // Restoring the saved configuration should undo the disabling that safe mode
                    // applied, so the plugin returns to the enabled state installPluginsAndVerify
                    // gave it.
                    ops.exitSafeModeAndRestoreSavedConfiguration();
                }
            });

    @Test
    public void safeModeIsFalse()
    {
        assertFalse(asSysadmin.tester.isSafeMode());
    }

    @Test
    public void previouslyEnabledPluginIsEnabledAgain() throws URISyntaxException
    {
        final PluginRepresentation plugin = asSysadmin.tester.getPlugin(TestPlugins.USER_INSTALLED_WITH_MODULES);
        // This passes only if the restore re-enabled the plugin, where the keep-state class
        // expects the reverse.
        assertTrue(plugin.isEnabled());
    }

    @Test
    public void previouslyEnabledPluginModuleIsEnabledAgain() throws URISyntaxException
    {
        final PluginModuleRepresentation module = asSysadmin.tester.getPluginModule(TestPlugins.USER_INSTALLED_WITH_MODULES, "some_module");
        assertTrue(module.isEnabled());
    }
}
