/*
 * Checks that leaving safe mode with the keep-state option leaves a plugin disabled as safe mode
 * left it. The class-rule setup records the enabled state of all plugins, then installs the test
 * plugin, enters safe mode and exits with state kept, in that order. The tests then read the
 * plugin and one module.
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

@TestGroups(
        excludes = {"stash-v1.2", "stash-v1.3", "stash-v2.0"},
        reason = "UPM-2867 Stash HSQLDB deadlock")
public class SafeModeExitedWithStateKeptResourceIntegrationTest extends UpmResourceTestBase
{
    @ClassRule
    public static TestRule installPluginAndSaveStateAndEnterThenExitSafeMode = TestRules
            .setupRule(asSysadmin, new RestTester.UnsafeTestTask()
            {
                @Override
                public void run(RestTester.StateChangingOperations ops) throws Exception
                {
                    // This runs before the install and before safe mode, so the recorded states
                    // are the ones from before this class changed anything.
                    ops.rememberEnabledStateOfAllPlugins();
                    ops.installPluginsAndVerify(TestPlugins.USER_INSTALLED_WITH_MODULES);
                    ops.enterSafeMode();
                    // Keeping state means the plugin states safe mode set are not reverted, which
                    // is what the tests below check.
                    ops.exitSafeModeAndKeepState();
                }
            });

    @Test
    public void safeModeIsFalse()
    {
        assertFalse(asSysadmin.tester.isSafeMode());
    }

    @Test
    public void previouslyEnabledPluginIsStillDisabled() throws URISyntaxException
    {
        final PluginRepresentation plugin = asSysadmin.tester.getPlugin(TestPlugins.USER_INSTALLED_WITH_MODULES);
        // installPluginsAndVerify left this plugin enabled, so finding it disabled after the exit
        // shows the safe-mode state was kept.
        assertFalse(plugin.isEnabled());
    }

    @Test
    public void previouslyEnabledPluginModuleIsStillDisabled() throws URISyntaxException
    {
        final PluginModuleRepresentation module = asSysadmin.tester.getPluginModule(TestPlugins.USER_INSTALLED_WITH_MODULES, "some_module");
        assertFalse(module.isEnabled());
    }
}
