/*
 * Exercises the audit-log Atom feed over REST by driving administrator operations such as
 * disabling, installing and updating add-ons, entering and leaving safe mode, and changing log
 * settings, then reading the feed back and checking its entries, paging links and extra markup.
 * The shared state is the server's audit log, which is purged before and after every test so
 * counts and positions start from an empty log. The private helpers wrap log-changing calls in
 * runUnsafely tasks and unwrap the raw lists and foreign-markup elements returned by the Rome feed
 * classes.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.marketplace.fake.data.PluginXmlBuilder;
import com.atlassian.upm.test.AsynchronousTaskException;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.syndication.feed.atom.Entry;
import com.sun.syndication.feed.atom.Feed;
import com.sun.syndication.feed.atom.Person;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.Response.Status;

import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.integrationtesting.ApplicationPropertiesImpl.getStandardApplicationProperties;
import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.buildPluginXml;
import static com.atlassian.upm.test.TestPlugins.BUNDLED;
import static com.atlassian.upm.test.TestPlugins.INSTALLABLE;
import static com.atlassian.upm.test.TestPlugins.OBR;
import static com.atlassian.upm.test.TestPlugins.OBR_DEP;
import static com.atlassian.upm.test.UpmIntegrationMatchers.feedEntries;
import static com.atlassian.upm.test.UpmIntegrationMatchers.feedWithEntriesContaining;
import static com.atlassian.upm.test.UpmIntegrationMatchers.feedWithLinkRelAndStartIndex;
import static com.atlassian.upm.test.UpmIntegrationMatchers.feedWithNonexistentLinkRel;
import static com.atlassian.upm.test.UpmIntegrationMatchers.stringValue;
import static com.google.common.base.Preconditions.checkState;
import static java.lang.Thread.sleep;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;

public class AuditLogSyndicationResourceIntegrationTest extends UpmResourceTestBase
{
    /**
     * Message key written once per entry by addSimpleLogEntries; tests using it check only how
     * many entries exist and their order, never their text.
     */
    private static final String SAMPLE_I18N_KEY = "upm.auditLog.install.plugin.success";
    private static final String DUMMY_PLUGIN_KEY = "i-do-not-exist";
    /**
     * The four author names are picked by workerThreadLoggingCorrectUsername according to the
     * testGroup system property prefix.
     */
    private static final String TEST_USERNAME = "admin";
    private static final String TEST_USERFULLNAME = "A. D. Ministrator (Sysadmin)";
    private static final String TEST_FECRU_USERFULLNAME = "A. D. Ministrator";
    private static final String TEST_STASH_USERFULLNAME = "Administrator";
    /**
     * purgeAfterWithValidValue writes 31, a positive value well below the 100001 that
     * purgeAfterWithOverlyLargeValueReturnsBadRequest shows is rejected.
     */
    public static final int TEST_PURGE_AFTER = 30;
    /**
     * maxEntriesWithNegativeValueIsIgnored expects the setting to read back as exactly this value,
     * so the setting must already hold 5000 when that test starts.
     */
    public static final int TEST_MAX_ENTRIES = 5000;

    /**
     * Feed titles are compared with these strings exactly; the install-failure text ends in a
     * space because the normalized plugin URI is appended to it.
     */
    private static final String ENTERED_SAFE_MODE_TEXT = "System successfully entered safe mode";
    private static final String ENTERING_SAFE_MODE_TEXT = "System entering safe mode...";
    private static final String EXITED_SAFE_MODE_TEXT = "System successfully exited safe mode";
    private static final String EXITING_SAFE_MODE_TEXT = "System exiting safe mode...";
    private static final String INSTALL_FAILED_TEXT = "Failed to install add-on ";

    @Before
    public void setUp() throws Exception
    {
        // Clearing the log first makes counts exact, so one disable yields exactly one entry and
        // index 0 is the newest action of this test.
        purgeAuditLog();
    }
    
    @After
    public void tearDown() throws Exception
    {
        // Clearing again afterwards keeps this test's entries out of whatever runs next.
        purgeAuditLog();
    }

    @Test
    public void disablePluginAddsEntryToFeed() throws Exception
    {
        asSysadmin.ops.disablePluginAndVerify(BUNDLED);
        Feed feed = asSysadmin.tester.getAuditLogFeed();

        // Only the disable itself should be logged, since setUp left the log empty.
        assertThat(feed.getEntries().size(),is(equalTo(1)));
    }

    @Test
    @TestGroups(excludes = "stash*", reason = "Stash tries to render a 404 page since the dummy plugin key is relative to the baseurl and Stash disallows anonymous access")
    public void unsuccessfulLocalUriInstallAddsEntryToFeed() throws Exception
    {
        // The same normalized URI is passed to the install and used to build the expected entry
        // title, so both sides use the identical string.
        final URI pluginUri = URI.create(getStandardApplicationProperties().getBaseUrl() + "/" + DUMMY_PLUGIN_KEY).normalize();
        
        try
        {
            // Nothing exists at this path, so the install is expected to fail; the assertions sit
            // in the catch block and run only when AsynchronousTaskException is thrown.
            asSysadmin.ops.installPluginAndWaitForCompletion(pluginUri, DUMMY_PLUGIN_KEY);
        }
        catch(AsynchronousTaskException ex)
        {
            Feed feed = asSysadmin.tester.getAuditLogFeed();

            // The single entry must be the failure record, whose title is the failure text
            // followed by the URI.
            assertThat(feed.getEntries().size(), is(equalTo(1)));
            assertThat(((Entry) feed.getEntries().get(0)).getTitle(), is(equalTo(INSTALL_FAILED_TEXT + pluginUri)));
        }
    }
    
    @Test
    public void unsuccessfulRemoteUriInstallAddsEntryToFeed() throws Exception
    {
        // Same flow as the local case, but the add-on URI points at an external host instead of
        // the application's base URL.
        final URI pluginUri = URI.create("http://www.vendor.example/" + DUMMY_PLUGIN_KEY).normalize();
        
        try
        {
            asSysadmin.ops.installPluginAndWaitForCompletion(pluginUri, DUMMY_PLUGIN_KEY);
        }
        catch(AsynchronousTaskException ex)
        {
            Feed feed = asSysadmin.tester.getAuditLogFeed();

            assertThat(feed.getEntries().size(), is(equalTo(1)));
            assertThat(((Entry) feed.getEntries().get(0)).getTitle(), is(equalTo(INSTALL_FAILED_TEXT + pluginUri)));
        }
    }

    @Test
    public void enteringSafeModeAddsStartingMessage() throws Exception
    {
        asSysadmin.ops.enterSafeMode();
        Feed feed = asSysadmin.tester.getAuditLogFeed();

        // Entering safe mode logs both a starting and a success entry; these assertions expect the
        // starting one last and the success one first, so the feed lists newest first.
        final List<Entry> entries = getEntries(feed);
        assertThat(entries.get(entries.size()-1).getTitle(), is(equalTo(ENTERING_SAFE_MODE_TEXT)));
    }

    @Test
    public void enteringSafeModeAddsSuccessfulMessage() throws Exception
    {
        asSysadmin.ops.enterSafeMode();
        Feed feed = asSysadmin.tester.getAuditLogFeed();

        assertThat(getEntries(feed).get(0).getTitle(), is(equalTo(ENTERED_SAFE_MODE_TEXT)));
    }

    @Test
    public void exitingSafeModeAddsStartingMessage() throws Exception
    {
        asSysadmin.ops.enterSafeMode();
        // Purging after entering safe mode leaves only the entries written by the exit.
        purgeAuditLog();

        // The exit writes a starting entry and then a success entry; with newest first, the
        // starting message ends up at the last index.
        asSysadmin.ops.exitSafeModeAndRestoreSavedConfiguration();
        Feed feed = asSysadmin.tester.getAuditLogFeed();

        final List<Entry> entries = getEntries(feed);
        assertThat(entries.get(entries.size()-1).getTitle(), is(equalTo(EXITING_SAFE_MODE_TEXT)));
    }

    @Test
    public void exitingSafeModeAddsSuccessfulMessage() throws Exception
    {
        asSysadmin.ops.enterSafeMode();
        purgeAuditLog();

        asSysadmin.ops.exitSafeModeAndRestoreSavedConfiguration();
        Feed feed = asSysadmin.tester.getAuditLogFeed();

        assertThat(getEntries(feed).get(0).getTitle(), is(equalTo(EXITED_SAFE_MODE_TEXT)));
    }

    @Test
    public void feedPagingMaxResults() throws Exception
    {
        addSimpleLogEntries(2);
        // Two entries exist but a page size of 1 is requested, so exactly one entry comes back.
        Feed feedSizeOf1 = asSysadmin.tester.getAuditLogFeed(0, 1);
        assertThat(feedSizeOf1.getEntries().size(), is(equalTo(1)));
    }

    @Test
    public void feedPagingStartIndex() throws Exception
    {
        addSimpleLogEntries(2);

        // With entries [e0, e1], start 0 and size 2 returns [e0, e1] while start 1 returns [e1],
        // so item 1 of the first page must equal item 0 of the second.
        Feed feedStart0 = asSysadmin.tester.getAuditLogFeed(0, 2);
        Feed feedStart1 = asSysadmin.tester.getAuditLogFeed(1, 2);

        assertThat(feedStart0.getEntries().get(1), is(equalTo(feedStart1.getEntries().get(0))));
    }

    @Test
    public void workerThreadLoggingCorrectUsername() throws Exception
    {
        // The install finishes on a background task, yet every entry must still credit the
        // requesting administrator rather than an anonymous or system user.
        asSysadmin.ops.installPluginAndWaitForCompletion(INSTALLABLE);

        Feed feed = asSysadmin.tester.getAuditLogFeed();
        for(Entry entry : getEntries(feed))
        {
            List<Person> authors = getAuthors(entry);
            assertThat(authors.size(), is(1));

            // The testGroup property defaults to "refapp"; its prefix selects which form of the
            // administrator's name that host reports, and unknown prefixes fall through to the
            // full name with role.
            String testGroup = System.getProperty("testGroup", "refapp");
            String userFullName = null;
            if (testGroup.startsWith("fecru"))
            {
                userFullName = TEST_FECRU_USERFULLNAME;
            }
            else if (testGroup.startsWith("stash"))
            {
                userFullName = TEST_STASH_USERFULLNAME;
            }
            else if (testGroup.startsWith("confluence") || testGroup.startsWith("jira") || testGroup.startsWith("bamboo"))
            {
                // For these three prefixes the author is reported as the login name rather than a
                // display name.
                userFullName = TEST_USERNAME;
            }
            else
            {
                userFullName = TEST_USERFULLNAME;
            }

            assertThat(authors.get(0).getName(), is(userFullName));
        }
    }
    
    @Test
    public void purgeAfterWithValidValue() throws Exception
    {
    	// The request must be accepted with 200 and the new value must be readable afterwards.
    	ClientResponse response = asSysadmin.ops.setAuditLogPurgeAfter(TEST_PURGE_AFTER + 1);
    	assertThat(response.getResponseStatus(), is(Status.OK));
        assertThat(asSysadmin.tester.getAuditLogPurgeAfter(), is(equalTo(TEST_PURGE_AFTER + 1)));
    }
    
    @Test
    public void purgeAfterWithNegativeValueIsIgnored() throws Exception
    {
        // The current value is read first so that a rejected update can be shown to leave it
        // unchanged.
        int oldValue = asSysadmin.tester.getAuditLogPurgeAfter();
        // Despite the method name, -1 is expected to be refused with 400, not silently accepted.
        ClientResponse response = asSysadmin.ops.setAuditLogPurgeAfter(-1);
        assertThat(response.getResponseStatus(), is(Status.BAD_REQUEST));
        assertThat(asSysadmin.tester.getAuditLogPurgeAfter(), is(equalTo(oldValue)));
    }

    @Test
    public void purgeAfterWithZeroValueReturnsBadRequest() throws Exception
    {
        int oldValue = asSysadmin.tester.getAuditLogPurgeAfter();
        // Zero is also rejected, so the accepted range starts at 1.
        ClientResponse response = asSysadmin.ops.setAuditLogPurgeAfter(0);
        assertThat(response.getResponseStatus(), is(Status.BAD_REQUEST));
        assertThat(asSysadmin.tester.getAuditLogPurgeAfter(), is(equalTo(oldValue)));
    }

    @Test
    public void purgeAfterWithOverlyLargeValueReturnsBadRequest() throws Exception
    {
        int oldValue = asSysadmin.tester.getAuditLogPurgeAfter();
        // 100001 is rejected as too large while the old value stays in place.
        ClientResponse response = asSysadmin.ops.setAuditLogPurgeAfter(100001);
        assertThat(response.getResponseStatus(), is(Status.BAD_REQUEST));
        assertThat(asSysadmin.tester.getAuditLogPurgeAfter(), is(equalTo(oldValue)));
    }

    @Test
    public void maxEntriesWithValidValue() throws Exception
    {
    	// 5001 must be accepted and read back unchanged.
    	ClientResponse response = asSysadmin.ops.setAuditLogMaxEntries(TEST_MAX_ENTRIES + 1);
    	assertThat(response.getResponseStatus(), is(Status.OK));
        assertThat(asSysadmin.tester.getAuditLogMaxEntries(), is(equalTo(TEST_MAX_ENTRIES + 1)));
    }
    
    @Test
    public void maxEntriesWithNegativeValueIsIgnored() throws Exception
    {
    	// -1 is refused with 400 and the limit keeps its value of 5000.
    	ClientResponse response = asSysadmin.ops.setAuditLogMaxEntries(-1);
    	assertThat(response.getResponseStatus(), is(Status.BAD_REQUEST));
        assertThat(asSysadmin.tester.getAuditLogMaxEntries(), is(equalTo(TEST_MAX_ENTRIES)));
    }

    
    @Test
    public void exceedingMaxEntriesStoresLatestEntries() throws Exception
    {
    	// With a cap of 2, one simple entry plus a disable and an enable make three entries; only
    	// the two newest, both about BUNDLED, should remain.
    	asSysadmin.ops.setAuditLogMaxEntries(2);
    	addSimpleLogEntries(1);
    	asSysadmin.ops.disablePlugin(BUNDLED);
    	asSysadmin.ops.enablePlugin(BUNDLED);
    	
    	Feed feed = asSysadmin.tester.getAuditLogFeed();
        assertThat(feed, is(feedWithEntriesContaining(BUNDLED)));
    }
    
    @Test
    public void verifyNextPagingLinkIsCorrect() throws Exception
    {
        addSimpleLogEntries(2);

        // With two entries and a page size of 1, the first page's next link must point at start
        // index 1.
        Feed feed = asSysadmin.tester.getAuditLogFeed(0, 1);

        assertThat(feed, is(feedWithLinkRelAndStartIndex("next", 1)));
    }

    @Test
    public void verifyPreviousPagingLinkIsCorrect() throws Exception
    {
        addSimpleLogEntries(2);

        // From start 1 with size 1, the previous page begins at index 0.
        Feed feed = asSysadmin.tester.getAuditLogFeed(1, 1);

        assertThat(feed, is(feedWithLinkRelAndStartIndex("previous", 0)));
    }

    @Test
    public void verifyFirstPagingLinkIsCorrect() throws Exception
    {
        addSimpleLogEntries(2);

        // The first page always begins at index 0, so the link from page two points there.
        Feed feed = asSysadmin.tester.getAuditLogFeed(1, 1);

        assertThat(feed, is(feedWithLinkRelAndStartIndex("first", 0)));
    }

    @Test
    public void verifyLastPagingLinkIsCorrect() throws Exception
    {
        addSimpleLogEntries(2);

        // The last page begins at total minus page size, here 2 - 1 = 1.
        Feed feed = asSysadmin.tester.getAuditLogFeed(0, 1);

        assertThat(feed, is(feedWithLinkRelAndStartIndex("last", 1)));
    }

    @Test
    public void verifyThatTotalEntriesForeignMarkupContainsTotalNumberOfEntries() throws Exception
    {
        addSimpleLogEntries(2);

        Feed feed = asSysadmin.tester.getAuditLogFeed();

        // totalEntries reports every entry in the log, 2, not just the number returned on the
        // page.
        assertThat(getTotalEntries(feed), is(equalTo(2)));
    }

    @Test
    public void verifyThatStartIndexForeignMarkupContainsStartIndex() throws Exception
    {
        addSimpleLogEntries(2);

        Feed feed = asSysadmin.tester.getAuditLogFeed(1, 1);

        // The startIndex element echoes the requested start of 1.
        assertThat(getStartIndex(feed), is(equalTo(1)));
    }

    @Test
    public void verifyNextPagingLinkDoesNotExistWhenOnLastPage() throws Exception
    {
        addSimpleLogEntries(2);

        Feed feed = asSysadmin.tester.getAuditLogFeed(1, 1);

        // Start 1 of 2 entries is the last page, so no next link may be present.
        assertThat(feed, is(feedWithNonexistentLinkRel("next")));
    }

    @Test
    public void verifyPreviousPagingLinkDoesNotExistWhenOnFirstPage() throws Exception
    {
        addSimpleLogEntries(2);

        Feed feed = asSysadmin.tester.getAuditLogFeed(0, 1);

        // On the first page there is nothing before it, so no previous link.
        assertThat(feed, is(feedWithNonexistentLinkRel("previous")));
    }

    @Test
    public void verifyFirstPagingLinkDoesNotExistWhenOnFirstPage() throws Exception
    {
        addSimpleLogEntries(2);

        Feed feed = asSysadmin.tester.getAuditLogFeed(0, 1);

        // A first link is left out when the page already is the first one.
        assertThat(feed, is(feedWithNonexistentLinkRel("first")));
    }

    @Test
    public void verifyLastPagingLinkDoesNotExistWhenOnLastPage() throws Exception
    {
        addSimpleLogEntries(2);

        Feed feed = asSysadmin.tester.getAuditLogFeed(1, 1);

        // Likewise a last link is left out on the last page.
        assertThat(feed, is(feedWithNonexistentLinkRel("last")));
    }

    @Test
    public void updateAllAddsSuccessAndFailureMessageEntriesToFeed() throws Exception
    {
        // Three add-ons whose version 1.1 differ: one updates cleanly, one has invalid plugin XML,
        // and one points at an artifact that cannot be downloaded.
        final String pluginThatUpdatesSuccessfully = "temp-test-plugin-1";
        final String pluginWithNonInstallableUpdateVersion = "temp-test-plugin-2";
        final String pluginWithFailedDownload = "temp-test-plugin-3";

        // Fake marketplace data gives each add-on a valid 1.0 and a 1.1 that either works or fails
        // in its own way.
        asSysadmin.ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides()
                .plugins(
                        MpacOverrides.fakePlugin(pluginThatUpdatesSuccessfully)
                                .versions(MpacOverrides.fakeVersion("1.0")
                                                .pluginXml(buildPluginXml(pluginThatUpdatesSuccessfully)),
                                        MpacOverrides.fakeVersion("1.1")
                                                .pluginXml(buildPluginXml(pluginThatUpdatesSuccessfully))
                                ),
                        MpacOverrides.fakePlugin(pluginWithNonInstallableUpdateVersion)
                                .versions(MpacOverrides.fakeVersion("1.0")
                                                .pluginXml(buildPluginXml(pluginWithNonInstallableUpdateVersion)),
                                        MpacOverrides.fakeVersion("1.1")
                                                .pluginXml(PluginXmlBuilder.invalidPluginXml())
                                ),
                        MpacOverrides.fakePlugin(pluginWithFailedDownload)
                                .versions(MpacOverrides.fakeVersion("1.0")
                                                .pluginXml(buildPluginXml(pluginWithFailedDownload)),
                                        MpacOverrides.fakeVersion("1.1")
                                                .artifactName("*MISSING*")
                                )
                ));

        // Version 1.0 of each is installed first, then the log is cleared so only entries from the
        // update pass are counted.
        asSysadmin.ops.installPluginAndWaitForCompletion(pluginThatUpdatesSuccessfully);
        asSysadmin.ops.installPluginAndWaitForCompletion(pluginWithNonInstallableUpdateVersion);
        asSysadmin.ops.installPluginAndWaitForCompletion(pluginWithFailedDownload);
        purgeAuditLog();

        updateAll();

        // Entries are sorted by title prefix and any other entry is ignored; the expected split is
        // one success and two failures.
        int updateSuccess = 0;
        int updateFailure = 0;

        for(Entry entry : getEntries(asSysadmin.tester.getAuditLogFeed()))
        {
            if(entry.getTitle().startsWith("Installed add-on"))
            {
                updateSuccess++;
            }
            else if (entry.getTitle().startsWith("Failed to update add-on"))
            {
                updateFailure++;
            }
        }

        assertThat(updateSuccess, equalTo(1));
        assertThat(updateFailure, equalTo(2));
    }

    @Test
    public void installObrAddsEntryForDependencies() throws Exception
    {
        // Installing the OBR add-on also installs OBR_DEP, so the dependency is registered for
        // removal on exit and the feed must name it together with "bundled with".
        asSysadmin.ops.installPluginAndWaitForCompletion(OBR);
        asSysadmin.ops.shouldUninstallAdditionalPluginOnExit(OBR_DEP.getKey());
        final Feed feed = asSysadmin.tester.getAuditLogFeed();
        assertThat(feed, feedEntries().is(hasItem(stringValue().is(allOf(containsString(OBR_DEP.getName()), containsString("bundled with"))))));
    }

    @Test
    public void installObrDoesNotAddEntryForAlreadyInstalledDependencies() throws Exception
    {
        // Removing OBR leaves OBR_DEP installed; checkState throws IllegalStateException at once
        // if it does not, since the rest of the test depends on it.
        asSysadmin.ops.installPluginAndWaitForCompletion(OBR);
        asSysadmin.ops.uninstallPluginAndVerify(OBR);
        checkState(asSysadmin.tester.isPluginInstalled(OBR_DEP));
        
        // After the log is cleared, reinstalling OBR must not log OBR_DEP as bundled, because it
        // was already present.
        purgeAuditLog();
        asSysadmin.ops.installPluginAndWaitForCompletion(OBR);
        asSysadmin.ops.shouldUninstallAdditionalPluginOnExit(OBR_DEP.getKey());
        final Feed feed = asSysadmin.tester.getAuditLogFeed();
        assertThat(feed, feedEntries().is(not(hasItem(stringValue().is(allOf(containsString(OBR_DEP.getName()), containsString("bundled with")))))));
    }
    
    private void updateAll() throws Exception
    {
        // The update-all run changes server state and is wrapped as a non-undoable task, waiting
        // until the update finishes.
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask()
        {
            @Override
            public void run(final RestTester.NonUndoableStateChangingOperations ops) throws Exception
            {
                ops.updateAllAndWaitForCompletion(true);
            }
        });
        // After the update completes, a further one-second pause passes before the caller reads
        // the feed.
        sleep(1000);
    }

    private List<Person> getAuthors(Entry entry)
    {
        // Rome returns the authors as a raw list, so the cast is unchecked.
        return (List<Person>)entry.getAuthors();
    }
    
    //force unchecked cast for Feed.getEntries
    @SuppressWarnings("unchecked")
    private List<Entry> getEntries(Feed feed)
    {
        return (List<Entry>)feed.getEntries();
    }

    private int getTotalEntries(Feed feed)
    {
        // Scans the feed's foreign-markup JDOM elements for one named totalEntries and parses its
        // text; if the text is not numeric, parseInt throws NumberFormatException, and if no such
        // element exists, a RuntimeException is thrown.
        for (Element e : (List<Element>)feed.getForeignMarkup())
        {
            if ("totalEntries".equals(e.getName()))
            {
                return Integer.parseInt(e.getText());
            }
        }
        throw new RuntimeException("total entries should exist but does not");
    }

    private int getStartIndex(Feed feed)
    {
        // Same scan as getTotalEntries, matching the startIndex element instead; the first
        // matching element wins.
        for (Element e : (List<Element>)feed.getForeignMarkup())
        {
            if ("startIndex".equals(e.getName()))
            {
                return Integer.parseInt(e.getText());
            }
        }
        throw new RuntimeException("start index should exist but does not");
    }

    private void addSimpleLogEntries(final int count) throws Exception
    {
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask()
        {
            @Override
            public void run(final RestTester.NonUndoableStateChangingOperations ops) throws Exception
            {
                // nCopies builds a list of count copies of the same key, one log entry per copy; a
                // count of 0 adds nothing.
                ops.fillAuditLogEntries(Collections.nCopies(count, SAMPLE_I18N_KEY));
            }
        });
    }

    private void purgeAuditLog() throws Exception
    {
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask()
        {
            @Override
            public void run(final RestTester.NonUndoableStateChangingOperations ops) throws Exception
            {
                // Deletes every audit-log entry; setUp, tearDown and several tests call this so
                // later assertions see only the entries they expect.
                ops.purgeAuditLogFeed();
            }
        });
    }
}
