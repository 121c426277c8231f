/*
 * Integration tests for the audit log that the plugin manager publishes as an Atom feed. Each test
 * changes server state through the sysadmin client, then reads the feed back and checks entry
 * titles, authors, paging links and the totalEntries and startIndex foreign-markup elements. Audit
 * log settings (purge-after days, max entries) are checked through their set and get calls,
 * including rejected values. The log is purged before and after every test, and again mid-test
 * where setup steps would leave entries, so each assertion sees only the entries the test itself
 * caused.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.test.ApplicationPropertiesImpl;
import com.atlassian.upm.test.AsynchronousTaskException;
import com.atlassian.upm.test.RestTester.InstallParams;
import com.atlassian.upm.test.RestTester.NonUndoableStateChangingOperations;
import com.atlassian.upm.test.RestTester.NonUndoableTestTask;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmIntegrationMatchers;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.rometools.rome.feed.atom.Entry;
import com.rometools.rome.feed.atom.Feed;
import com.rometools.rome.feed.synd.SyndPerson;
import com.sun.jersey.api.client.ClientResponse;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.Response;

import org.hamcrest.Matcher;
import org.jdom2.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeVersion;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.buildPluginXml;
import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.invalidPluginXml;
import static com.atlassian.upm.pageobjects.Predicates.containsStringCaseInsensitive;
import static com.atlassian.upm.test.UpmIntegrationMatchers.feedEntries;
import static com.atlassian.upm.test.UpmIntegrationMatchers.feedWithEntriesContaining;
import static com.atlassian.upm.test.UpmIntegrationMatchers.feedWithLinkRelAndStartIndex;
import static com.atlassian.upm.test.UpmIntegrationMatchers.feedWithNonexistentLinkRel;
import static com.atlassian.upm.test.UpmIntegrationMatchers.stringValue;
import static com.atlassian.utt.matchers.NamedFunction.namedFunction;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.collect.Iterables.transform;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.iterableWithSize;
import static org.hamcrest.Matchers.not;

/**
 * The whole class is skipped for test groups matching the excluded pattern, because the purge that
 * every test depends on does not clear the log there.
 */
@TestGroups(excludes="fecru*",reason = "UPM-4697 - our method of clearing log for tests doesn't work in FeCru")
public class AuditLogSyndicationResourceIntegrationTest extends UpmResourceTestBase
{
    /**
     * i18n key written as the title source of each filler entry created by addSimpleLogEntries.
     */
    private static final String SAMPLE_I18N_KEY = "upm.auditLog.install.plugin.success";
    /**
     * Key and last path segment of a plugin that is never served, so an install from a URI ending
     * in it must fail.
     */
    private static final String DUMMY_PLUGIN_KEY = "i-do-not-exist";
    private static final String TEST_USERNAME = "admin";
    /**
     * Expected author names for the install entries, one per test group;
     * workerThreadLoggingCorrectUsername picks one by prefix of the testGroup property and uses
     * this one when no prefix matches.
     */
    private static final String TEST_USERFULLNAME = "A. D. Ministrator (Sysadmin)";
    private static final String TEST_BAMBOO_USERFULLNAME = "Admin";
    private static final String TEST_FECRU_USERFULLNAME = "A. D. Ministrator";
    private static final String TEST_BITBUCKET_USERFULLNAME = "Administrator";
    private static final String TEST_CROWD_USERFULLNAME = "SUper User";
    /**
     * The settings tests write this value plus 1 (31) and expect to read exactly 31 back.
     */
    public static final int TEST_PURGE_AFTER = 30;
    /**
     * Plus 1 (5001) is the accepted value in maxEntriesWithValidValue; the negative-value test
     * expects the stored limit to equal this constant itself.
     */
    public static final int TEST_MAX_ENTRIES = 5000;

    /**
     * Exact entry titles for the safe mode tests, compared with equalTo, so any wording change on
     * the server side breaks those tests.
     */
    private static final String ENTERED_SAFE_MODE_TEXT = "System successfully entered safe mode";
    private static final String ENTERING_SAFE_MODE_TEXT = "System entering safe mode...";
    private static final String EXITED_SAFE_MODE_TEXT = "System successfully exited safe mode";
    private static final String EXITING_SAFE_MODE_TEXT = "System exiting safe mode...";

    /**
     * The failed-install title is this prefix, trailing space included, followed directly by the
     * URI string.
     */
    private static final String INSTALL_FAILED_TEXT = "Failed to install app ";

    @Before
    public void setUp() throws Exception
    {
        // Starting from an empty log lets tests assert exact counts such as one entry or a total
        // of 2.
        purgeAuditLog();
    }

    @After
    public void tearDown() throws Exception
    {
        // Purging again afterwards keeps entries from this test out of the next test class that
        // reads the log.
        purgeAuditLog();
    }

    @Test
    public void disablePluginAddsEntryToFeed() throws Exception
    {
        asSysadmin.ops.disablePluginAndVerify(TestPlugins.BUNDLED);
        Feed feed = asSysadmin.tester.getAuditLogFeed();
        // Disabling one plugin must produce exactly one entry, so any extra entry logged by the
        // disable also fails this check.
        assertThat(feed, feedEntries().is(iterableWithSize(1)));
    }
    
    @Test
    @TestGroups(excludes = {"bitbucket*", "crowd*", "confluence*", "jira*"}, reason = "Bitbucket tries to render a 404 page since the dummy plugin key is relative to the baseurl and Bitbucket disallows anonymous access, Crowd, Jira and Confluence require authenticated access to their 404 pages")
    public void unsuccessfulLocalUriInstallAddsEntryToFeed() throws Exception
    {
        // The URI points at a missing path under the application's own base URL; normalizing it
        // first means the expected title is built from the same string the install used.
        URI pluginUri = URI.create(ApplicationPropertiesImpl.getStandardApplicationProperties().getBaseUrl() + "/" + DUMMY_PLUGIN_KEY).normalize();
        try 
        {
            asSysadmin.ops.installPluginAndWaitForCompletion(InstallParams.forPluginKey(DUMMY_PLUGIN_KEY).withUri(pluginUri));
        }
        catch (AsynchronousTaskException e)
        {
            // The feed is checked only when the asynchronous install task reports failure through
            // this exception.
            Feed feed = asSysadmin.tester.getAuditLogFeed();
            assertThat(feed.getEntries().size(), is(equalTo(1)));
            assertThat(feed.getEntries().get(0).getTitle(), is(equalTo(INSTALL_FAILED_TEXT + pluginUri)));
        }
    }

    @Test
    public void unsuccessfulRemoteUriInstallAddsEntryToFeed() throws Exception
    {
        // Same check as the local case, but the URI is on a remote host, so the failure comes from
        // fetching outside the application.
        URI pluginUri = URI.create("http://www.vendor.example/" + DUMMY_PLUGIN_KEY).normalize();
        try 
        {
            asSysadmin.ops.installPluginAndWaitForCompletion(InstallParams.forPluginKey(DUMMY_PLUGIN_KEY).withUri(pluginUri));
        }
        catch (AsynchronousTaskException e)
        {
            Feed feed = asSysadmin.tester.getAuditLogFeed();
            assertThat(feed.getEntries().size(), is(equalTo(1)));
            assertThat(feed.getEntries().get(0).getTitle(), is(equalTo(INSTALL_FAILED_TEXT + pluginUri)));
        }
    }

    @Test
    public void enteringSafeModeAddsStartingMessage() throws Exception
    {
        asSysadmin.ops.enterSafeMode();
        Feed feed = asSysadmin.tester.getAuditLogFeed();
        List<Entry> entries = getEntries(feed);
        // The feed lists newest entries first, so the starting message is expected in the last
        // position of the list.
        assertThat(entries.get(entries.size() - 1).getTitle(), is(equalTo(ENTERING_SAFE_MODE_TEXT)));
    }

    @Test
    public void enteringSafeModeAddsSuccessfulMessage() throws Exception
    {
        asSysadmin.ops.enterSafeMode();
        Feed feed = asSysadmin.tester.getAuditLogFeed();
        // The success message is the most recent entry, so it is expected at index 0.
        assertThat(getEntries(feed).get(0).getTitle(), is(equalTo(ENTERED_SAFE_MODE_TEXT)));
    }

    @Test
    public void exitingSafeModeAddsStartingMessage() throws Exception
    {
        asSysadmin.ops.enterSafeMode();
        // Purging between entering and exiting removes the entering messages, leaving only entries
        // from the exit for the index checks below.
        purgeAuditLog();
        asSysadmin.ops.exitSafeModeAndRestoreSavedConfiguration();
        Feed feed = asSysadmin.tester.getAuditLogFeed();
        List<Entry> entries = getEntries(feed);
        assertThat(entries.get(entries.size() - 1).getTitle(), is(equalTo(EXITING_SAFE_MODE_TEXT)));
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
        // Two filler entries make a page of size 1 smaller than the log, so the max-results
        // parameter is what limits the result.
        addSimpleLogEntries(2);

        Feed feedSizeOf1 = asSysadmin.tester.getAuditLogFeed(0,1);
        assertThat(feedSizeOf1, feedEntries().is(iterableWithSize(1)));
    }

    @Test
    public void feedPagingStartIndex() throws Exception
    {
        addSimpleLogEntries(2);
        
        // With 2 entries, the page from index 0 holds entries 0 and 1 and the page from index 1
        // starts at entry 1, so element 1 of the first must equal element 0 of the second.
        Feed feedStart0 = asSysadmin.tester.getAuditLogFeed(0,2);
        Feed feedStart1 = asSysadmin.tester.getAuditLogFeed(1,2);
        assertThat(feedStart0.getEntries().get(1), is(equalTo(feedStart1.getEntries().get(0))));
    }

    @Test
    public void workerThreadLoggingCorrectUsername() throws Exception
    {
        asSysadmin.ops.installPluginAndWaitForCompletion(InstallParams.forTestPlugin(TestPlugins.INSTALLABLE));
        Feed feed = asSysadmin.tester.getAuditLogFeed();
        // Every entry is checked, so any entry written during the install with a missing, extra or
        // different author fails the test.
        for (Entry entry : getEntries(feed))
        {
            List<SyndPerson> authors = getAuthors(entry);
            assertThat(authors.size(), is(1));
            String userFullName;
            // Defaults to the plain group when the property is unset; the expected display name
            // differs per host application's admin account.
            String testGroup = System.getProperty("testGroup", "refapp");

            if (testGroup.startsWith("fecru"))
            {
                userFullName = TEST_FECRU_USERFULLNAME;
            }
            else if (testGroup.startsWith("bitbucket"))
            {
                userFullName = TEST_BITBUCKET_USERFULLNAME;
            }
            else if (testGroup.startsWith("confluence") || testGroup.startsWith("jira"))
            {
                // These groups expect the login name itself rather than a full name as the author.
                userFullName = TEST_USERNAME;
            }
            else if (testGroup.startsWith("bamboo"))
            {
                userFullName = TEST_BAMBOO_USERFULLNAME;
            }
            else if (testGroup.startsWith("crowd"))
            {
                userFullName = TEST_CROWD_USERFULLNAME;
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
        // 31 must be accepted with 200 OK and then read back unchanged.
        final ClientResponse response = asSysadmin.ops.setAuditLogPurgeAfter(TEST_PURGE_AFTER + 1);
        assertThat(response.getResponseStatus(), is(Response.Status.OK));
        assertThat(asSysadmin.tester.getAuditLogPurgeAfter(), is(equalTo(TEST_PURGE_AFTER + 1)));
    }

    @Test
    public void purgeAfterWithNegativeValueIsIgnored() throws Exception
    {
        // Reading the value first lets the test prove that a rejected write leaves it untouched.
        final int oldValue = asSysadmin.tester.getAuditLogPurgeAfter();

        final ClientResponse response = asSysadmin.ops.setAuditLogPurgeAfter(-1);
        assertThat(response.getResponseStatus(), is(Response.Status.BAD_REQUEST));
        assertThat(asSysadmin.tester.getAuditLogPurgeAfter(), is(equalTo(oldValue)));
    }

    @Test
    public void purgeAfterWithZeroValueReturnsBadRequest() throws Exception
    {
        final int oldValue = asSysadmin.tester.getAuditLogPurgeAfter();

        final ClientResponse response = asSysadmin.ops.setAuditLogPurgeAfter(0);
        assertThat(response.getResponseStatus(), is(Response.Status.BAD_REQUEST));
        assertThat(asSysadmin.tester.getAuditLogPurgeAfter(), is(equalTo(oldValue)));
    }

    @Test
    public void purgeAfterWithOverlyLargeValueReturnsBadRequest() throws Exception
    {
        final int oldValue = asSysadmin.tester.getAuditLogPurgeAfter();

        // 100001 is rejected, so the accepted range has an upper bound somewhere below it; 0 and
        // -1 show the lower bound is at least 1.
        final ClientResponse response = asSysadmin.ops.setAuditLogPurgeAfter(100001);
        assertThat(response.getResponseStatus(), is(Response.Status.BAD_REQUEST));
        assertThat(asSysadmin.tester.getAuditLogPurgeAfter(), is(equalTo(oldValue)));
    }

    @Test
    public void maxEntriesWithValidValue() throws Exception
    {
        final ClientResponse response = asSysadmin.ops.setAuditLogMaxEntries(TEST_MAX_ENTRIES + 1);
        assertThat(response.getResponseStatus(), is(Response.Status.OK));
        assertThat(asSysadmin.tester.getAuditLogMaxEntries(), is(equalTo(TEST_MAX_ENTRIES + 1)));
    }

    @Test
    public void maxEntriesWithNegativeValueIsIgnored() throws Exception
    {
        final ClientResponse response = asSysadmin.ops.setAuditLogMaxEntries(-1);
        assertThat(response.getResponseStatus(), is(Response.Status.BAD_REQUEST));
        // Compared with the constant rather than a value read beforehand, so this relies on the
        // limit being TEST_MAX_ENTRIES when the test starts.
        assertThat(asSysadmin.tester.getAuditLogMaxEntries(), is(equalTo(TEST_MAX_ENTRIES)));
    }


    @Test
    public void exceedingMaxEntriesStoresLatestEntries() throws Exception
    {
        // With a limit of 2, one filler entry followed by a disable and an enable exceeds the
        // limit if each of those logs an entry, so the oldest (the filler) must be dropped.
        asSysadmin.ops.setAuditLogMaxEntries(2);
        
        addSimpleLogEntries(1);
        
        asSysadmin.ops.disablePlugin(TestPlugins.BUNDLED);
        asSysadmin.ops.enablePlugin(TestPlugins.BUNDLED);

        Feed feed = asSysadmin.tester.getAuditLogFeed();
        // Passes only if the retained entries mention the bundled plugin, i.e. the later entries
        // were kept over the earlier one.
        assertThat(feed, is(feedWithEntriesContaining(TestPlugins.BUNDLED)));
    }

    @Test
    public void verifyNextPagingLinkIsCorrect() throws Exception
    {
        addSimpleLogEntries(2);
        Feed feed = asSysadmin.tester.getAuditLogFeed(0,1);
        // Two entries, page size 1 from index 0: the next page starts at 1, which is also the last
        // page.
        assertThat(feed, is(feedWithLinkRelAndStartIndex("next", 1)));
     }
    
    @Test
    public void verifyPreviousPagingLinkIsCorrect() throws Exception
    {
        addSimpleLogEntries(2);
        Feed feed = asSysadmin.tester.getAuditLogFeed(1,1);
        // From index 1 with size 1 the previous and first pages both start at 0.
        assertThat(feed, is(feedWithLinkRelAndStartIndex("previous", 0)));
    }
    
    @Test
    public void verifyFirstPagingLinkIsCorrect() throws Exception
    {
        addSimpleLogEntries(2);
        Feed feed = asSysadmin.tester.getAuditLogFeed(1,1);
        assertThat(feed, is(feedWithLinkRelAndStartIndex("first", 0)));
    }

    @Test
    public void verifyLastPagingLinkIsCorrect() throws Exception
    {
        addSimpleLogEntries(2);
        Feed feed = asSysadmin.tester.getAuditLogFeed(0,1);
        assertThat(feed, is(feedWithLinkRelAndStartIndex("last", 1)));
    }

    @Test
    public void verifyThatTotalEntriesForeignMarkupContainsTotalNumberOfEntries() throws Exception
    {
        addSimpleLogEntries(2);
        Feed feed = asSysadmin.tester.getAuditLogFeed();
        // totalEntries counts the whole log, 2 here, not just the entries on the returned page.
        assertThat(getTotalEntries(feed), is(equalTo(2)));
    }

    @Test
    public void verifyThatStartIndexForeignMarkupContainsStartIndex() throws Exception
    {
        addSimpleLogEntries(2);
        Feed feed = asSysadmin.tester.getAuditLogFeed(1,1);
        assertThat(getStartIndex(feed), is(equalTo(1)));
    }

    @Test
    public void verifyNextPagingLinkDoesNotExistWhenOnLastPage() throws Exception
    {
        addSimpleLogEntries(2);
        Feed feed = asSysadmin.tester.getAuditLogFeed(1,1);
        // At index 1 of 2 entries with size 1 this page is the last one, so neither next nor last
        // links are emitted; on the first page previous and first are likewise absent.
        assertThat(feed, is(feedWithNonexistentLinkRel("next")));
    }

    @Test
    public void verifyPreviousPagingLinkDoesNotExistWhenOnFirstPage() throws Exception
    {
        addSimpleLogEntries(2);
        Feed feed = asSysadmin.tester.getAuditLogFeed(0,1);
        assertThat(feed, is(feedWithNonexistentLinkRel("previous")));
    }

    @Test
    public void verifyFirstPagingLinkDoesNotExistWhenOnFirstPage() throws Exception
    {
        addSimpleLogEntries(2);
        Feed feed = asSysadmin.tester.getAuditLogFeed(0,1);
        assertThat(feed, is(feedWithNonexistentLinkRel("first")));
    }
    
    @Test
    public void verifyLastPagingLinkDoesNotExistWhenOnLastPage() throws Exception
    {
        addSimpleLogEntries(2);
        Feed feed = asSysadmin.tester.getAuditLogFeed(1,1);
        assertThat(feed, is(feedWithNonexistentLinkRel("last")));
    }
    
    
    @Test
    public void updateAllAddsSuccessAndFailureMessageEntriesToFeed() throws Exception
    {
        String pluginThatUpdatesSuccessfully = "temp-test-plugin-1";
        String pluginWithNonInstallableUpdateVersion = "temp-test-plugin-2";
        String pluginWithFailedDownload = "temp-test-plugin-3";
        
        // Three fake marketplace plugins, each with a valid 1.0; their 1.1 versions are valid,
        // have invalid plugin XML, and have a missing artifact, giving one successful update and
        // two failures.
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides().plugins(
                fakePlugin(pluginThatUpdatesSuccessfully).versions(
                        fakeVersion("1.0").pluginXml(buildPluginXml(pluginThatUpdatesSuccessfully)),
                        fakeVersion("1.1").pluginXml(buildPluginXml(pluginThatUpdatesSuccessfully))
                        ),
                fakePlugin(pluginWithNonInstallableUpdateVersion).versions(
                        fakeVersion("1.0").pluginXml(buildPluginXml(pluginWithNonInstallableUpdateVersion)),
                        fakeVersion("1.1").pluginXml(invalidPluginXml())
                        ),
                fakePlugin(pluginWithFailedDownload).versions(
                        fakeVersion("1.0").pluginXml(buildPluginXml(pluginWithFailedDownload)),
                        fakeVersion("1.1").artifact("*MISSING*")
                        )));
        
        // Installing 1.0 of each makes 1.1 an available update for all three.
        asSysadmin.ops.installPluginAndWaitForCompletion(InstallParams.forPluginKey(pluginThatUpdatesSuccessfully).withVersion("1.0"));
        asSysadmin.ops.installPluginAndWaitForCompletion(InstallParams.forPluginKey(pluginWithNonInstallableUpdateVersion).withVersion("1.0"));
        asSysadmin.ops.installPluginAndWaitForCompletion(InstallParams.forPluginKey(pluginWithFailedDownload).withVersion("1.0"));
        
        // The install entries are purged so the feed holds only what the update-all run logged.
        purgeAuditLog();
        updateAll();        

        Feed feed = asSysadmin.tester.getAuditLogFeed();
        // Entry titles are turned into strings so the matchers below can filter them by text.
        Iterable<String> feedMessages = transform(getEntries(feed), UpmIntegrationMatchers.<String>stringValue());
        // Case-insensitive filters: exactly 1 message must contain "installed app" and exactly 2
        // "failed to update"; any other count fails the assertion.
        Matcher<Iterable<String>> expectation = allOf(namedFunction("successes", filterFunction(containsStringCaseInsensitive("installed app"))).is(iterableWithSize(1)),
                namedFunction("failures", filterFunction(containsStringCaseInsensitive("failed to update"))).is(iterableWithSize(2)));
        if (!expectation.matches(feedMessages)) // print the whole audit log to help diagnose a failure
        {
            System.out.println("*** audit log is:");
            System.out.println(Joiner.on("\n").join(feedMessages));
        }
        assertThat(feedMessages, expectation);
    }
    
    @Test
    public void installObrAddsEntryForDependencies() throws Exception
    {
        // Installing the OBR test plugin also installs its dependency, which is registered for
        // removal at exit because the plugin's own cleanup does not cover it.
        asSysadmin.ops.installPluginAndWaitForCompletion(InstallParams.forTestPlugin(TestPlugins.OBR));
        asSysadmin.ops.shouldUninstallAdditionalPluginOnExit(TestPlugins.OBR_DEP.getKey());
        Feed feed = asSysadmin.tester.getAuditLogFeed();
        // Some entry must name the dependency and say it was bundled with the installed plugin.
        assertThat(feed, feedEntries().is(hasItem(stringValue().is(allOf(
                containsString(TestPlugins.OBR_DEP.getName()),
                containsString("bundled with"))))));
    }

    @Test
    public void installObrDoesNotAddEntryForAlreadyInstalledDependencies() throws Exception
    {
        asSysadmin.ops.installPluginAndWaitForCompletion(InstallParams.forTestPlugin(TestPlugins.OBR));
        // Uninstalling the OBR plugin leaves its dependency installed; checkState fails the setup
        // with IllegalStateException if it does not, which is distinct from the assertion failure.
        asSysadmin.ops.uninstallPluginAndVerify(TestPlugins.OBR);
        checkState(asSysadmin.tester.isPluginInstalled(TestPlugins.OBR_DEP));
        // After the purge, reinstalling finds the dependency already present, so no "bundled with"
        // entry for it may appear.
        purgeAuditLog();
        asSysadmin.ops.installPluginAndWaitForCompletion(InstallParams.forTestPlugin(TestPlugins.OBR));
        asSysadmin.ops.shouldUninstallAdditionalPluginOnExit(TestPlugins.OBR_DEP.getKey());
        Feed feed = asSysadmin.tester.getAuditLogFeed();
        assertThat(feed, feedEntries().is(not(hasItem(stringValue().is(allOf(
                containsString(TestPlugins.OBR_DEP.getName()),
                containsString("bundled with")))))));
    }
    
    private void updateAll() throws Exception
    {
        // Runs update-all through a non-undoable task, since the changes it makes cannot be rolled
        // back by the tester; the boolean argument is passed as given.
        asSysadmin.tester.runUnsafely(new NonUndoableTestTask()
        {
            public void run(NonUndoableStateChangingOperations ops) throws Exception
            {
                ops.updateAllAndWaitForCompletion(true);
            }
        });
        // Fixed one-second delay after the update task returns and before the caller reads the
        // feed.
        Thread.sleep(1000); // short pause before the feed is read
    }

    private List<SyndPerson> getAuthors(Entry entry)
    {
        return entry.getAuthors();
    }

    private List<Entry> getEntries(Feed feed)
    {
        return feed.getEntries();
    }

    /**
     * Scans the feed's foreign markup elements in order and returns the first one whose local name
     * is totalEntries, parsed as an int.
     */
    private int getTotalEntries(Feed feed)
    {
        for (Element e : feed.getForeignMarkup())
        {
            if ("totalEntries".equals(e.getName()))
            {
                // A non-numeric text value throws NumberFormatException from parseInt.
                return Integer.parseInt(e.getText());
            }
        }

        // Reached only when no element of that name exists, so a feed without the count fails
        // loudly instead of returning 0.
        throw new RuntimeException("total entries should exist but does not");
    }

    /**
     * Same scan as getTotalEntries, for the startIndex element the server adds to each page.
     */
    private int getStartIndex(Feed feed)
    {
        for (Element e : feed.getForeignMarkup())
        {
            if ("startIndex".equals(e.getName()))
            {
                return Integer.parseInt(e.getText());
            }
        }

        throw new RuntimeException("start index should exist but does not");
    }

    /**
     * Writes count identical entries straight into the audit log, all from SAMPLE_I18N_KEY; count
     * 0 writes nothing and a negative count throws IllegalArgumentException from nCopies.
     */
    private void addSimpleLogEntries(final int count) throws Exception
    {
        asSysadmin.tester.runUnsafely(new NonUndoableTestTask() {
            public void run(NonUndoableStateChangingOperations ops) throws Exception
            {
                ops.fillAuditLogEntries(Collections.nCopies(count, SAMPLE_I18N_KEY));
            }
        });
    }

    /**
     * Clears the whole audit log through a non-undoable task; called around every test and inside
     * tests that need setup entries removed.
     */
    private void purgeAuditLog() throws Exception
    {
        asSysadmin.tester.runUnsafely(new NonUndoableTestTask() {
            public void run(NonUndoableStateChangingOperations ops) throws Exception
            {
                ops.purgeAuditLogFeed();
            }
        });
    }
    
    /**
     * Wraps Guava filtering as a Function so namedFunction can apply a size matcher to only the
     * messages matching the predicate; the result is a lazy view of the input.
     */
    private static <T> Function<Iterable<T>, Iterable<T>> filterFunction(final Predicate<T> condition)
    {
        return new Function<Iterable<T>, Iterable<T>>()
        {
            public Iterable<T> apply(Iterable<T> input)
            {
                return Iterables.filter(input, condition);
            }
        };
    }
    

}
