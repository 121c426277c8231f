/*
 * A single integration test installs a fake plugin whose descriptor requires a restart, deletes
 * its pending change through the resource, and confirms that the change list is then empty. The
 * fake Marketplace overrides have to be in place before the install, since the install names the
 * plugin only by key.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.upm.core.rest.representations.ChangesRequiringRestartRepresentation;
import com.atlassian.upm.test.RestTester.NonUndoableStateChangingOperations;
import com.atlassian.upm.test.RestTester.NonUndoableTestTask;
import com.atlassian.upm.test.UpmResourceTestBase;

import org.junit.Test;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeVersion;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.buildPluginXml;
import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.defaultPluginName;
import static com.atlassian.upm.test.RestTester.InstallParams.forPluginKey;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.emptyIterable;

public class ChangeRequiringRestartResourceIntegrationTest extends UpmResourceTestBase
{
    private static final String REQUIRES_RESTART_PLUGIN = "test-plugin-requires-restart";
    
    @Test
    public void assertThatInstallingPluginRequiringRestartAndThenCancellingChangeResultsInEmptyChangeList() throws Exception
    {
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides().plugins(
            fakePlugin(REQUIRES_RESTART_PLUGIN)
                .name(defaultPluginName(REQUIRES_RESTART_PLUGIN))
                .versions(fakeVersion("1.0").pluginXml(buildPluginXml(REQUIRES_RESTART_PLUGIN).requiresRestart(true))))
        );
        
        asSysadmin.ops.installPluginAndWaitForCompletion(forPluginKey(REQUIRES_RESTART_PLUGIN));
        asSysadmin.ops.shouldClearChangeRequiringRestartOnExit(REQUIRES_RESTART_PLUGIN);
        
        // The delete runs inside runUnsafely with the NonUndoableStateChangingOperations handed to
        // the task, not through asSysadmin.ops, and clearUndoState is called before the list is
        // read.
        asSysadmin.tester.runUnsafely(
                new NonUndoableTestTask()
                {
                    @Override
                    public void run(NonUndoableStateChangingOperations ops) throws Exception
                    {
                        ops.deleteChangeRequiringRestart(REQUIRES_RESTART_PLUGIN);
                    }
                });
        asSysadmin.ops.clearUndoState();
        final ChangesRequiringRestartRepresentation changes = asSysadmin.tester.getChangesRequiringRestart();
        
        // An empty list here means the delete removed the only pending change, the INSTALL entry
        // created above.
        assertThat(changes.getChanges(), emptyIterable());
    }
}
