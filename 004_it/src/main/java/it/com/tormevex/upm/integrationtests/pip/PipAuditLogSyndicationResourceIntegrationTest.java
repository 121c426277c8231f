/*
 * Checks that disabling a plugin through the plugin installer plugin's endpoints writes an audit
 * entry into that plugin's own Atom feed and also into the manager's main feed. Both feeds are
 * purged before and after every test, so entry counts start at zero and no entries carry over into
 * other tests.
 */
package it.com.tormevex.upm.integrationtests.pip;

import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.rometools.rome.feed.atom.Feed;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PipAuditLogSyndicationResourceIntegrationTest extends UpmResourceTestBase
{
    @Before
    public void setUp() throws Exception
    {
        purgeAuditLog();
    }

    @After
    public void tearDown() throws Exception
    {
        purgeAuditLog();
    }

    @Test
    public void disablePluginAddsEntryToPipFeed() throws Exception
    {
        asSysadmin.ops.disablePluginAndVerifyPip(TestPlugins.BUNDLED);

        Feed feed = asSysadmin.tester.getAuditLogFeedPip();
        // Exactly one entry is expected because setUp emptied the feed and the disable is the only
        // audited action that follows.
        MatcherAssert.assertThat(feed.getEntries().size(), Matchers.is(Matchers.equalTo(1)));
    }

    @Test
    public void entryInPipFeedGetsAddedToUpmFeed() throws Exception
    {
        // clear UPM audit log before testing it
        purgeAuditLog();

        asSysadmin.ops.disablePluginAndVerifyPip(TestPlugins.BUNDLED);

        Feed feed = asSysadmin.tester.getAuditLogFeed();
        // One entry in the main feed shows the installer plugin's action reached the manager's
        // log, not only its own feed.
        MatcherAssert.assertThat(feed.getEntries().size(), Matchers.is(Matchers.equalTo(1)));
    }

    private static void purgeAuditLog()
            throws Exception
    {
        // Purges are not reversed afterwards, which is why a non-undoable task is used; the
        // installer plugin's feed is purged first, then the main feed.
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask()
        {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception
            {
                ops.purgeAuditLogFeedPip();
                ops.purgeAuditLogFeed();
            }
        });
    }
}
