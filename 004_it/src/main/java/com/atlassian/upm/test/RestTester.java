/*
 * Drives a running product's plugin-manager REST API over HTTP for integration tests, reading
 * state through plain getters and changing it through two operation sets handed to test tasks. A
 * Jersey client built once per tester carries the test user's credentials, does not follow
 * redirects, and sends this tester's requests. Two URI builders aim those requests at the main and
 * installer REST roots under the product base URL. StateChangingOperations records an undo task in
 * an ordered set for each change and replays the set newest-first in restoreState, which
 * runWithChanges calls automatically and openChanges leaves to the caller. Asynchronous installs
 * and updates go through waitForCompletion, which polls the task's Location URI, follows chained
 * next steps and returns the final response or entity.
 */
package com.atlassian.upm.test;

import com.atlassian.integrationtesting.ApplicationPropertiesImpl;
import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.usercompatibility.UserKey;
import com.atlassian.upm.UserSettings;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.api.util.Pair;
import com.atlassian.upm.core.PluginsEnablementState;
import com.atlassian.upm.core.rest.BaseUriBuilder;
import com.atlassian.upm.core.rest.async.AsynchronousTask;
import com.atlassian.upm.core.rest.async.CancellableTaskStatus;
import com.atlassian.upm.core.rest.async.ErrorTaskStatus;
import com.atlassian.upm.core.rest.representations.ChangesRequiringRestartRepresentation;
import com.atlassian.upm.core.rest.representations.FeedProvider;
import com.atlassian.upm.core.rest.representations.JsonProvider;
import com.atlassian.upm.core.rest.representations.PluginCollectionRepresentation;
import com.atlassian.upm.core.rest.representations.PluginModuleRepresentation;
import com.atlassian.upm.core.rest.representations.PluginRepresentation;
import com.atlassian.upm.core.rest.resources.AuditLogSyndicationResource;
import com.atlassian.upm.core.rest.resources.PluginCollectionResource;
import com.atlassian.upm.core.test.rest.resources.MpacBaseUrlResource;
import com.atlassian.upm.core.test.rest.resources.SysResource;
import com.atlassian.upm.fakemac.HostLicenseServlet;
import com.atlassian.upm.fakemac.rest.resources.billing.OnDemandAddonBillingResource;
import com.atlassian.upm.license.internal.LicenseTokenState;
import com.atlassian.upm.notification.NotificationType;
import com.atlassian.upm.notification.rest.representations.NotificationGroupRepresentation;
import com.atlassian.upm.notification.rest.representations.NotificationRepresentation;
import com.atlassian.upm.osgi.rest.representations.BundleRepresentation;
import com.atlassian.upm.osgi.rest.representations.BundleSummaryRepresentation;
import com.atlassian.upm.osgi.rest.representations.CollectionRepresentation;
import com.atlassian.upm.osgi.rest.representations.PackageSummaryRepresentation;
import com.atlassian.upm.osgi.rest.representations.ServiceSummaryRepresentation;
import com.atlassian.upm.pip.rest.PluginInstallerPluginUriBuilder;
import com.atlassian.upm.request.rest.resources.PluginRequestCollectionResource;
import com.atlassian.upm.rest.UpmUriBuilder;
import com.atlassian.upm.rest.representations.AvailablePluginCollectionRepresentation;
import com.atlassian.upm.rest.representations.AvailablePluginRepresentation;
import com.atlassian.upm.rest.representations.FeaturedPluginCollectionRepresentation;
import com.atlassian.upm.rest.representations.HighestRatedPluginCollectionRepresentation;
import com.atlassian.upm.rest.representations.InstalledMarketplacePluginCollectionRepresentation;
import com.atlassian.upm.rest.representations.InstalledMarketplacePluginRepresentation;
import com.atlassian.upm.rest.representations.InstalledMarketplacePluginSummaryRepresentation;
import com.atlassian.upm.rest.representations.MacCredentialsRepresentation;
import com.atlassian.upm.rest.representations.PacDetailsRepresentation;
import com.atlassian.upm.rest.representations.PluginLicenseRepresentation;
import com.atlassian.upm.rest.representations.PopularPluginCollectionRepresentation;
import com.atlassian.upm.rest.representations.ProductUpdatePluginCompatibilityRepresentation;
import com.atlassian.upm.rest.representations.ProductUpdatesRepresentation;
import com.atlassian.upm.rest.representations.ProductVersionRepresentation;
import com.atlassian.upm.rest.representations.PurchasedPluginCollectionRepresentation;
import com.atlassian.upm.rest.representations.PurchasedPluginUpdateResultRepresentation;
import com.atlassian.upm.rest.representations.UpmSettingsCollectionRepresentation;
import com.atlassian.upm.rest.representations.UserSettingsRepresentation;
import com.atlassian.upm.rest.representations.VendorFeedbackRepresentation;
import com.atlassian.upm.rest.resources.LicenseTokenResource;
import com.atlassian.upm.rest.resources.PacStatusResource;
import com.atlassian.upm.rest.resources.RequestPluginUpdateResource;
import com.atlassian.upm.rest.resources.SafeModeResource;
import com.atlassian.upm.rest.resources.SelfUpdateCompletionResource;
import com.atlassian.upm.schedule.UpmScheduledJob;
import com.atlassian.upm.test.rest.resources.BuildNumberResource;
import com.atlassian.upm.test.rest.resources.UpmSysResource;
import com.atlassian.upm.test.rest.resources.UserKeyResource;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.representation.Form;
import com.sun.jersey.api.uri.UriBuilderImpl;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.syndication.feed.atom.Entry;
import com.sun.syndication.feed.atom.Feed;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jettison.json.JSONException;

/**
 * Unchecked warnings are suppressed for the whole class because several methods cast raw results,
 * such as the Atom entry list in getMostRecentAuditLogMessage and the ClientResponse returned as T
 * from waitForCompletion.
 */
@SuppressWarnings("unchecked")
public final class RestTester
{
    /**
     * Path of the main plugin REST root, appended to the product base URL by the uriBuilder
     * override; the token-control and notification-refresh helpers spell the same path out
     * literally.
     */
    public static final String UPM_URI_PATH = "/rest/plugins/1.0";
    /**
     * Path of the installer REST root, used only by pipUriBuilder; the methods ending in Pip and
     * the on-demand checks send requests through it.
     */
    private static final String PIP_URI_PATH = "/rest/plugins/installer/1.0";

    /**
     * Kept so getBaseUri and makeDownloadUri can read the base URL, and so cleanup tasks can build
     * separate SYSADMIN testers against the same product through the private constructor.
     */
    private final ApplicationProperties applicationProperties;
    /**
     * Builds URIs under the main REST root; the constructor overrides its base so the URIs it
     * builds start from the product base URL followed by UPM_URI_PATH.
     */
    protected final UpmUriBuilder uriBuilder;
    /**
     * Same role as uriBuilder for the installer root; methods that take a BaseUriBuilder can be
     * handed either one.
     */
    protected final PluginInstallerPluginUriBuilder pipUriBuilder;
    /**
     * One Jersey client per tester holding the auth filters and providers; destroy releases it,
     * which the cleanup tasks do in a finally block for the SYSADMIN testers they create.
     */
    protected final Client client;
    /**
     * The test user whose credentials feed the auth filters; toString shows it to tell testers
     * apart.
     */
    protected final TestUser user;

    /**
     * Public entry point: the standard application properties supply the base URL, so callers only
     * choose which user to act as.
     */
    public RestTester(TestUser user)
    {
        this(ApplicationPropertiesImpl.getStandardApplicationProperties(), user);
    }

    /**
     * Private so only this class, chiefly its cleanup tasks, can pass existing properties and
     * reuse the current base URL for a second tester with other credentials.
     */
    private RestTester(final ApplicationProperties applicationProperties, TestUser user)
    {
        this.applicationProperties = applicationProperties;
        // The anonymous subclass replaces the builder's base: replacePath puts the product base
        // URL into the path and path appends UPM_URI_PATH, so the resource URIs it builds sit
        // under that root.
        this.uriBuilder = new UpmUriBuilder(applicationProperties)
        {
            @Override
            protected UriBuilder newPluginBaseUriBuilder()
            {
                return new UriBuilderImpl().replacePath(applicationProperties.getBaseUrl()).path(UPM_URI_PATH);
            }
        };

        // Same override for the installer builder, differing only in appending PIP_URI_PATH.
        this.pipUriBuilder = new PluginInstallerPluginUriBuilder(applicationProperties)
        {
            @Override
            protected UriBuilder newPluginBaseUriBuilder()
            {
                return new UriBuilderImpl().replacePath(applicationProperties.getBaseUrl()).path(PIP_URI_PATH);
            }
        };

        this.user = user;

        // Registering the JSON and feed providers lets typed calls such as
        // get(SomeRepresentation.class) and get(Feed.class) decode response bodies without
        // per-call setup.
        ClientConfig config = new DefaultClientConfig();
        config.getClasses().add(JsonProvider.class);
        config.getClasses().add(FeedProvider.class);

        client = Client.create(config);
        // Adds one BasicAuthFilter per credentials entry the user has, in the order getCredentials
        // yields them, so each request passes through all of them.
        for (TestUser.Credentials c : user.getCredentials())
        {
            client.addFilter(new BasicAuthFilter(c.password, c.username));
        }
        // Redirects are left to the caller so waitForCompletion can see a 303 SEE_OTHER itself and
        // fetch its Location with the entity type the caller asked for.
        client.setFollowRedirects(false);
    }

    /**
     * Releases the Jersey client; requests through this tester are not expected after this call.
     */
    public void destroy()
    {
        this.client.destroy();
    }

    @Override
    public String toString()
    {
        return "RestTester(" + user + ")";
    }

    /**
     * Runs a testing task such that any changes it makes will be undone as soon as it completes.
     */
    public void runWithChanges(UnsafeTestTask task) throws Exception
    {
        // A fresh operations object per task keeps undo records from leaking between tasks. If
        // both the task and restoreState throw, the exception from the finally block replaces the
        // task's, as Java's finally rules dictate.
        StateChangingOperations ops = new StateChangingOperations();
        try
        {
            task.run(ops);
        }
        finally
        {
            ops.restoreState();
        }
    }

    /**
     * Runs a testing task such that any changes it makes will be undone later when you call ops.restoreState()
     */
    public StateChangingOperations openChanges(UnsafeTestTask task) throws Exception
    {
        // On success the pending undo tasks pass to the caller, who must call restoreState later;
        // on failure they are undone here before the exception is rethrown, and a failing
        // restoreState would throw in its place.
        StateChangingOperations ops = new StateChangingOperations();
        try
        {
            task.run(ops);
            return ops;
        }
        catch (Exception e)
        {
            ops.restoreState();
            throw e;
        }
    }

    /**
     * Runs a testing task without any automatic cleanup.
     */
    public void runUnsafely(NonUndoableTestTask task) throws Exception
    {
        // The operations handed over record nothing, so every change the task makes stays after it
        // returns.
        task.run(new NonUndoableStateChangingOperations());
    }

    /**
     * Typed GET, so an error status surfaces as a Jersey UniformInterfaceException rather than as
     * false.
     */
    public boolean isSafeMode()
    {
        WebResource safeModeResource = client.resource(uriBuilder.buildSafeModeUri());
        SafeModeResource.SafeModeFlag flag = safeModeResource.get(SafeModeResource.SafeModeFlag.class);

        return flag.isEnabled();
    }

    /**
     * Used only in safe-mode failure messages: fetches a page of one entry starting at index 0 and
     * returns its title, or the text (none) when the page is empty.
     */
    private String getMostRecentAuditLogMessage()
    {
        final Feed feed = getAuditLogFeed(0, 1);
        final List<Entry> entries = (List<Entry>) feed.getEntries();
        return entries.isEmpty() ? "(none)" : entries.get(0).getTitle();
    }

    /**
     * Reads the feed as Atom with no paging parameters, leaving the page size to the server.
     */
    public Feed getAuditLogFeed()
    {
        WebResource feedResource = client.resource(uriBuilder.buildAuditLogFeedUri());

        return feedResource.accept(MediaType.APPLICATION_ATOM_XML).get(Feed.class);
    }
    
    /**
     * Same as getAuditLogFeed but against the installer REST root.
     */
    public Feed getAuditLogFeedPip()
    {
        WebResource feedResource = client.resource(pipUriBuilder.buildAuditLogFeedUri());

        return feedResource.accept(MediaType.APPLICATION_ATOM_XML).get(Feed.class);
    }

    /**
     * start goes out as start-index and max as max-results; e.g. (0, 1) asks for only the first
     * entry, as getMostRecentAuditLogMessage does.
     */
    public Feed getAuditLogFeed(int start, int max)
    {
        WebResource feedResource = client.resource(uriBuilder.buildAuditLogFeedUri());

        return feedResource.queryParam("max-results", Integer.toString(max))
                .queryParam("start-index", Integer.toString(start))
                .accept(MediaType.APPLICATION_ATOM_XML).get(Feed.class);
    }

    /**
     * Current max-entries setting; setAuditLogMaxEntries reads it first so its undo task can put
     * the old value back.
     */
    public int getAuditLogMaxEntries()
    {
        WebResource maxEntriesResource = client.resource(uriBuilder.buildAuditLogMaxEntriesUri());
        return maxEntriesResource.get(AuditLogSyndicationResource.MaxEntriesRepresentation.class).getMaxEntries();
    }

    /**
     * Current purge-after setting, snapshotted by setAuditLogPurgeAfter for its undo in the same
     * way.
     */
    public int getAuditLogPurgeAfter()
    {
        WebResource purgeAfterResource = client.resource(uriBuilder.buildAuditLogPurgeAfterUri());
        return purgeAfterResource.get(AuditLogSyndicationResource.PurgeAfterRepresentation.class).getPurgeAfter();
    }

    /**
     * Gets the value of the host license that is set by the mock Host Interface (HostLicenseServlet).
     *
     * @return the host licence as a raw string set through the Mock Host.
     */
    public String getHostLicense()
    {
        // The servlet path is made absolute against the UPM builder and the body is read as plain
        // text; setHostLicense polls this to see when a new value has taken effect.
        URI uri = uriBuilder.makeAbsolute(HostLicenseServlet.SERVLET_URI);
        WebResource hostLicenseResource = client.resource(uri);

        return hostLicenseResource.accept(MediaType.TEXT_PLAIN).get(String.class);
    }
    
    /**
     * Sends the build-number media type on a GET and unwraps the number from the representation;
     * setBuildNumber and resetBuildNumber write the same resource.
     */
    public String getBuildNumber()
    {
        WebResource buildNumberResource = client.resource(uriBuilder.buildBuildNumberUri());
        return buildNumberResource.type("application/vnd.atl.plugins.build.number+json").
                get(BuildNumberResource.BuildNumberRepresentation.class).getBuildNumber();
    }
    
    /**
     * The body is parsed with Long.parseLong, so non-numeric text throws NumberFormatException,
     * while an error status throws UniformInterfaceException, which getUpmBundleIdWithRetries
     * relies on.
     */
    public long getUpmBundleId()
    {
        return Long.parseLong(client.resource(uriBuilder.buildTestBundleIdUri()).accept(MediaType.TEXT_PLAIN).get(String.class));
    }
    
    /**
     * Returns the cleanup-needed flag from the self-update completion representation; an error
     * status throws instead.
     */
    public boolean isSelfUpdateCleanupNeeded()
    {
        WebResource completionResource = client.resource(uriBuilder.buildSelfUpdateCompletionUri());
        return completionResource.type("application/vnd.atl.plugins+json")
            .get(SelfUpdateCompletionResource.SelfUpdateCompletionStateRepresentation.class)
            .isCleanupNeeded();
    }
    
    /**
     * Polls getUpmBundleId until it answers. Only UniformInterfaceException is retried; anything
     * else propagates at once. Trace: each failure increments retries before the check, so
     * failures 1 to 30 each sleep one second and the 31st throws, giving 31 attempts over about 30
     * seconds.
     */
    public long getUpmBundleIdWithRetries() throws Exception
    {
        int retries = 0;
        while (true)
        {
            try
            {
                return getUpmBundleId();
            }
            catch (UniformInterfaceException e)
            {
                // we might get connection errors for a short time after self-update submits its task
                if (++retries > 30) // 30 one-second intervals
                {
                    // The last failing response's status is printed before the
                    // IllegalStateException so logs show which HTTP error ended the wait.
                    System.err.println("UPM failed to restart within 30 seconds after self-update");
                    System.err.println("Last REST request returned HTTP error " + e.getResponse().getStatus() + "");
                    System.err.println("All subsequent integration tests will probably fail");
                    throw new IllegalStateException("UPM failed to restart after self-update");
                }
                Thread.sleep(1000);
            }
        }
    }

    /**
     * The response is fetched raw, so any status other than 200 gives none instead of an
     * exception.
     */
    public Option<UserKey> getUserKey()
    {
        ClientResponse response = client.resource(uriBuilder.buildUserKeyResource()).type("application/vnd.atl.plugins+json").get(ClientResponse.class);
        if (response.getStatus() == Response.Status.OK.getStatusCode())
        {
            UserKeyResource.UserKeyRepresentation representation = response.getEntity(UserKeyResource.UserKeyRepresentation.class);

            return Option.some(representation.getUserKey());
        }

        return Option.none();
    }

    /**
     * Typed GET of the PAC status; unlike isPacAvailable, an error status throws.
     */
    public boolean isPacDisabled()
    {
        WebResource pacStatusResource = client.resource(uriBuilder.buildPacStatusUri());
        return pacStatusResource.type("application/vnd.atl.plugins.pac.status+json").
                get(PacStatusResource.PacStatusRepresentation.class).isDisabled();
    }

    /**
     * Returns the raw PAC status response so callers can inspect its status code; setMpacBaseUrl
     * and resetMpacBaseUrl call it and ignore the result.
     */
    public ClientResponse isPacAvailable()
    {
        WebResource pacStatusResource = client.resource(uriBuilder.buildPacStatusUri());
        return pacStatusResource.type("application/vnd.atl.plugins.pac.status+json").get(ClientResponse.class);
    }

    /**
     * Reads the on-demand override from both REST roots and requires them to agree, throwing
     * IllegalStateException otherwise; e.g. some(true) from one root and none from the other
     * fails. When they agree the shared value is returned, so none means neither root answered
     * 200.
     */
    public Option<Boolean> isOnDemand()
    {
        Option<Boolean> upmOnDemand = isOnDemand(uriBuilder);
        Option<Boolean> pipOnDemand = isOnDemand(pipUriBuilder);
        Preconditions.checkState(upmOnDemand.equals(pipOnDemand));
        return upmOnDemand;
    }

    /**
     * A 200 yields the boolean carried by the value representation; any other status yields none.
     */
    private Option<Boolean> isOnDemand(BaseUriBuilder uri)
    {
        WebResource isOnDemandResource = client.resource(uri.buildIsOnDemandUri());
        ClientResponse resp = isOnDemandResource.type("application/vnd.atl.plugins+json").get(ClientResponse.class);
        if (resp.getStatus() == Response.Status.OK.getStatusCode())
        {
            SysResource.SysUpdateValueRepresentation rep = resp.getEntity(SysResource.SysUpdateValueRepresentation.class);
            return Option.some(rep.getValue());
        }
        else
        {
            return Option.none();
        }
    }

    /**
     * Typed GET of all UPM settings; setUpmSettings snapshots this before writing so its undo can
     * restore the old settings.
     */
    public UpmSettingsCollectionRepresentation getUpmSettings()
    {
        return client.resource(uriBuilder.buildUpmSettingsUri()).type("application/vnd.atl.plugins+json").get(UpmSettingsCollectionRepresentation.class);
    }

    /**
     * Typed GET of the current user's settings, snapshotted by setUserSettings for its undo.
     */
    public UserSettingsRepresentation getUserSettings()
    {
        return client.resource(uriBuilder.buildUserSettingsUri()).type("application/vnd.atl.plugins+json").get(UserSettingsRepresentation.class);
    }

    /**
     * withUpdates goes out as the updates query parameter in true or false form; the no-argument
     * overload passes false.
     */
    public PluginCollectionRepresentation getPluginCollection(boolean withUpdates)
    {
        WebResource pluginResource = client.resource(uriBuilder.buildPluginCollectionUri())
                .queryParam("updates", String.valueOf(withUpdates));
        return pluginResource.get(PluginCollectionRepresentation.class);
    }

    /**
     * Same updates parameter as getPluginCollection, applied to the installed Marketplace
     * collection.
     */
    public InstalledMarketplacePluginCollectionRepresentation getInstalledMarketplacePluginCollection(boolean withUpdates)
    {
        WebResource pluginResource = client.resource(uriBuilder.buildInstalledMarketplacePluginCollectionUri())
                .queryParam("updates", String.valueOf(withUpdates));
        return pluginResource.get(InstalledMarketplacePluginCollectionRepresentation.class);
    }

    public InstalledMarketplacePluginSummaryRepresentation getInstalledMarketplacePluginSummary(TestPlugins plugin)
    {
        WebResource pluginResource = client.resource(uriBuilder.buildInstalledMarketplacePluginSummaryUri(plugin.getKey()));
        return pluginResource.get(InstalledMarketplacePluginSummaryRepresentation.class);
    }

    public PluginCollectionRepresentation getPluginCollection()
    {
        return getPluginCollection(false);
    }

    /**
     * Goes through getOptionalPlugin, so any non-200 status, not only 404, counts as not
     * installed.
     */
    public boolean isPluginInstalled(TestPlugins plugin)
    {
        return this.<PluginRepresentation>getOptionalPlugin(plugin.getKey(), PluginRepresentation.class).isDefined();
    }

    public PluginRepresentation getPlugin(TestPlugins plugin)
    {
        return getPlugin(plugin.getKey());
    }

    public <T> T getPlugin(TestPlugins plugin, Class<T> c)
    {
        return getPlugin(plugin.getKey(), c);
    }

    /**
     * Generic form lets callers choose the decoded type, including ClientResponse.class to see the
     * status rather than get an exception.
     */
    public <T> T getPluginLicense(TestPlugins plugin, Class<T> c)
    {
        return client.resource(uriBuilder.buildPluginLicenseUri(plugin.getKey())).get(c);
    }

    public PluginLicenseRepresentation getPluginLicense(TestPlugins plugin)
    {
        return getPluginLicense(plugin, PluginLicenseRepresentation.class);
    }

    public InstalledMarketplacePluginRepresentation getInstalledPlugin(TestPlugins plugin)
    {
        return getInstalledPlugin(plugin.getKey());
    }

    public InstalledMarketplacePluginRepresentation getInstalledPlugin(String pluginKey)
    {
        return getInstalledPlugin(pluginKey, InstalledMarketplacePluginRepresentation.class);
    }

    /**
     * Generic lookup under the installed Marketplace plugin URI; the typed overloads above funnel
     * into it.
     */
    public <T> T getInstalledPlugin(String pluginKey, Class<T> c)
    {
        return client.resource(uriBuilder.buildInstalledMarketplacePluginUri(pluginKey)).get(c);
    }

    public PluginRepresentation getPlugin(String pluginKey)
    {
        return getPlugin(pluginKey, PluginRepresentation.class);
    }

    /**
     * checkInstalled and checkNotInstalled call this with ClientResponse.class so they can test
     * the status code instead of catching exceptions.
     */
    public <T> T getPlugin(String pluginKey, Class<T> c)
    {
        return client.resource(uriBuilder.buildPluginUri(pluginKey)).get(c);
    }

    /**
     * Same lookup against the installer root; the Pip enable and disable helpers use it to confirm
     * the new state.
     */
    public <T> T getPluginPip(String pluginKey, Class<T> c)
    {
        return client.resource(pipUriBuilder.buildPluginUri(pluginKey)).get(c);
    }

    /**
     * Fetches raw and decodes into c only on 200; every other status, server errors included,
     * becomes none.
     */
    public <T> Option<T> getOptionalPlugin(String pluginKey, Class<T> c)
    {
        ClientResponse resp = client.resource(uriBuilder.buildPluginUri(pluginKey)).get(ClientResponse.class);
        if (resp.getStatus() == Response.Status.OK.getStatusCode())
        {
            return Option.some(resp.getEntity(c));
        }
        else
        {
            return Option.none();
        }
    }

    public PluginModuleRepresentation getPluginModule(TestPlugins plugin, String moduleKey)
    {
        return getPluginModule(uriBuilder.buildPluginModuleUri(plugin.getKey(), moduleKey));
    }

    /**
     * Accepts both forms: a relative URI is resolved against the UPM builder before the request,
     * an absolute one is used as given.
     */
    public PluginModuleRepresentation getPluginModule(URI arbitraryPluginModuleUri)
    {
        URI uri = arbitraryPluginModuleUri;
        if (!uri.isAbsolute())
        {
            uri = uriBuilder.makeAbsolute(uri);
        }

        WebResource pluginModuleResource = client.resource(uri);
        return pluginModuleResource.get(PluginModuleRepresentation.class);
    }

    /**
     * Passes null for both max and offset, leaving their handling to the URI builder.
     */
    public ClientResponse getPluginRequests() throws URISyntaxException
    {
        return getPluginRequests(null, null);
    }

    public ClientResponse getPluginRequests(Integer max, Integer offset) throws URISyntaxException
    {
        WebResource resource = client.resource(uriBuilder.buildPluginRequestCollectionResourceUri(max, offset));
        return resource.type("application/vnd.atl.plugins+json").get(ClientResponse.class);
    }

    public ClientResponse getPluginRequestsExcludingUser() throws URISyntaxException
    {
        return getPluginRequestsExcludingUser(null, null);
    }

    /**
     * Passes true as the builder's extra flag; the paging arguments reach the builder as given,
     * null included.
     */
    public ClientResponse getPluginRequestsExcludingUser(Integer max, Integer offset) throws URISyntaxException
    {
        WebResource resource = client.resource(uriBuilder.buildPluginRequestCollectionResourceUri(max, offset, true));
        return resource.type("application/vnd.atl.plugins+json").get(ClientResponse.class);
    }

    public ClientResponse getNotifications() throws URISyntaxException
    {
        WebResource resource = client.resource(uriBuilder.buildNotificationCollectionUri());
        return resource.type("application/vnd.atl.plugins+json").get(ClientResponse.class);
    }

    public ClientResponse getNotifications(UserKey userKey) throws URISyntaxException
    {
        WebResource resource = client.resource(uriBuilder.buildNotificationCollectionUri(userKey));
        return resource.type("application/vnd.atl.plugins+json").get(ClientResponse.class);
    }

    /**
     * hide-dismissed carries the string form of the flag; the overloads without that argument send
     * no such parameter.
     */
    public ClientResponse getNotifications(UserKey userKey, boolean hideDismissed) throws URISyntaxException
    {
        WebResource resource = client.resource(uriBuilder.buildNotificationCollectionUri(userKey))
                .queryParam("hide-dismissed", Boolean.toString(hideDismissed));
        return resource.type("application/vnd.atl.plugins+json").get(ClientResponse.class);
    }

    public ClientResponse getNotifications(UserKey userKey, NotificationType type) throws URISyntaxException
    {
        WebResource resource = client.resource(uriBuilder.buildNotificationCollectionUri(userKey, type));
        return resource.type("application/vnd.atl.plugins+json").get(ClientResponse.class);
    }

    public ClientResponse getNotifications(UserKey userKey, NotificationType type, boolean hideDismissed)
            throws URISyntaxException
    {
        WebResource resource = client.resource(uriBuilder.buildNotificationCollectionUri(userKey, type))
                .queryParam("hide-dismissed", Boolean.toString(hideDismissed));
        return resource.type("application/vnd.atl.plugins+json").get(ClientResponse.class);
    }

    /**
     * POSTs a whole notification group for one type; being on the tester rather than an operations
     * object, it records no undo task.
     */
    public ClientResponse updateNotificationType(UserKey userKey, NotificationType type, NotificationGroupRepresentation representation) throws URISyntaxException
    {
        WebResource resource = client.resource(uriBuilder.buildNotificationCollectionUri(userKey, type));
        return resource.type("application/vnd.atl.plugins+json").post(ClientResponse.class, representation);
    }

    /**
     * The plugin key is escaped with TestPlugins.escapeKey before it goes into the notification
     * URI.
     */
    public ClientResponse getNotification(UserKey userKey, NotificationType type, TestPlugins plugin) throws URISyntaxException
    {
        WebResource resource = client.resource(uriBuilder.buildNotificationUri(userKey, type, TestPlugins.escapeKey(plugin.getKey())));
        return resource.type("application/vnd.atl.plugins+json").get(ClientResponse.class);
    }

    public ClientResponse getLicenseTokens() throws URISyntaxException
    {
        WebResource resource = client.resource(uriBuilder.buildLicenseTokensUri());
        return resource.type("application/vnd.atl.plugins+json").get(ClientResponse.class);
    }

    public ClientResponse getLicenseToken(String pluginKey) throws URISyntaxException
    {
        WebResource resource = client.resource(uriBuilder.buildPluginLicenseTokenUri(pluginKey));
        return resource.type("application/vnd.atl.plugins+json").get(ClientResponse.class);
    }

    /**
     * The servlet helpers below resolve fixed paths with makeAbsolute against the UPM builder and
     * return raw responses so tests can check status and body themselves.
     */
    public ClientResponse accessTestLicenseCheckerServlet() throws URISyntaxException
    {
        return client.resource(uriBuilder.makeAbsolute(URI.create("/upm/plugins/servlet/pluginlicensetest"))).
                get(ClientResponse.class);
    }

    public ClientResponse accessTestLicenseCheckerRoleBasedServlet() throws URISyntaxException
    {
        return client.resource(uriBuilder.makeAbsolute(URI.create("/upm/plugins/servlet/pluginlicenserolebasedtest"))).
                get(ClientResponse.class);
    }

    public ClientResponse accessTestLicenseStorageServlet() throws URISyntaxException
    {
        return client.resource(uriBuilder.makeAbsolute(URI.create("/upm/plugins/servlet/licensetestplugin/license"))).
                get(ClientResponse.class);
    }

    public ClientResponse accessTestLicenseHelloWorldServlet() throws URISyntaxException
    {
        return client.resource(uriBuilder.makeAbsolute(URI.create("/upm/plugins/servlet/licensetestplugin/helloworld"))).
                get(ClientResponse.class);
    }

    /**
     * Sends the raw license as the license query parameter of a POST rather than in a body.
     */
    public ClientResponse updateTestLicenseStorageServlet(String rawLicense) throws URISyntaxException
    {
        return client.resource(uriBuilder.makeAbsolute(URI.create("/upm/plugins/servlet/licensetestplugin/license"))).
                queryParam("license", rawLicense).
                post(ClientResponse.class);
    }

    public ClientResponse accessTestReviewAndWatchServlet() throws URISyntaxException
    {
        return client.resource(uriBuilder.makeAbsolute(URI.create("/upm/plugins/servlet/licensetestplugin/review"))).get(ClientResponse.class);
    }

    /**
     * Identifies the plugin by its key in the key query parameter.
     */
    public ClientResponse accessPseudoUpmServlet(TestPlugins plugin) throws URISyntaxException
    {
        return client.resource(uriBuilder.makeAbsolute(URI.create("/upm/plugins/servlet/pseudoupm"))).
                queryParam("key", plugin.getKey()).
                get(ClientResponse.class);
    }

    public ClientResponse updatePseudoUpmServlet(TestPlugins plugin, String action) throws URISyntaxException
    {
        return updatePseudoUpmServlet(plugin, action, null);
    }

    /**
     * The uri parameter is added only when non-null, so passing null matches the two-argument
     * overload.
     */
    public ClientResponse updatePseudoUpmServlet(TestPlugins plugin, String action, String uri) throws URISyntaxException
    {
        WebResource resource = client.resource(uriBuilder.makeAbsolute(URI.create("/upm/plugins/servlet/pseudoupm"))).
                queryParam("key", plugin.getKey()).
                queryParam("action", action);
        if (uri != null)
        {
            resource = resource.queryParam("uri", uri);
        }
        return resource.
                post(ClientResponse.class);
    }

    private String getXsrfToken()
    {
        return getXsrfToken(uriBuilder);
    }
    
    /**
     * Gets the request token by sending HEAD to the plugin collection and reading the upm-token
     * header. When the header is missing the literal badToken is returned, so the guarded request
     * is still sent and the server's answer decides the outcome.
     */
    private String getXsrfToken(BaseUriBuilder uri)
    {
        WebResource pluginCollectionResource = client.resource(uri.buildPluginCollectionUri());
        ClientResponse tokenResponse = pluginCollectionResource.head();
        String token = (String) tokenResponse.getMetadata().getFirst("upm-token");
        return (token == null) ? "badToken" : token;
    }

    public ProductUpdatesRepresentation getProductUpdates()
    {
        WebResource productUpdatesResource = client.resource(uriBuilder.buildProductUpdatesUri());
        return productUpdatesResource.get(ProductUpdatesRepresentation.class);
    }

    public ProductUpdatePluginCompatibilityRepresentation getProductUpdatePluginCompatibility(Long productUpdateBuildNumber)
    {
        WebResource productUpdatePluginCompatibilityResource = client.resource(uriBuilder.buildProductUpdatePluginCompatibilityUri(productUpdateBuildNumber));
        return productUpdatePluginCompatibilityResource.get(ProductUpdatePluginCompatibilityRepresentation.class);
    }

    /**
     * Offset 0 asks for the first page; the query is wrapped with Option.option before it reaches
     * the builder.
     */
    public AvailablePluginCollectionRepresentation searchPlugins(String query)
    {
        return searchPlugins(query, 0);
    }

    public AvailablePluginCollectionRepresentation searchPlugins(String query, int offset)
    {
        WebResource plugins = client.resource(uriBuilder.buildAvailablePluginCollectionUri(Option.option(query), offset));
        return plugins.type("application/vnd.atl.plugins.available+json").get(AvailablePluginCollectionRepresentation.class);
    }

    public PopularPluginCollectionRepresentation getPopularPluginCollection()
    {
        return getPopularPluginCollection(0);
    }
    public PopularPluginCollectionRepresentation getPopularPluginsWithCategory(Option<String> category)
    {
        return getPopularPluginCollection(category, 0);
    }
    public PopularPluginCollectionRepresentation getPopularPluginCollection(int offset)
    {
        return getPopularPluginCollection(Option.<String>none(), offset);
    }
    /**
     * The popular, highest-rated and available families each funnel into their (category, offset)
     * form; the shorter overloads supply none for category and 0 for offset.
     */
    public PopularPluginCollectionRepresentation getPopularPluginCollection(Option<String> category, int offset)
    {
        WebResource popularPluginCollectionResource = client.resource(
                uriBuilder.buildPopularPluginCollectionUriWithCategory(category, offset));
        return popularPluginCollectionResource.get(PopularPluginCollectionRepresentation.class);
    }

    public HighestRatedPluginCollectionRepresentation getHighestRatedPluginCollection()
    {
        return getHighestRatedPluginCollection(0);
    }
    public HighestRatedPluginCollectionRepresentation getHighestRatedPluginsWithCategory(Option<String> category)
    {
        return getHighestRatedPluginCollection(category, 0);
    }
    public HighestRatedPluginCollectionRepresentation getHighestRatedPluginCollection(int offset)
    {
        return getHighestRatedPluginCollection(Option.<String>none(), offset);
    }
    public HighestRatedPluginCollectionRepresentation getHighestRatedPluginCollection(Option<String> category, int offset)
    {
        WebResource highestRatedPluginCollectionResource = client.resource(
                uriBuilder.buildHighestRatedPluginCollectionUriWithCategory(category, offset));
        return highestRatedPluginCollectionResource.get(HighestRatedPluginCollectionRepresentation.class);
    }

    public AvailablePluginCollectionRepresentation getAvailablePlugins()
    {
        return getAvailablePlugins(0);
    }
    public AvailablePluginCollectionRepresentation getAvailablePluginsWithCategory(Option<String> category)
    {
        return getAvailablePlugins(category, 0);
    }
    public AvailablePluginCollectionRepresentation getAvailablePlugins(int offset)
    {
        return getAvailablePlugins(Option.<String>none(), offset);
    }
    /**
     * Sets the available-plugins media type on the request, which getAvailablePlugins(Class) does
     * not.
     */
    public AvailablePluginCollectionRepresentation getAvailablePlugins(Option<String> category, int offset)
    {
        WebResource availablePlugins = client.resource(
                uriBuilder.buildAvailablePluginCollectionUriWithCategory(category, offset));
        return availablePlugins.type("application/vnd.atl.plugins.available+json")
                .get(AvailablePluginCollectionRepresentation.class);
    }

    /**
     * Always asks for the first page with no category and no content type, decoding into whatever
     * type the caller names.
     */
    public <T> T getAvailablePlugins(Class<T> entityType)
    {
        WebResource availablePlugins = client.resource(uriBuilder.buildAvailablePluginCollectionUri(Option.<String>none(), 0));
        return availablePlugins.get(entityType);
    }

    public <T> T getAvailablePlugin(String pluginKey, Class<T> entityType)
    {
        WebResource availablePlugin = client.resource(uriBuilder.buildAvailablePluginUri(pluginKey));
        return availablePlugin.type("application/vnd.atl.plugins.available.plugin+json").get(entityType);
    }

    public PacDetailsRepresentation getPacDetails(TestPlugins plugin, String version)
    {
        return getPacDetails(plugin.getKey(), version);
    }

    /**
     * Both key and version go into the PAC details URI; the TestPlugins overload passes the
     * plugin's key.
     */
    public PacDetailsRepresentation getPacDetails(String pluginKey, String version)
    {
        WebResource pacDetails = client.resource(uriBuilder.buildPacPluginDetailsResourceUri(pluginKey, version));
        return pacDetails.type("application/vnd.atl.plugins.pac.details+json").get(PacDetailsRepresentation.class);
    }

    public AvailablePluginRepresentation getAvailablePlugin(TestPlugins plugin)
    {
        return getAvailablePlugin(plugin.getKey(), AvailablePluginRepresentation.class);
    }

    public FeaturedPluginCollectionRepresentation getFeaturedPlugins()
    {
        return getFeaturedPlugins(0);
    }

    public FeaturedPluginCollectionRepresentation getFeaturedPlugins(int offset)
    {
        WebResource featuredPlugins = client.resource(uriBuilder.buildFeaturedPluginCollectionUri(offset));
        return featuredPlugins.type("application/vnd.atl.plugins.available.featured+json")
                .get(FeaturedPluginCollectionRepresentation.class);
    }

    public <T> T getFeaturedPlugins(Class<T> entityType)
    {
        WebResource featuredPlugins = client.resource(uriBuilder.buildFeaturedPluginCollectionUri(0));
        return featuredPlugins.get(entityType);
    }

    public PurchasedPluginCollectionRepresentation getPurchasedPlugins()
    {
        return client.resource(uriBuilder.buildPurchasedPluginCollectionUri()).
                get(PurchasedPluginCollectionRepresentation.class);
    }

    public ProductVersionRepresentation getProductVersionRepresentation()
    {
        WebResource productVersion = client.resource(uriBuilder.buildProductVersionUri());
        return productVersion.get(ProductVersionRepresentation.class);
    }

    public ChangesRequiringRestartRepresentation getChangesRequiringRestart()
    {
        WebResource changes = client.resource(uriBuilder.buildChangesRequiringRestartUri());
        return changes.type("application/vnd.atl.plugins.changes.requiring.restart+json").get(ChangesRequiringRestartRepresentation.class);
    }

    /**
     * Waits for completion of an asynchronous request.
     *
     * @param acceptResponse the ACCEPTED or CREATED response from an asynchronous task; its status URI is taken
     * from the Location header
     */
    public <T> T waitForCompletion(ClientResponse acceptResponse, Class<T> clazz) throws JSONException
    {
        // Polls at most 30 times, about a second apart; each chained next step gets its own budget
        // of 30.
        return waitForCompletion(acceptResponse, clazz, 30);
    }

    private <T> T waitForCompletion(ClientResponse acceptResponse, Class<T> clazz, final int timeoutSeconds)
            throws JSONException
    {
        // The task status URI is taken from the Location header of the ACCEPTED or CREATED response
        int status = acceptResponse.getStatus();
        // Any other submission status fails fast with IllegalArgumentException, putting that
        // status in the message, before any polling starts.
        Preconditions.checkArgument(status == Response.Status.ACCEPTED.getStatusCode() ||
                status == Response.Status.CREATED.getStatusCode(),
                "Unexpected error " + status + " after submitting asynchronous task");
        URI taskLocation = acceptResponse.getLocation(); // GET URI

        WebResource taskResource = client.resource(taskLocation);
        ClientResponse clientResponse = null;
        // Each pass ends one of five ways: a 202 that chains to the next step or the cleanup; a
        // non-200 status such as 303 that stops polling; a 200 error representation that throws; a
        // 200 complete representation that stops polling; or a 200 still-running representation
        // that sleeps and polls again.
        for (int i = 0; i < timeoutSeconds; i++) // poll once per second until the timeout
        {
            clientResponse = taskResource.get(ClientResponse.class);
            if (clientResponse.getStatus() == Response.Status.ACCEPTED.getStatusCode())
            {
                // If the response code is another ACCEPTED, it means there is more work to be done. Follow the "next"
                // link if present, otherwise the "cleanup" link
                AsyncTaskRep.Status rep = getTaskInstallStatus(clientResponse);
                // Recursing on the next step's POST response repeats the 201/202 check and
                // restarts the poll budget; e.g. a two-step chain with a budget of 30 can poll up
                // to 60 times in all.
                if (rep.nextTaskPostUri != null)
                {
                    ClientResponse nextTaskResponse = client.resource(rep.nextTaskPostUri).post(ClientResponse.class);
                    // invoke the next task in the chain
                    return waitForCompletion(nextTaskResponse, clazz, timeoutSeconds);
                }
                else if (rep.cleanupDeleteUri != null)
                {
                    // delete the temporary stub endpoints
                    ClientResponse deleteResponse = client.resource(rep.cleanupDeleteUri).delete(ClientResponse.class);
                    // The stub deletion must answer 204 or assertStatus throws
                    // IllegalStateException; the delete response is then cast to T, so callers
                    // reaching this path receive a ClientResponse whatever clazz they passed.
                    assertStatus(Response.Status.NO_CONTENT.getStatusCode(),
                            deleteResponse, "post-update stub deletion request");
                    // The delete endpoint returns no entity, just return the response
                    return (T) deleteResponse;
                }
                else
                {
                    // This is unexpected
                    throw new IllegalStateException("got 202 status from async task but with no next step URI");
                }
            }

            // A non-200 status stops polling and that response is kept for the checks after the
            // loop.
            if (clientResponse.getStatus() != Response.Status.OK.getStatusCode())
            {
                break;
            }
            else if (isTaskErrorRepresentation(clientResponse))
            {
                // The message comes from getTaskErrorMessage, which prefers the error subcode over
                // the error message.
                throw new AsynchronousTaskException(getTaskErrorMessage(clientResponse));
            }
            else if (isTaskDone(clientResponse))
            {
                break;
            }

            try
            {
                // One-second pause between polls; an interrupt only cuts the pause short and
                // polling goes on.
                Thread.sleep(1000);
            }
            catch (InterruptedException ex)
            {
            }
        }

        // After the loop a 303 is followed with a GET on its Location decoded as clazz; otherwise
        // the last poll's entity is decoded unless the caller asked for the ClientResponse itself.
        // If the budget ran out while the task was still running, that still-running response is
        // what gets decoded or returned.
        if (clientResponse.getStatus() == Response.Status.SEE_OTHER.getStatusCode())
        {
            WebResource completionResource = client.resource(clientResponse.getLocation());
            return completionResource.get(clazz);
        }
        else if (!ClientResponse.class.equals(clazz))
        {
            return clientResponse.getEntity(clazz);
        }

        return (T) clientResponse;
    }

    /**
     * Jackson binding for the body of a 202 poll: its status object carries the URIs that
     * waitForCompletion uses to decide the next step.
     */
    static class AsyncTaskRep
    {
        final Status status;

        @JsonCreator
        AsyncTaskRep(@JsonProperty("status") Status status)
        {
            this.status = status;
        }

        static class Status
        {
            /**
             * Non-null means another step must be started by POSTing to this URI; it is checked
             * first.
             */
            final URI nextTaskPostUri;
            /**
             * Non-null means temporary endpoints must be removed with a DELETE here; consulted
             * only when nextTaskPostUri is null.
             */
            final URI cleanupDeleteUri;

            @JsonCreator
            Status(@JsonProperty("nextTaskPostUri") URI nextTaskPostUri,
                   @JsonProperty("cleanupDeleteUri") URI cleanupDeleteUri)
            {
                this.nextTaskPostUri = nextTaskPostUri;
                this.cleanupDeleteUri = cleanupDeleteUri;
            }
        }
    }

    /**
     * Decodes the 202 body and keeps only its status part for the chaining decision.
     */
    private AsyncTaskRep.Status getTaskInstallStatus(ClientResponse response) throws JSONException
    {
        AsyncTaskRep rep = response.getEntity(AsyncTaskRep.class);
        return rep.status;
    }

    /**
     * Requires an error media type, then decodes the body through a GenericType so the error
     * status type survives erasure; the subcode wins when present, else the error message is used.
     */
    private String getTaskErrorMessage(ClientResponse response) throws JSONException
    {
        Preconditions.checkArgument(isTaskErrorRepresentation(response));

        AsynchronousTask.Representation<ErrorTaskStatus> representation = response.getEntity(
                new GenericType<AsynchronousTask.Representation<ErrorTaskStatus>>() {});
        final String subCode = representation.getStatus().getSubCode();
        return (subCode != null) ? subCode : representation.getStatus().getErrorMessage();
    }

    /**
     * A 200 poll is classified by its media subtype suffix alone, without reading the body; a
     * subtype ending in neither this suffix nor the one in isTaskDone counts as still running.
     */
    private boolean isTaskErrorRepresentation(ClientResponse response)
    {
        return response.getType().getSubtype().endsWith("err+json");
    }

    private boolean isTaskDone(ClientResponse response)
    {
        return response.getType().getSubtype().endsWith("complete+json");
    }

    public UpmUriBuilder getUriBuilder()
    {
        return uriBuilder;
    }
    
    /**
     * Guava Function from a plugin to its key, used to turn TestPlugins varargs into key strings.
     */
    private static final Function<TestPlugins, String> testPluginToKey = new Function<TestPlugins, String>()
    {
        public String apply(TestPlugins plugin)
        {
            return plugin.getKey();
        }
    };
    
    public final void checkInstalled(TestPlugins plugin)
    {
        checkInstalled(plugin.getKey());
    }
    
    /**
     * Any status other than 200 counts as not installed and throws IllegalStateException, so a
     * server error also fails this check.
     */
    public final void checkInstalled(String pluginKey)
    {
        if (getPlugin(pluginKey, ClientResponse.class).getResponseStatus() != Response.Status.OK)
        {
            throw new IllegalStateException("Plugin " + pluginKey + " is not installed");
        }
    }
    
    /**
     * Lists.transform maps the plugins to keys lazily and toArray copies them into the array the
     * String overload needs.
     */
    public final void checkNotInstalled(TestPlugins... plugins)
    {
        checkNotInstalled(Lists.transform(Arrays.asList(plugins), testPluginToKey).toArray(new String[plugins.length]));
    }

    /**
     * Collects every key whose lookup is not 404, so any other status, 500 included, counts as
     * installed. Trace: keys a and b where a answers 404 and b answers 200 throws Plugin b is
     * installed; if both answer 200 the message lists [a, b]; if both answer 404 it returns
     * normally.
     */
    public final void checkNotInstalled(String... keys)
    {
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        for (String key: keys)
        {
            if (getPlugin(key, ClientResponse.class).getResponseStatus() != Response.Status.NOT_FOUND)
            {  
                builder.add(key);
            }
        }
        List<String> installed = builder.build();
        if (installed.size() == 1)
        {
            throw new IllegalStateException("Plugin " + installed.get(0) + " is installed");
        }
        else if (installed.size() > 1)
        {
            throw new IllegalStateException("Plugins " + installed + " are installed");            
        }
    }

    /**
     * The anonymous GenericType subclass keeps the element type so Jersey can decode the generic
     * collection; the services and packages getters use the same pattern.
     */
    public CollectionRepresentation<BundleSummaryRepresentation> getBundles()
    {
        final WebResource bundles = client.resource(uriBuilder.buildOsgiBundleCollectionUri());
        return bundles.get(new GenericType<CollectionRepresentation<BundleSummaryRepresentation>> () {});
    }

    public BundleRepresentation getBundle(long id)
    {
        final WebResource bundle = client.resource(uriBuilder.buildOsgiBundleUri(id));
        return bundle.get(BundleRepresentation.class);
    }

    public CollectionRepresentation<ServiceSummaryRepresentation> getServices()
    {
        final WebResource services = client.resource(uriBuilder.buildOsgiServiceCollectionUri());
        return services.get(new GenericType<CollectionRepresentation<ServiceSummaryRepresentation>>() {});
    }

    public CollectionRepresentation<PackageSummaryRepresentation> getPackages()
    {
        final WebResource packages = client.resource(uriBuilder.buildOsgiPackageCollectionUri());
        return packages.get(new GenericType<CollectionRepresentation<PackageSummaryRepresentation>>() {});
    }
    
    /**
     * For security-internal testing only.  Calls the resource implemented in
     * {@code com.atlassian.upm.test.rest.resources.TokenControlResource} to attempt to consume a token without
     * going through the RequireXsrfToken handling.
     * @param token any token
     * @throws IllegalStateException if HTTP status 200 is not returned
     */
    public void validateAndConsumeXsrfToken(String token)
    {
        // The URI is formed by concatenating the base URI with a fixed path instead of through the
        // builder; assertOK throws unless the status is 200.
        ClientResponse resp = client.resource(getBaseUri() + "/rest/plugins/1.0/tokens/consume").
                queryParam("token", token).post(ClientResponse.class);
        assertOK(resp, "TokenControlResource");
    }

    /**
     * For security-internal testing only.  Calls the resource implemented in
     * {@code com.atlassian.upm.test.rest.resources.TokenControlResource} to override the token validation logic in
     * RequireXsrfTokenFilter.
     * @param alwaysRejected if true, UPM's session token filter will always reject tokens as invalid
     * @throws IllegalStateException if HTTP status 200 is not returned
     */
    public void setXsrfTokensAlwaysRejected(boolean alwaysRejected)
    {
        // The flag goes out as the disable query parameter on a PUT; anything but 200 throws.
        ClientResponse resp = client.resource(getBaseUri() + "/rest/plugins/1.0/tokens/override").
                queryParam("disable", Boolean.toString(alwaysRejected)).put(ClientResponse.class);
        assertOK(resp, "TokenControlResource");
    }

    /**
     * For external testing only.  Retrieves the Fake-MPAC server's override settings.
     */
    public MpacOverrides getFakeMpacOverrides() throws Exception
    {
        // Decodes with a standalone Jackson ObjectMapper reading the raw entity stream, so the
        // client's registered providers play no part here.
        ObjectMapper mapper = new ObjectMapper(new MappingJsonFactory());
        ClientResponse response = client.resource(UriBuilder.fromUri(getBaseUri()).path("rest/fakempac/1.0/"). 
                path("control").
                path("overrides").
                build()).
                accept(MediaType.APPLICATION_JSON).get(ClientResponse.class);
        return mapper.readValue(response.getEntityInputStream(), MpacOverrides.class);
    }
    
    /**
     * Returns the base URI of the Atlassian product being tested
     * @return the base URI
     */
    public URI getBaseUri()
    {
        // URI.create throws IllegalArgumentException if the configured base URL is not a valid
        // URI.
        return URI.create(applicationProperties.getBaseUrl());
    }

    /**
     * Constructs a plugin JAR download URI relative to the Atlassian product's base URI
     * @param pluginKey the plugin key
     * @return the full URI
     */
    public URI makeDownloadUri(String pluginKey)
    {
        // Delegates to TestPlugins with the product base URL, so the install helpers hand the
        // product download URIs it can reach.
        return TestPlugins.getDownloadUri(pluginKey, URI.create(applicationProperties.getBaseUrl()));
    }

    /**
     * Constructs a plugin JAR download URI relative to the Atlassian product's base URI
     * @param pluginKey the plugin key
     * @param version the version of the plugin to download
     * @return the full URI
     */
    public URI makeDownloadUri(String pluginKey, String version)
    {
        return TestPlugins.getDownloadUri(pluginKey, version, URI.create(applicationProperties.getBaseUrl()));
    }
    
    /**
     * Shorthand for assertStatus with 200.
     */
    private void assertOK(ClientResponse resp, String name)
    {
        assertStatus(200, resp, name);
    }

    /**
     * Throws IllegalStateException naming the actual status and the resource label whenever the
     * status differs from the expected one; e.g. a 204 where 200 is expected fails.
     */
    private void assertStatus(int status, ClientResponse resp, String name)
    {
        if (resp.getStatus() != status)
        {
            throw new IllegalStateException("unexpected error " + resp.getStatus() + " from " + name);
        }
    }
    
    /**
     * Accepts any status below 400, so 2xx and 3xx codes pass; e.g. 302 passes and 404 fails.
     */
    private void assertNoError(ClientResponse resp, String name)
    {
        if (resp.getStatus() >= 400)
        {
            throw new IllegalStateException("unexpected error " + resp.getStatus() + " from " + name);
        }
    }
    
    /**
     * Sends a DELETE to the compatibility cache resource and ignores the outcome; shared by
     * clearPluginCompatibilityCache and the MPAC overrides undo.
     */
    private void resetPluginCompatibilityCache()
    {
        client.resource(uriBuilder.buildPluginCompatibilityCacheUri()).delete();
    }

    /**
     * Base for both operation sets, holding what either needs without touching undo state.
     */
    private abstract class StateOperations
    {
        /**
         * Waits for pending triggered jobs to finish.
         */
        public void waitForTriggeredJobs()
        {
            // Issues a GET on the test scheduled-job resource and throws only if the status is 400
            // or more; setHostLicense calls this after its license poll.
            final URI uri = uriBuilder.buildTestScheduledJobUri();
            assertNoError(client.resource(uri).get(ClientResponse.class), "wait for triggered jobs");
        }
    }
    
    /**
     * Operations for changes that are not undone automatically: this class records no cleanup
     * tasks, so tests must undo its effects themselves.
     */
    public class NonUndoableStateChangingOperations extends StateOperations
    {
        /**
         * When useToken is true a freshly fetched token is added as a query parameter; otherwise
         * the POST goes out without one.
         */
        public ClientResponse updateAll(boolean useToken) 
        {
            WebResource updateAll = client.resource(uriBuilder.buildUpdateAllUri());
            if (useToken)
            {
                updateAll = updateAll.queryParam("token", getXsrfToken());
            }
            return updateAll.type("application/vnd.atl.plugins.updateall+json").post(ClientResponse.class);
        }
        
        /**
         * Only a 202 leads to polling; any other status, success or failure, is handed back
         * unchanged, as in disableAllIncompatibleAndWaitForCompletion.
         */
        public ClientResponse updateAllAndWaitForCompletion(boolean useToken) throws JSONException
        {
            ClientResponse response = updateAll(useToken);
            if (response.getStatus() != Response.Status.ACCEPTED.getStatusCode())
            {
                // The request failed for some reason, just return the response
                return response;
            }

            return waitForCompletion(response, ClientResponse.class);
        }
        
        public ClientResponse disableAllIncompatible()
        {
            WebResource disableAll = client.resource(uriBuilder.buildDisableAllIncompatibleUri());
            return disableAll.type("application/vnd.atl.plugins.disableall+json").post(ClientResponse.class);
        }

        public ClientResponse disableAllIncompatibleAndWaitForCompletion() throws JSONException
        {
            ClientResponse response = disableAllIncompatible();
            if (response.getStatus() != Response.Status.ACCEPTED.getStatusCode())
            {
                // The request failed for some reason, just return the response
                return response;
            }

            return waitForCompletion(response, ClientResponse.class);
        }

        /**
         * After the DELETE, re-reads the changes requiring restart and throws
         * IllegalStateException if any still carries this plugin's key.
         */
        public void deleteChangeRequiringRestart(final String pluginKey)
        {
            ClientResponse resp = client.resource(uriBuilder.buildChangeRequiringRestart(pluginKey)).delete(ClientResponse.class);
            assertNoError(resp, "deleting change requiring restart");
            Preconditions.checkState(!Iterables.any(getChangesRequiringRestart().getChanges(),
                new Predicate<ChangesRequiringRestartRepresentation.ChangeRepresentation>()
                {
                    public boolean apply(ChangesRequiringRestartRepresentation.ChangeRepresentation change)
                    {
                        return change.getKey().equals(pluginKey);
                    }
                }));
        }

        public void fillAuditLogEntries(List<String> entries)
        {
            fillAuditLogEntries(entries, uriBuilder);
        }

        /**
         * A PUT of the given entries to the feed resource; the public overloads choose the UPM or
         * installer root.
         */
        private void fillAuditLogEntries(List<String> entries, BaseUriBuilder uri)
        {
            WebResource addEntriesResource = client.resource(uri.buildAuditLogFeedUri());
            addEntriesResource.type("application/vnd.atl.plugins.audit.log.entries+json").put(new AuditLogSyndicationResource.FillEntriesRepresentation(entries));
        }
        
        /**
         * Purging is a fill with an empty entry list.
         */
        public void purgeAuditLogFeed()
        {
            fillAuditLogEntries(Collections.<String>emptyList());
        }
        
        public void purgeAuditLogFeedPip()
        {
            fillAuditLogEntries(Collections.<String>emptyList(), pipUriBuilder);
        }

        /**
         * The plugin key is escaped as in getNotification; the raw response is returned and
         * nothing is recorded for undo.
         */
        public ClientResponse updateNotification(UserKey userKey, NotificationType type, TestPlugins plugin, NotificationRepresentation representation) throws URISyntaxException
        {
            WebResource resource = client.resource(uriBuilder.buildNotificationUri(userKey,
                    type, TestPlugins.escapeKey(plugin.getKey())));
            return resource.type("application/vnd.atl.plugins+json").post(ClientResponse.class, representation);
        }

        public void refreshNotifications()
        {
            // Fixed test path built by string concatenation; anything but 200 throws.
            ClientResponse resp = client.resource(getBaseUri() + "/rest/plugins/1.0/test/notifications/refresh").
                    post(ClientResponse.class);
            assertOK(resp, "NotificationRefreshResource");
        }

        /**
         * Wraps the username and password in a credentials representation, POSTs it to the
         * purchased-plugin check and decodes the result.
         */
        public PurchasedPluginUpdateResultRepresentation updatePurchasedPlugins(String username, String password)
        {
            final MacCredentialsRepresentation credentials =
                new MacCredentialsRepresentation(username, password);

            return client.resource(uriBuilder.buildPurchasedPluginCheckUri().toString()).
                    type("application/vnd.atl.plugins+json").
                    post(PurchasedPluginUpdateResultRepresentation.class, credentials);
        }

        /**
         * Both optional parts drop out on null: no Referer header when referrer is null, and a
         * POST with no body when licenseString is null; otherwise the license travels as a form
         * field.
         */
        public ClientResponse postToLicenseReceiptServlet(String pluginKey, String licenseString, String referrer)
        {
            WebResource.Builder licenseServlet = client.resource(uriBuilder.buildLicenseReceiptUri(pluginKey)).accept(MediaType.TEXT_HTML);
            if (referrer != null)
            {
                licenseServlet = licenseServlet.header("Referer", referrer);
            }

            if (licenseString != null)
            {
                Form form = new Form();
                form.add("license", licenseString);
                return licenseServlet.post(ClientResponse.class, form);
            }
            else
            {
                return licenseServlet.post(ClientResponse.class);
            }
        }

        /**
         * Same shape as postToLicenseReceiptServlet, but the URI is a fixed servlet path with the
         * plugin key appended.
         */
        public ClientResponse postToStoragePluginLicenseReceiptServlet(String pluginKey, String licenseString, String referrer)
        {
            URI uri = uriBuilder.makeAbsolute(URI.create("/upm/plugins/servlet/pluginlicensereceipt/" + pluginKey));
            WebResource.Builder licenseServlet = client.resource(uri).accept(MediaType.TEXT_HTML);
            if (referrer != null)
            {
                licenseServlet = licenseServlet.header("Referer", referrer);
            }

            if (licenseString != null)
            {
                Form form = new Form();
                form.add("license", licenseString);
                return licenseServlet.post(ClientResponse.class, form);
            }
            else
            {
                return licenseServlet.post(ClientResponse.class);
            }
        }

        /**
         * Inserts a license into the embedded Fake MAC.
         */
        public void addFakeMacLicense(String pluginKey, String licenseString, boolean evaluation, String purchaser)
        {
            URI uri = uriBuilder.makeAbsolute(URI.create("/upm/plugins/servlet/fakemac/config"));
            WebResource.Builder configServlet = client.resource(uri).accept(MediaType.TEXT_HTML);

            // The license details go as form fields next to the new-license field; a status of 400
            // or more throws.
            Form form = new Form();
            form.add("new-license", "");
            form.add("addon-key", pluginKey);
            form.add("license", licenseString);
            form.add("evaluation", String.valueOf(evaluation));
            form.add("purchaser", purchaser);
            assertNoError(configServlet.post(ClientResponse.class, form), "fake MAC");
        }
        
        public void clearFakeMacLicenses()
        {
            URI uri = uriBuilder.makeAbsolute(URI.create("/upm/plugins/servlet/fakemac/config"));
            WebResource.Builder configServlet = client.resource(uri).accept(MediaType.TEXT_HTML);

            Form form = new Form();
            // Posts a single clear-license form field; a status of 400 or more throws.
            form.add("clear-license", "*");
            assertNoError(configServlet.post(ClientResponse.class, form), "fake MAC");
        }

        /**
         * Triggers immediate execution of a UpmScheduledJob.
         */
        public void triggerScheduledJob(Class<? extends UpmScheduledJob> jobClass)
        {
            // The job class's fully qualified name is appended as an extra path segment, so each
            // job class addresses its own trigger resource.
            final URI uri = URI.create(uriBuilder.buildTestScheduledJobUri().toString() + "/" + jobClass.getName());
            assertNoError(client.resource(uri).post(ClientResponse.class), "trigger scheduled job");
        }

        /**
         * Triggers immediate execution of the UpdateCheckJob.
         */
        public void triggerUpdateCheckJob()
        {
            assertNoError(client.resource(uriBuilder.buildUpdateCheckScheduledJobUri()).post(ClientResponse.class), "trigger scheduled job");
        }

        /**
         * Clears the plugin compatibility cache.
         */
        public void clearPluginCompatibilityCache()
        {
            resetPluginCompatibilityCache();
        }
    }
    

    /**
     * Operations whose effects are recorded as cleanup tasks; runWithChanges and openChanges each
     * create one instance, which owns its task set.
     */
    public class StateChangingOperations extends StateOperations
    {
        /**
         * Insertion-ordered undo tasks. Since CleanupTask equality uses only the description,
         * adding a task whose description is already present keeps the earlier task and position;
         * e.g. setting audit log max entries from 100 to 50 and then to 20 keeps only the task
         * restoring 100.
         */
        private final Set<CleanupTask> cleanupTasks;
        
        public StateChangingOperations()
        {
            this.cleanupTasks = new LinkedHashSet<CleanupTask>();
        }

        /**
         * Runs all pending cleanup tasks in reverse order, skipping any task made irrelevant by another pending
         * task, then forgets them.
         */
        public void restoreState()
        {
            // Copies the set and reverses it, so the newest change is undone first and tasks that
            // add or remove entries while running cannot disturb the iteration.
            List<CleanupTask> todo = ImmutableList.copyOf(Iterables.reverse(ImmutableList.copyOf(cleanupTasks)));
            List<Pair<CleanupTask, Exception>> failedTasks = new ArrayList<Pair<CleanupTask, Exception>>(); 
            for (CleanupTask task: todo)
            {
                boolean skip = false;
                // A task is skipped when its superseding task is also pending, matched by
                // description; e.g. with uninstall plugin [x] pending, the re-enable for x is
                // skipped because the uninstall makes it pointless.
                for (CleanupTask moreImportantTask: task.taskThatMakesThisTaskIrrelevant())
                {
                    if (todo.contains(moreImportantTask))
                    {
                        skip = true;
                    }
                }
                if (!skip)
                {
                    try
                    {
                        // Each failure is recorded and the loop goes on, so one broken undo does
                        // not stop the rest.
                        task.run();
                    }
                    catch (Exception e)
                    {
                        failedTasks.add(Pair.pair(task, e));
                    }
                }
            }
            // Cleared before reporting, so tasks re-registered by undo steps as they ran, such as
            // the audit log resets, are dropped and a second restoreState does nothing.
            cleanupTasks.clear();
            if (!failedTasks.isEmpty())
            {
                List<String> problems = new ArrayList<String>();
                for (Pair<CleanupTask, Exception> te: failedTasks)
                {
                    problems.add(te.first().getDescription() + " (" + te.second() + ")");
                }
                // All failures are reported together, each as its description followed by its
                // exception.
                throw new IllegalStateException("Unexpected error(s) while cleaning up test state; subsequent tests may be invalid!  " +
                        "Unable to undo these actions: " + Joiner.on(", ").join(problems));
            }
        }
        
        /**
         * Forgets all pending cleanup tasks.
         */
        public void clearUndoState()
        {
            // The nested SYSADMIN cleanups call this after their own change so their automatic
            // restore has nothing to undo.
            cleanupTasks.clear();
        }

        /**
         * Each plugin goes through uninstallPluginAndVerify, which accepts 204 or 404, so plugins
         * already absent pass.
         */
        public void ensureNotInstalled(TestPlugins... plugins)
        {
            for (TestPlugins plugin : plugins)
            {
                uninstallPluginAndVerify(plugin);
            }
        }

        public ClientResponse enablePlugin(TestPlugins plugin) throws URISyntaxException
        {
            return enablePlugin(plugin.getKey());
        }
        
        /**
         * Ignores the enable response and re-reads the plugin, throwing IllegalStateException
         * unless it now reports enabled.
         */
        public void enablePluginAndVerify(TestPlugins plugin) throws URISyntaxException 
        {
            enablePlugin(plugin.getKey());
            Preconditions.checkState(getPlugin(plugin).isEnabled());
        }

        /**
         * Enables through the installer root and verifies through getPluginPip on the same root.
         */
        public void enablePluginAndVerifyPip(TestPlugins plugin) throws URISyntaxException 
        {
            enablePlugin(pipUriBuilder.buildPluginUri(plugin.getKey()), plugin.getKey(), pipUriBuilder);
            Preconditions.checkState(getPluginPip(plugin.getKey(), PluginRepresentation.class).isEnabled());
        }

        public ClientResponse enablePlugin(String pluginKey) throws URISyntaxException
        {
            return enablePlugin(uriBuilder.buildPluginUri(pluginKey), pluginKey);
        }

        public ClientResponse enablePlugin(URI pluginUri, String pluginKey) throws URISyntaxException
        {
            return enablePlugin(pluginUri, pluginKey, uriBuilder);
        }
        
        /**
         * PUTs the representation built without enabled(false), then forgets any pending
         * SetPluginEnabledTask with flag true, which is the re-enable registered by disablePlugin;
         * descriptions match, so enabling a plugin the test disabled cancels that undo.
         */
        private ClientResponse enablePlugin(URI pluginUri, String pluginKey, BaseUriBuilder uri) throws URISyntaxException
        {
            WebResource pluginResource = client.resource(uri.makeAbsolute(pluginUri));
            return removeTaskIfSuccessful(pluginResource.type("application/vnd.atl.plugins.plugin+json")
                    .put(ClientResponse.class, new TestRepresentationBuilder.PluginRepresentationBuilder().build()),
                    new SetPluginEnabledTask(pluginKey, true));
        }

        public ClientResponse disablePlugin(TestPlugins plugin) throws URISyntaxException
        {
            return disablePlugin(plugin.getKey());
        }
        
        public void disablePluginAndVerify(TestPlugins plugin) throws URISyntaxException 
        {
            disablePlugin(plugin.getKey());
            Preconditions.checkState(!getPlugin(plugin).isEnabled());
        }

        public void disablePluginAndVerifyPip(TestPlugins plugin) throws URISyntaxException
        {
            disablePlugin(plugin.getKey(), pipUriBuilder);
            Preconditions.checkState(!getPluginPip(plugin.getKey(), PluginRepresentation.class).isEnabled());
        }

        public ClientResponse disablePlugin(String pluginKey) throws URISyntaxException
        {
            return disablePlugin(pluginKey, uriBuilder);
        }
        
        /**
         * PUTs the representation built with enabled(false) and registers a SetPluginEnabledTask
         * with flag true, whose run calls enablePlugin on the UPM root whichever root this call
         * used.
         */
        private ClientResponse disablePlugin(String pluginKey, BaseUriBuilder uri) throws URISyntaxException
        {
            WebResource pluginResource = client.resource(uri.buildPluginUri(pluginKey));
            return addTaskIfSuccessful(pluginResource.type("application/vnd.atl.plugins.plugin+json")
                    .put(ClientResponse.class, new TestRepresentationBuilder.PluginRepresentationBuilder().
                    enabled(false).
                    build()),
                    new SetPluginEnabledTask(pluginKey, true));
        }

        /**
         * Module analogue of enablePlugin: the default module representation is PUT and the
         * matching re-enable task, registered by disablePluginModule, is forgotten.
         */
        public ClientResponse enablePluginModule(String pluginKey, String moduleKey) throws URISyntaxException
        {
            WebResource pluginModuleResource = client.resource(uriBuilder.buildPluginModuleUri(pluginKey, moduleKey));
            return removeTaskIfSuccessful(pluginModuleResource.type("application/vnd.atl.plugins.plugin.module+json")
                    .put(ClientResponse.class, new TestRepresentationBuilder.PluginModuleRepresentationBuilder().
                    build()),
                    new SetPluginModuleEnabledTask(pluginKey, moduleKey, true));
        }

        public ClientResponse disablePluginModule(String pluginKey, String moduleKey) throws URISyntaxException
        {
            WebResource pluginModuleResource = client.resource(uriBuilder.buildPluginModuleUri(pluginKey, moduleKey));
            return addTaskIfSuccessful(pluginModuleResource.type("application/vnd.atl.plugins.plugin.module+json")
                    .put(ClientResponse.class, new TestRepresentationBuilder.PluginModuleRepresentationBuilder().
                    enabled(false).
                    build()),
                    new SetPluginModuleEnabledTask(pluginKey, moduleKey, true));
        }

        /**
         * Snapshots every plugin's enablement in one GET and registers a task that PUTs it back; a
         * second call in the same session is ignored by the set, so the first snapshot wins.
         */
        public void rememberEnabledStateOfAllPlugins()
        {
            PluginsEnablementState config = client.resource(uriBuilder.buildEnablementStateUri()).get(PluginsEnablementState.class);
            cleanupTasks.add(new SetPluginsEnabledTask(config));
        }

        public ClientResponse installPluginAndWaitForCompletion(String pluginKey) throws JSONException
        {
            return installPluginAndWaitForCompletion(makeDownloadUri(pluginKey), pluginKey);
        }

        public ClientResponse installPluginAndWaitForCompletion(String pluginKey, String version) throws JSONException
        {
            return installPluginAndWaitForCompletion(makeDownloadUri(pluginKey, version), pluginKey);
        }
        
        public ClientResponse installPluginAndWaitForCompletion(TestPlugins plugin) throws JSONException
        {
            return installPluginAndWaitForCompletion(plugin.getKey());
        }
        
        public ClientResponse installPluginAndWaitForCompletion(TestPlugins plugin, String version) throws JSONException
        {
            return installPluginAndWaitForCompletion(plugin.getKey(), version);
        }
        
        public ClientResponse installPluginAndWaitForCompletion(URI pluginUri, String pluginKey) throws JSONException
        {
            return installPluginFromUriStringAndWaitForCompletion(pluginUri.toString(), pluginKey);
        }
        
        public ClientResponse installPluginFromUriStringAndWaitForCompletion(String pluginUri, String pluginKey) throws JSONException
        {
            // 30 is the poll budget handed to waitForCompletion.
            return installPluginFromUriStringAndWaitForCompletion(pluginUri, pluginKey, 30, uriBuilder);
        }

        public ClientResponse installPluginFromUriStringAndWaitForCompletionPip(String pluginUri, String pluginKey) throws JSONException
        {
            return installPluginFromUriStringAndWaitForCompletion(pluginUri, pluginKey, 30, pipUriBuilder);
        }

        /**
         * Fetches a token with HEAD on the chosen root, POSTs the install URI with it, and returns
         * at once on anything but 202 without registering an undo. On 202 it waits and only then
         * registers the uninstall, so an AsynchronousTaskException leaves no undo while a finished
         * wait registers it whatever the final response.
         */
        private ClientResponse installPluginFromUriStringAndWaitForCompletion(String pluginUri, String pluginKey,
            final int timeoutSeconds, BaseUriBuilder uri) throws JSONException
        {
            String token = getXsrfToken(uri);
            ClientResponse acceptResponse = client.resource(uri.buildPluginCollectionUri()).queryParam("token", token).
                    type("application/vnd.atl.plugins.install.uri+json").
                    post(ClientResponse.class, new PluginCollectionResource.InstallPluginUri(pluginUri, null));

            if (!acceptResponse.getResponseStatus().equals(Response.Status.ACCEPTED))
            {
                return acceptResponse;
            }

            ClientResponse ret = waitForCompletion(acceptResponse, ClientResponse.class, timeoutSeconds);
            cleanupTasks.add(new UninstallPluginTask(pluginKey));

            return ret;
        }
        
        public ClientResponse installRemotablePluginAndWaitForCompletion(TestPlugins plugin) throws JSONException
        {
            // Uses only the first descriptor URI the plugin yields; when there is none the loop
            // body never runs and IllegalArgumentException follows.
            for (URI descriptorUri: plugin.getDescriptorUri(getBaseUri()))
            {
               String token = getXsrfToken();
               ClientResponse acceptResponse = client.resource(uriBuilder.buildPluginCollectionUri())
                      .queryParam("token", token)
                      .type("application/vnd.atl.plugins.remote.install+json")
                      .post(ClientResponse.class,
                              new PluginCollectionResource.RemotePlugin(plugin.getKey(),
                                      plugin.getName(), descriptorUri.toASCIIString()));
               if (!acceptResponse.getResponseStatus().equals(Response.Status.ACCEPTED))
               {
                   return acceptResponse;
               }
               ClientResponse ret = waitForCompletion(acceptResponse, ClientResponse.class);
               cleanupTasks.add(new UninstallPluginTask(plugin.getKey()));
               return ret;
            }
            
            throw new IllegalArgumentException("Plugin does not have a descriptor URL: " + plugin.getKey());
        }

        public ClientResponse installRemotablePluginViaSideLoadingAndWaitForCompletion(String pluginUri, String pluginKey) throws JSONException
        {
            return installRemotablePluginViaSideLoadingAndWaitForCompletion(pluginUri, pluginKey, uriBuilder);
        }

        public ClientResponse installRemotablePluginViaSideLoadingAndWaitForCompletion(TestPlugins plugin) throws JSONException
        {
            return installRemotablePluginViaSideLoadingAndWaitForCompletion(plugin, uriBuilder);
        }

        public ClientResponse installRemotablePluginViaSideLoadingAndWaitForCompletionPip(TestPlugins plugin) throws JSONException
        {
            return installRemotablePluginViaSideLoadingAndWaitForCompletion(plugin, pipUriBuilder);
        }

        /**
         * Same first-descriptor rule as installRemotablePluginAndWaitForCompletion, delegating the
         * install to the descriptor-URI form.
         */
        private ClientResponse installRemotablePluginViaSideLoadingAndWaitForCompletion(TestPlugins plugin, BaseUriBuilder uri) throws JSONException
        {
            for (URI descriptorUri: plugin.getDescriptorUri(getBaseUri()))
            {
                return installRemotablePluginViaSideLoadingAndWaitForCompletion(descriptorUri.toASCIIString(), plugin.getKey(), uri);
            }

            throw new IllegalArgumentException("Plugin does not have a descriptor URL: " + plugin.getKey());
        }

        /**
         * Sends the descriptor URI with null key and name, then applies the same 202 check, wait
         * and uninstall registration as the other installs.
         */
        private ClientResponse installRemotablePluginViaSideLoadingAndWaitForCompletion(String descriptorUri, String pluginKey, BaseUriBuilder uri) throws JSONException
        {
            String token = getXsrfToken(uri);
            ClientResponse acceptResponse = client.resource(uri.buildPluginCollectionUri())
                   .queryParam("token", token)
                   .type("application/vnd.atl.plugins.remote.install+json")
                   .post(ClientResponse.class,
                           new PluginCollectionResource.RemotePlugin(
                                   null, null, descriptorUri));
            if (!acceptResponse.getResponseStatus().equals(Response.Status.ACCEPTED))
            {
                return acceptResponse;
            }
            ClientResponse ret = waitForCompletion(acceptResponse, ClientResponse.class);
            cleanupTasks.add(new UninstallPluginTask(pluginKey));
            return ret;
        }

        /**
         * Absent email or full name become null fields in the feedback representation; nothing is
         * recorded for undo.
         */
        public ClientResponse sendVendorFeedbackForEvent(String pluginKey, String reasonCode, String message, String type, String pluginVersion,
                                                         Option<String> email, Option<String> fullName) throws JSONException
        {
            return client.resource(uriBuilder.buildVendorFeedbackUri(pluginKey))
                .type("application/vnd.atl.plugins+json")
                .post(ClientResponse.class, new VendorFeedbackRepresentation(reasonCode, message, type, pluginVersion,
                    email.getOrElse((String)null), fullName.getOrElse((String)null)));

        }

        /**
         * Installs one at a time, checking each before the next; the first that does not answer
         * 200 stops the loop with IllegalStateException, leaving earlier installs registered for
         * undo.
         */
        public void installPluginsAndVerify(TestPlugins first, TestPlugins... rest) throws JSONException
        {
            for (TestPlugins plugin : Iterables.concat(ImmutableList.of(first), Arrays.asList(rest)))
            {
                installPluginAndWaitForCompletion(plugin);
                checkInstalled(plugin);
            }
        }
        /**
         * Installs through the installer root but confirms presence through the UPM root via
         * checkInstalled.
         */
        public void installPluginsAndVerifyPip(TestPlugins first, TestPlugins... rest) throws JSONException
        {
            for (TestPlugins plugin : Iterables.concat(ImmutableList.of(first), Arrays.asList(rest)))
            {
                installPluginFromUriStringAndWaitForCompletion(makeDownloadUri(plugin.getKey()).toString(), plugin.getKey(), 30, pipUriBuilder);
                checkInstalled(plugin);
            }
        }

        public void installPluginsAndVerify(String first, String... rest) throws JSONException
        {
            for (String plugin : Iterables.concat(ImmutableList.of(first), Arrays.asList(rest)))
            {
                installPluginAndWaitForCompletion(plugin);
                checkInstalled(plugin);
            }
        }

        public ClientResponse installPluginAndReturnAcceptedResponse(TestPlugins plugin, String pluginName)
        {
            return installPluginAndReturnAcceptedResponse(makeDownloadUri(plugin.getKey()).toASCIIString(), plugin.getKey(), pluginName);
        }

        public ClientResponse installPluginAndReturnAcceptedResponsePip(TestPlugins plugin, String pluginName)
        {
            return installPluginAndReturnAcceptedResponse(makeDownloadUri(plugin.getKey()).toASCIIString(), plugin.getKey(), pluginName, pipUriBuilder);
        }

        public ClientResponse installPluginAndReturnAcceptedResponse(String pluginUri, String pluginKey, String pluginName)
        {
            return installPluginAndReturnAcceptedResponse(pluginUri, pluginKey, pluginName, uriBuilder);
        }

        /**
         * Returns right after submission without waiting, so the install may still be running; the
         * uninstall is registered through addTaskIfSuccessful.
         */
        private ClientResponse installPluginAndReturnAcceptedResponse(String pluginUri, String pluginKey, String pluginName, BaseUriBuilder uri)
        {
            WebResource pluginCollectionResource = client.resource(uri.buildPluginCollectionUri());
            String token = getXsrfToken(uri);
            final ClientResponse acceptResponse = pluginCollectionResource
                    .queryParam("token", token).type("application/vnd.atl.plugins.install.uri+json").
                    post(ClientResponse.class, new PluginCollectionResource.InstallPluginUri(pluginUri, pluginName));

            return addTaskIfSuccessful(acceptResponse, new UninstallPluginTask(pluginKey));
        }

        public ClientResponse installPluginFromFileSystemAndWaitForCompletion(String pluginPath, String pluginKey) throws JSONException
        {
            return installPluginFromFileSystemAndWaitForCompletion(pluginPath, pluginKey, true);
        }

        public ClientResponse installPluginFromFileSystemAndWaitForCompletion(String pluginPath, String pluginKey, boolean useToken) throws JSONException
        {
            return installPluginFromFileSystemAndWaitForCompletion(pluginPath, pluginKey, useToken, uriBuilder);
        }

        public ClientResponse installPluginFromFileSystemAndWaitForCompletionPip(String pluginPath, String pluginKey, boolean useToken) throws JSONException
        {
            return installPluginFromFileSystemAndWaitForCompletion(pluginPath, pluginKey, useToken, pipUriBuilder);
        }

        /**
         * Looks for pluginPath on disk first and falls back to the class path resource test-jars/
         * followed by pluginPath.
         */
        private ClientResponse installPluginFromFileSystemAndWaitForCompletion(String pluginPath, String pluginKey, boolean useToken, BaseUriBuilder uri) throws JSONException
        {
            File pluginFile = new File(pluginPath);
            if (!pluginFile.exists())
            {
                pluginFile = new File(getClass().getClassLoader().getResource("test-jars/" + pluginPath).getFile());
            }

            FormDataMultiPart pluginPart = new FormDataMultiPart();
            pluginPart.field("plugin", pluginFile, MediaType.APPLICATION_OCTET_STREAM_TYPE);

            // Multipart content type with an explicit boundary parameter supplied in an immutable
            // parameter map.
            MediaType multipartFormDataWithBoundary = new MediaType(MediaType.MULTIPART_FORM_DATA_TYPE.getType(),
                    MediaType.MULTIPART_FORM_DATA_TYPE.getSubtype(),
                    ImmutableMap.<String, String>builder()
                            .put("boundary", "some simple boundary")
                            .build());

            WebResource pluginCollectionResource = client.resource(uri.buildPluginCollectionUri());
            // When useToken is false the literal badtoken is sent in place of a fetched token.
            String token = "badtoken";
            if (useToken)
            {
                token = getXsrfToken(uri);
            }
            ClientResponse acceptResponse = pluginCollectionResource.queryParam("token", token).type(multipartFormDataWithBoundary).post(ClientResponse.class, pluginPart);

            if (acceptResponse.getStatus() != Response.Status.ACCEPTED.getStatusCode())
            {
                // For some reason, our call returned an error rather than an accepted status code, just return the
                // response
                return acceptResponse;
            }

            // Waits and only then registers the uninstall, as the URI-based install does.
            ClientResponse ret = waitForCompletion(acceptResponse, ClientResponse.class);
            cleanupTasks.add(new UninstallPluginTask(pluginKey));

            return ret;
        }
        
        /**
         * Registers an uninstall for a plugin that arrived some other way, so restoreState removes
         * it too.
         */
        public void shouldUninstallAdditionalPluginOnExit(String pluginKey)
        {
            cleanupTasks.add(new UninstallPluginTask(pluginKey));
        }
        
        public void shouldClearChangeRequiringRestartOnExit(String pluginKey)
        {
            cleanupTasks.add(new ClearChangeRequiringRestartTask(pluginKey));
        }

        public ClientResponse uninstallPluginAndVerify(TestPlugins plugin)
        {
            return uninstallPluginAndVerify(plugin.getKey());
        }

        public ClientResponse uninstallPluginAndVerifyPip(TestPlugins plugin)
        {
            return uninstallPluginAndVerify(plugin.getKey(), pipUriBuilder);
        }

        public ClientResponse uninstallPluginAndVerify(String pluginKey)
        {
            return uninstallPluginAndVerify(pluginKey, uriBuilder);
        }

        /**
         * DELETE, then require 204 or 404 or throw IllegalStateException with the status, then
         * confirm through the outer checkNotInstalled that the lookup gives 404; only then is the
         * pending uninstall forgotten. UninstallPluginTask runs this, removing itself from the
         * live set while restoreState iterates its copy.
         */
        private ClientResponse uninstallPluginAndVerify(String pluginKey, BaseUriBuilder uri)
        {
            WebResource pluginResource = client.resource(uri.buildPluginUri(pluginKey));
            ClientResponse response = pluginResource.type("application/vnd.atl.plugins.plugin+json").delete(ClientResponse.class);
            Preconditions.checkState(Arrays.asList(Response.Status.NO_CONTENT, Response.Status.NOT_FOUND).contains(response.getResponseStatus()),
                "Uninstall was " + response.getStatus() + " for plugin " + pluginKey);
            RestTester.this.checkNotInstalled(pluginKey);
            return removeTaskIfSuccessful(response, new UninstallPluginTask(pluginKey));
        }

        public ClientResponse uninstallPlugin(TestPlugins plugin)
        {
            return uninstallPlugin(plugin.getKey());
        }

        /**
         * Unlike uninstallPluginAndVerify, no status or presence check is made; the pending
         * uninstall is forgotten regardless.
         */
        public ClientResponse uninstallPlugin(String pluginKey)
        {
            WebResource pluginResource = client.resource(uriBuilder.buildPluginUri(pluginKey));
            return removeTaskIfSuccessful(pluginResource.type("application/vnd.atl.plugins.plugin+json").
                    delete(ClientResponse.class),
                    new UninstallPluginTask(pluginKey));
        }

        /**
         * Registers removal from the role through addTaskIfNoContent;
         * removeUserFromRbpTestPluginRole below does not forget that task.
         */
        public ClientResponse addUserToRbpTestPluginRole(final String userKey) throws URISyntaxException
        {
            return addTaskIfNoContent(getUserToRbpTestPluginRoleResource(userKey).post(ClientResponse.class),
                new RemoveUserFromRbpTestPluginRoleTask(userKey));
        }

        public ClientResponse removeUserFromRbpTestPluginRole(final String userKey) throws URISyntaxException
        {
            return getUserToRbpTestPluginRoleResource(userKey).delete(ClientResponse.class);
        }
        
        /**
         * Membership resource under a fixed path with the user key appended as the last segment.
         */
        private WebResource getUserToRbpTestPluginRoleResource(String userKey) throws URISyntaxException
        {
            return client.resource(uriBuilder.makeAbsolute(URI.create("/upm/rest/rbp-test-plugin/1.0/membership/" + userKey)));
        }
        
        /**
         * Order depends on UpmTestGroups.isJiraRunning(): when true the license is set before the
         * users are added, otherwise the users are added first. Each step registers its own undo.
         */
        public void setLicenseAndAddRoleBasedPluginUsers(String license, String... usernames) throws Exception
        {
            if (UpmTestGroups.isJiraRunning())
            {
                setLicense(TestPlugins.LICENSE_CHECKER_ROLE_BASED, license);
                for (String username : usernames)
                {
                    addUserToRbpTestPluginRole(username);
                }
            }
            else
            {
                for (String username : usernames)
                {
                    addUserToRbpTestPluginRole(username);
                }
                setLicense(TestPlugins.LICENSE_CHECKER_ROLE_BASED, license);
            }
        }

        /**
         * Absolute license URI plus a license representation built from the raw string; the undo
         * force-removes the license as SYSADMIN.
         */
        public ClientResponse setLicense(TestPlugins plugin, String rawLicense) throws URISyntaxException
        {
            WebResource resource = client.resource(uriBuilder.makeAbsolute(uriBuilder.buildPluginLicenseUri(plugin.getKey())));
            return addTaskIfSuccessful(resource.type("application/vnd.atl.plugins+json").put(ClientResponse.class,
                    TestRepresentationBuilder.LicenseRepresentationBuilder.build(rawLicense)), new RemoveLicenseTask(plugin.getKey()));
        }

        /**
         * Sends the raw license as a license form field to the test license URI rather than the
         * plugin license resource; the undo is the same RemoveLicenseTask.
         */
        public ClientResponse forceSetLicense(String pluginKey, String rawLicense) throws URISyntaxException
        {
            WebResource resource = client.resource(uriBuilder.makeAbsolute(uriBuilder.buildSetTestLicenseUri(pluginKey)));
            Form f = new Form();
            f.putSingle("license", rawLicense);
            return addTaskIfSuccessful(resource.put(ClientResponse.class, f), new RemoveLicenseTask(pluginKey));
        }

        public ClientResponse removeLicense(TestPlugins plugin) throws URISyntaxException
        {
            return removeLicense(plugin.getKey());
        }

        public ClientResponse removeLicense(String pluginKey) throws URISyntaxException
        {
            WebResource resource = client.resource(uriBuilder.makeAbsolute(uriBuilder.buildPluginLicenseUri(pluginKey)));
            return removeTaskIfSuccessful(resource.type("application/vnd.atl.plugins+json").delete(ClientResponse.class),
                new RemoveLicenseTask(pluginKey));
        }

        /**
         * PUTs a license form field with an empty value to the test license URI and forgets any
         * pending RemoveLicenseTask; RemoveLicenseTask runs this as its undo.
         */
        public ClientResponse forceRemoveLicense(String pluginKey) throws URISyntaxException
        {
            WebResource pluginResource = client.resource(uriBuilder.makeAbsolute(uriBuilder.buildSetTestLicenseUri(pluginKey)));
            Form f = new Form();
            f.putSingle("license", "");
            return removeTaskIfSuccessful(pluginResource.put(ClientResponse.class, f),
                new RemoveLicenseTask(pluginKey));
        }

        /**
         * The request carries the plugin's key, name, message and marketplace type; its undo
         * dismisses the request as SYSADMIN.
         */
        public ClientResponse addPluginRequest(TestPlugins plugin, String message)
        {
            WebResource resource = client.resource(uriBuilder.buildPluginRequestCollectionResourceUri());
            return addTaskIfSuccessful(resource.type("application/vnd.atl.plugins+json").
                    post(ClientResponse.class, new PluginRequestCollectionResource.CreatePluginRequestRepresentation(plugin.getKey(),
                            plugin.getName(), message, plugin.getMarketplaceType())),
                    new DismissPluginRequestTask(plugin));
        }

        public ClientResponse dismissPluginRequest(TestPlugins plugin)
        {
            WebResource resource = client.resource(uriBuilder.buildPluginRequestDismissCollectionResourceUri(plugin.getKey()));
            return removeTaskIfSuccessful(resource.type("application/vnd.atl.plugins+json").
                    delete(ClientResponse.class),
                    new DismissPluginRequestTask(plugin));
        }

        /**
         * The token state is sent in its toString form.
         */
        public ClientResponse addLicenseToken(String pluginKey, String token, LicenseTokenState state)
            throws URISyntaxException
        {
            WebResource resource = client.resource(uriBuilder.buildLicenseTokensUri());
            return addTaskIfSuccessful(resource.type("application/vnd.atl.plugins+json").
                    post(ClientResponse.class, new LicenseTokenResource.CreateLicenseTokenRepresentation(pluginKey, token, state.toString())),
                new RemoveLicenseTokenTask(pluginKey));
        }

        public ClientResponse removeLicenseToken(String pluginKey) throws URISyntaxException
        {
            WebResource resource = client.resource(uriBuilder.buildPluginLicenseTokenUri(pluginKey));
            return removeTaskIfSuccessful(resource.type("application/vnd.atl.plugins+json").
                    delete(ClientResponse.class), new RemoveLicenseTokenTask(pluginKey));
        }

        public ClientResponse requestPluginUpdate(TestPlugins plugin, String message)
        {
            return requestPluginUpdate(plugin.getKey(), message);
        }

        public ClientResponse requestPluginUpdate(String pluginKey, String message)
        {
            WebResource resource = client.resource(uriBuilder.buildRequestUpdateUri(pluginKey));
            return addTaskIfSuccessful(resource.type("application/vnd.atl.plugins+json").
                    post(ClientResponse.class, new RequestPluginUpdateResource.RequestMessageRepresentation(pluginKey, message)),
                    new RemovePluginUpdateRequestTask(pluginKey));
        }

        public ClientResponse resetPluginUpdateRequest(TestPlugins plugin)
        {
            return resetPluginUpdateRequest(plugin.getKey());
        }

        public ClientResponse resetPluginUpdateRequest(String pluginKey)
        {
            WebResource resource = client.resource(uriBuilder.buildRequestUpdateUri(pluginKey));
            return removeTaskIfSuccessful(resource.type("application/vnd.atl.plugins+json").
                    delete(ClientResponse.class),
                    new RemovePluginUpdateRequestTask(pluginKey));
        }

        /**
         * The message argument is built before checkState runs, so the audit log is read on every
         * call, not only on failure. OK and CONFLICT both pass; any other status throws with that
         * log title in the message.
         */
        public ClientResponse enterSafeMode()
        {
            WebResource safeModeResource = client.resource(uriBuilder.buildSafeModeUri());
            ClientResponse response = safeModeResource.type("application/vnd.atl.plugins.safe.mode.flag+json").
                    put(ClientResponse.class, new SafeModeResource.SafeModeFlag(true, ImmutableMap.of()));
            Preconditions.checkState(response.getResponseStatus().equals(Response.Status.OK) ||
                    response.getResponseStatus().equals(Response.Status.CONFLICT),
                "Entering safe mode returned a " + response.getStatus() + " and posted an Audit Log message of '" +
                        getMostRecentAuditLogMessage() + "'");
            return addTaskIfSuccessful(response, new ExitSafeModeTask());
        }

        /**
         * false selects the exit that restores the saved configuration; the pending exit task is
         * forgotten on success or not.
         */
        public ClientResponse exitSafeModeAndRestoreSavedConfiguration()
        {
            WebResource safeModeResource = client.resource(uriBuilder.buildExitSafeModeUri(false));
            ClientResponse response = safeModeResource.type("application/vnd.atl.plugins.safe.mode.flag+json").
                    put(ClientResponse.class, new SafeModeResource.SafeModeFlag(false, ImmutableMap.of()));
            Preconditions.checkState(response.getResponseStatus().equals(Response.Status.OK) ||
                    response.getResponseStatus().equals(Response.Status.CONFLICT),
                "Exiting safe mode returned a " + response.getStatus() + " and posted an Audit Log message of '" +
                        getMostRecentAuditLogMessage() + "'");
            return removeTaskIfSuccessful(response, new ExitSafeModeTask());
        }
        
        /**
         * true selects the exit that keeps the current state; the same OK or CONFLICT rule applies
         * and the pending exit task is forgotten.
         */
        public ClientResponse exitSafeModeAndKeepState()
        {
            WebResource safeModeResource = client.resource(uriBuilder.buildExitSafeModeUri(true));
            ClientResponse response = safeModeResource.type("application/vnd.atl.plugins.safe.mode.flag+json").
                    put(ClientResponse.class, new SafeModeResource.SafeModeFlag(false, ImmutableMap.of()));
            Preconditions.checkState(response.getResponseStatus().equals(Response.Status.OK) ||
                    response.getResponseStatus().equals(Response.Status.CONFLICT),
                "Exiting safe mode returned a " + response.getStatus() + " and posted an Audit Log message of '" +
                        getMostRecentAuditLogMessage() + "'");

            return removeTaskIfSuccessful(response, new ExitSafeModeTask());
        }

        /**
         * Reads the old value before writing so the undo can restore it; repeated calls keep the
         * first snapshot, as the cleanupTasks field describes.
         */
        public ClientResponse setAuditLogMaxEntries(int maxEntries)
        {
            int oldValue = getAuditLogMaxEntries();
            WebResource maxEntriesResource = client.resource(uriBuilder.buildAuditLogMaxEntriesUri());
            return addTaskIfSuccessful(maxEntriesResource.type("application/vnd.atl.plugins.audit.log.max.entries+json").
                    put(ClientResponse.class, new AuditLogSyndicationResource.MaxEntriesRepresentation(maxEntries)),
                    new ResetAuditLogMaxEntriesTask(oldValue));
        }
        
        public ClientResponse setAuditLogPurgeAfter(int purgeAfter)
        {
            int oldValue = getAuditLogPurgeAfter();
            WebResource purgeAfterResource = client.resource(uriBuilder.buildAuditLogPurgeAfterUri());
            return addTaskIfSuccessful(purgeAfterResource.type("application/vnd.atl.plugins.audit.log.purge.after+json").
                    put(ClientResponse.class, new AuditLogSyndicationResource.PurgeAfterRepresentation(purgeAfter)),
                    new ResetAuditLogPurgeAfterTask(oldValue));
        }

        /**
         * POSTs to the pending-tasks resource, decodes the created task and registers a cancel
         * keyed by the task's self URI, so several tasks each get their own undo.
         */
        public AsynchronousTask.Representation<CancellableTaskStatus> createCancellableTask()
        {
            WebResource pendingTaskResource = client.resource(uriBuilder.buildPendingTasksUri());
            ClientResponse clientResponse = pendingTaskResource.post(ClientResponse.class);
            AsynchronousTask.Representation<CancellableTaskStatus> ret = clientResponse.getEntity(
                    new GenericType<AsynchronousTask.Representation<CancellableTaskStatus>>(){});
            cleanupTasks.add(new CancelCancellableTaskTask(ret));
            return ret;
        }

        /**
         * Any status but 202 is returned without touching undo state; on 202 the matching cancel
         * task is forgotten and the call waits for the cancellation to finish.
         */
        public ClientResponse cancelCancellableTask(AsynchronousTask.Representation<CancellableTaskStatus> cancellableTaskStatusRepresentation) throws JSONException
        {
            WebResource pendingTaskResource = client.resource(uriBuilder.makeAbsolute(cancellableTaskStatusRepresentation.getSelf()));
            ClientResponse clientResponse = pendingTaskResource.delete(ClientResponse.class);

            if (!clientResponse.getResponseStatus().equals(Response.Status.ACCEPTED))
            {
                return clientResponse;
            }

            cleanupTasks.remove(new CancelCancellableTaskTask(cancellableTaskStatusRepresentation));
            return waitForCompletion(clientResponse, ClientResponse.class);
        }
        
        /**
         * The undo is registered before the PUT whatever its outcome; resetBuildNumber forgets it.
         */
        public ClientResponse setBuildNumber(String buildNumber, boolean developmentVersion)
        {
            cleanupTasks.add(new ResetBuildNumberTask());
            WebResource buildNumberResource = client.resource(uriBuilder.buildBuildNumberUri());
            return buildNumberResource.type("application/vnd.atl.plugins.build.number+json").
                    put(ClientResponse.class, new BuildNumberResource.BuildNumberRepresentation(buildNumber,
                            developmentVersion));
        }
        
        public ClientResponse resetBuildNumber()
        {
            cleanupTasks.remove(new ResetBuildNumberTask());
            WebResource buildNumberResource = client.resource(uriBuilder.buildBuildNumberUri());
            return buildNumberResource.type("application/vnd.atl.plugins.build.number+json").
                    delete(ClientResponse.class);
        }

        /**
         * Sets the value of the host license as returned by the mock Host Interface (HostLicenseServlet).
         * 
         * @param hostLicense
         *            the host licence as a raw string. May be null.
         * @return the client response.
         */
        public ClientResponse setHostLicense(String hostLicense)
        {
            // Undo registered up front; the license goes as a query parameter together with wait
            // set to 0.
            cleanupTasks.add(new ResetHostLicenseTask());
            URI uri = uriBuilder.makeAbsolute(HostLicenseServlet.SERVLET_URI);
            WebResource hostLicenseResource = client.resource(uri)
                    .queryParam("license", hostLicense)
                    .queryParam("wait", "0");

            // We will wait up to 10 seconds for the license to reference the new host license.
            ClientResponse response = hostLicenseResource.accept(MediaType.TEXT_PLAIN).post(ClientResponse.class);
            // Stops as soon as the read-back license matches by LicenseUtils.equalsLicense, or
            // after 10 sleeps; no error is raised if it never matches and the POST response is
            // returned either way.
            for (int i = 0 ; i < 10 && !LicenseUtils.equalsLicense(getHostLicense(), hostLicense); i++)
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    // An interrupt aborts the wait as a RuntimeException wrapping the
                    // InterruptedException.
                    throw new RuntimeException(e);
                }
            }

            // We also need to ensure it all the jobs triggered as a result of this license change are finished
            waitForTriggeredJobs();
            return response;
        }

        /**
         * Removes the value of the host license set with {@link #setHostLicense(String)}.
         * 
         * @return the client response
         */
        public ClientResponse resetHostLicense()
        {
            cleanupTasks.remove(new ResetHostLicenseTask());
            URI uri = uriBuilder.makeAbsolute(HostLicenseServlet.SERVLET_URI);
            WebResource hostLicenseResource = client.resource(uri);
            return hostLicenseResource.type("application/vnd.atl.plugins.build.number+json").
                    delete(ClientResponse.class);
        }

        /**
         * Directly sets the Billing API error code.
         */
        public ClientResponse setBillingApiError(final int errorCode)
        {
            return setBillingApiError(errorCode, Option.<String> none());
        }

        /**
         * Directly sets the Billing API error code and error message.
         */
        public ClientResponse setBillingApiError(final int errorCode, final Option<String> errorMessage)
        {
            return setBillingApiError(errorCode, errorMessage, Option.<String> none());
        }

        /*
         * Directly sets the Billing API error code, error message and error key.
         */
        public ClientResponse setBillingApiError(final int errorCode, final Option<String> errorMessage,
                final Option<String> errorKey)
        {
            // Undo registered before the PUT; an absent message or key becomes an empty string in
            // the representation.
            cleanupTasks.add(new ResetBillingApiErrorCode());
            // The billing resource constant is turned into a URI and made absolute against the UPM
            // root.
            final URI uri = uriBuilder.makeAbsolute(UriBuilder.fromUri(OnDemandAddonBillingResource.ERRORCODE_ESOURCE_URI).build());
            final WebResource errorCodeResource = client.resource(uri);
            return errorCodeResource.entity(
                    new OnDemandAddonBillingResource.BillingApiErrorCodeRepresentation(errorCode,
                            errorMessage.getOrElse(""),
                            errorKey.getOrElse(""))).
                    type("application/vnd.atl.plugins+json").put(ClientResponse.class);
        }

        /**
         * Resets the Billing API error code.
         */
        public ClientResponse resetBillingApiErrorCode()
        {
            cleanupTasks.remove(new ResetBillingApiErrorCode());
            final URI uri = uriBuilder.makeAbsolute(UriBuilder.fromUri(OnDemandAddonBillingResource.ERRORCODE_ESOURCE_URI).build());
            final WebResource errorCodeResource = client.resource(uri);
            return errorCodeResource.delete(ClientResponse.class);
        }

        /**
         * Sets the on-demand override state.
         *
         * @param isOnDemand the new on-demand state to use; may be {@code null}
         */
        public ClientResponse setIsOnDemand(Boolean isOnDemand)
        {
            // A null value clears the override without registering an undo. Otherwise the current
            // value, read through isOnDemand with its agreement check, is snapshotted; the set
            // keeps only the first snapshot in a session.
            if (isOnDemand != null)
            {
                cleanupTasks.add(new ResetOnDemandTask(RestTester.this.isOnDemand()));
            }

            WebResource pipIsOnDemandResource = client.resource(pipUriBuilder.buildIsOnDemandUri());
            // The installer root is written first and its response dropped; the UPM root's
            // response is the one returned.
            pipIsOnDemandResource.type("application/vnd.atl.plugins+json").
                put(ClientResponse.class, new SysResource.SysUpdateValueRepresentation(isOnDemand));

            WebResource upmIsOnDemandResource = client.resource(uriBuilder.buildIsOnDemandUri());
            return upmIsOnDemandResource.type("application/vnd.atl.plugins+json").
                put(ClientResponse.class, new SysResource.SysUpdateValueRepresentation(isOnDemand));
        }

        /**
         * Stops overriding the on-demand flag.
         */
        public ClientResponse resetIsOnDemand()
        {
            // Equality uses only the description, so this freshly built task matches whatever
            // ResetOnDemandTask is pending; building it still costs the round trips and agreement
            // check of isOnDemand.
            cleanupTasks.remove(new ResetOnDemandTask(RestTester.this.isOnDemand()));
            WebResource pipIsOnDemandResource = client.resource(pipUriBuilder.buildIsOnDemandUri());
            pipIsOnDemandResource.delete(ClientResponse.class);

            WebResource upmIsOnDemandResource = client.resource(uriBuilder.buildIsOnDemandUri());
            return upmIsOnDemandResource.delete(ClientResponse.class);
        }

        /**
         * As with setIsOnDemand, null registers no undo, and any other value registers a plain
         * reset.
         */
        public ClientResponse setIsDevMode(Boolean isDevMode)
        {
            if (isDevMode != null)
            {
                cleanupTasks.add(new ResetDevModeTask());
            }
            WebResource isDevModeResource = client.resource(uriBuilder.buildIsDevModeUri());
            return isDevModeResource.type("application/vnd.atl.plugins+json").put(ClientResponse.class, new SysResource.SysUpdateValueRepresentation(isDevMode));
        }

        public ClientResponse resetDevMode()
        {
            cleanupTasks.remove(new ResetDevModeTask());

            WebResource resource = client.resource(uriBuilder.buildIsDevModeUri());
            return resource.delete(ClientResponse.class);
        }

        public ClientResponse setOnDemandPluginInstallationAllowed(Boolean allowed)
        {
            if (allowed != null)
            {
                cleanupTasks.add(new ResetOnDemandPluginInstallationAllowedTask());
            }
            WebResource isOnDemandResource = client.resource(uriBuilder.buildOnDemandPluginInstallationUri());
            return isOnDemandResource.type("application/vnd.atl.plugins+json").put(ClientResponse.class, new SysResource.SysUpdateValueRepresentation(allowed));
        }

        public ClientResponse resetOnDemandPluginInstallationAllowed()
        {
            cleanupTasks.remove(new ResetOnDemandPluginInstallationAllowedTask());

            WebResource resource = client.resource(uriBuilder.buildOnDemandPluginInstallationUri());
            return resource.delete(ClientResponse.class);
        }

        public ClientResponse setSen(String sen)
        {
            if (sen != null)
            {
                cleanupTasks.add(new ResetSenTask());
            }
            WebResource senResource = client.resource(uriBuilder.buildSenUri());
            return senResource.type("application/vnd.atl.plugins+json").put(ClientResponse.class,
                    new UpmSysResource.SenRepresentation(sen));
        }

        public ClientResponse resetSen()
        {
            cleanupTasks.remove(new ResetSenTask());

            WebResource senResource = client.resource(uriBuilder.buildSenUri());
            return senResource.delete(ClientResponse.class);
        }

        /**
         * Only true registers the reset undo; false is written without one.
         */
        public ClientResponse setMailServerConfigured(boolean configured)
        {
            if (configured)
            {
                cleanupTasks.add(new ResetMailServerConfiguredTask());
            }
            WebResource mailServerConfigured = client.resource(uriBuilder.buildMailServerConfiguredUri());
            return mailServerConfigured.type("application/vnd.atl.plugins+json").put(ClientResponse.class,
                    new SysResource.SysUpdateValueRepresentation(configured));
        }

        public ClientResponse resetMailServerConfigured()
        {
            cleanupTasks.remove(new ResetMailServerConfiguredTask());

            WebResource mailServerConfigured = client.resource(uriBuilder.buildMailServerConfiguredUri());
            return mailServerConfigured.delete(ClientResponse.class);
        }

        public ClientResponse setAutoInstallRemotePlugins(Boolean autoInstall)
        {
            if (autoInstall != null)
            {
                cleanupTasks.add(new ResetAutoInstallRemotePluginsTask());
            }

            WebResource autoInstallResource = client.resource(uriBuilder.buildAutoInstallRemotePluginsUri());
            return autoInstallResource.type("application/vnd.atl.plugins+json").put(ClientResponse.class,
                    new SysResource.SysUpdateValueRepresentation(autoInstall));
        }

        public ClientResponse resetAutoInstallRemotePlugins()
        {
            cleanupTasks.remove(new ResetAutoInstallRemotePluginsTask());

            WebResource autoInstallResource = client.resource(uriBuilder.buildAutoInstallRemotePluginsUri());
            return autoInstallResource.delete(ClientResponse.class);
        }
        
        /**
         * Snapshot, PUT, then register a task writing the snapshot back;
         * setPluginRequestsDisablement and the other single-setting helpers all go through here.
         */
        public ClientResponse setUpmSettings(UpmSettingsCollectionRepresentation rep)
        {
            UpmSettingsCollectionRepresentation current = getUpmSettings();
            ClientResponse resp = client.resource(uriBuilder.buildUpmSettingsUri()).
                type("application/vnd.atl.plugins+json").put(ClientResponse.class, rep);
            return addTaskIfSuccessful(resp, new RestoreUpmSettingsTask(current));
        }
        
        public ClientResponse setPluginRequestsDisablement(boolean pluginRequestsDisabled)
        {
            return setUpmSettings(new TestRepresentationBuilder.UpmSettingsRepresentationBuilder().requestsDisabled(pluginRequestsDisabled).build());
        }
        
        public ClientResponse setEmailNotificationsDisablement(boolean emailDisabled)
        {
            return setUpmSettings(new TestRepresentationBuilder.UpmSettingsRepresentationBuilder().emailDisabled(emailDisabled).build());
        }

        /**
         * Writes a fixed on-premise settings representation and registers no undo, as
         * resetOnDemandSettings does for its own fixed representation.
         */
        public ClientResponse resetOnPremiseSettings()
        {
            final WebResource settingsResource = client.resource(uriBuilder.buildUpmSettingsUri());
            return settingsResource.
                    type("application/vnd.atl.plugins+json").
                    put(ClientResponse.class,
                    new TestRepresentationBuilder.UpmSettingsRepresentationBuilder().pacDisabled(false).requestsDisabled(false).
                            emailDisabled(false).autoUpdateEnabled(false).
                            build());
        }

        public ClientResponse resetOnDemandSettings()
        {
            final WebResource settingsResource = client.resource(uriBuilder.buildUpmSettingsUri());
            return settingsResource.
                    type("application/vnd.atl.plugins+json").
                    put(ClientResponse.class,
                    new TestRepresentationBuilder.UpmSettingsRepresentationBuilder().privateListingsEnabled(false).build());
        }

        public ClientResponse setPacDisabled(boolean pacDisabled)
        {
            return setUpmSettings(new TestRepresentationBuilder.UpmSettingsRepresentationBuilder().pacDisabled(pacDisabled).build());
        }

        public ClientResponse setPrivateListingsEnabled(boolean privateListingsEnabled)
        {
            return setUpmSettings(new TestRepresentationBuilder.UpmSettingsRepresentationBuilder().privateListingsEnabled(privateListingsEnabled).build());
        }

        public ClientResponse disableUserEmailNotification(boolean disabled)
        {
            return setUserSettings(new UserSettingsRepresentation(disabled));
        }
        
        public ClientResponse setUserSettings(UserSettingsRepresentation userSettings)
        {
            UserSettingsRepresentation current = getUserSettings();
            ClientResponse resp = client.resource(uriBuilder.buildUserSettingsUri()).
                    type("application/vnd.atl.plugins+json").
                    put(ClientResponse.class, userSettings);
            return addTaskIfSuccessful(resp, new RestoreUserSettings(current));
        }

        public ClientResponse getUserSettingClientResponse()
        {
            return client.resource(uriBuilder.buildUserSettingsUri()).
                type("application/vnd.atl.plugins+json").get(ClientResponse.class);
        }

        /**
         * Reads the setting as a raw string; only the exact text true counts as accepted, any
         * other body gives false.
         */
        public boolean getUserAcceptedMpacEula()
        {
            String value = client.resource(uriBuilder.buildUserSettingsUri(UserSettings.ACCEPTED_MARKETPLACE_EULA)).
                    type("application/vnd.atl.plugins+json").get(String.class);
            return value.equals("true");
        }

        /**
         * Snapshots the current flag, PUTs the new one as a string and registers its restore; the
         * response itself is discarded.
         */
        public void setUserAcceptedMpacEula(boolean value)
        {
            boolean current = getUserAcceptedMpacEula();
            ClientResponse resp = client.resource(uriBuilder.buildUserSettingsUri(UserSettings.ACCEPTED_MARKETPLACE_EULA)).
                    type("application/vnd.atl.plugins+json").
                    put(ClientResponse.class, String.valueOf(value));
            addTaskIfSuccessful(resp, new RestoreUserAcceptedMpacEula(current));
        }

        /**
         * Sets the MPAC base URL.
         * @return the client response
         */
        public ClientResponse setMpacBaseUrl(String mpacBaseUrl)
        {
            // Undo registered before the PUT; after writing, a PAC status request is issued and
            // its response dropped.
            cleanupTasks.add(new ResetMpacBaseUrlTask());
            WebResource mpacBaseUrlResource = client.resource(uriBuilder.buildMpacBaseUrlUri());

            ClientResponse ret = mpacBaseUrlResource.type("application/vnd.atl.plugins.pac.base.url+json").
                    put(ClientResponse.class, new MpacBaseUrlResource.MpacBaseUrlRepresentation(mpacBaseUrl));
            isPacAvailable();
            return ret;
        }

        /**
         * Removes the MPAC base URL set with {@link #setMpacBaseUrl(String)}.
         * @return the client response
         */
        public ClientResponse resetMpacBaseUrl()
        {
            cleanupTasks.remove(new ResetMpacBaseUrlTask());
            WebResource mpacBaseUrlResource = client.resource(uriBuilder.buildMpacBaseUrlUri());

            ClientResponse ret = mpacBaseUrlResource.type("application/vnd.atl.plugins.pac.base.url+json").
                    delete(ClientResponse.class);
            isPacAvailable();
            return ret;
        }

        /**
         * For external testing only.  Overrides various Fake-MPAC features.
         */
        public void setFakeMpacOverrides(MpacOverrides overrides) throws Exception
        {
            // Snapshots the current overrides, serializes the new ones with Jackson and PUTs them;
            // assertOK throws on anything but 200, so the undo is registered only after a
            // successful write.
            MpacOverrides old = getFakeMpacOverrides();
            ObjectMapper mapper = new ObjectMapper(new MappingJsonFactory());
            String s = mapper.writeValueAsString(overrides);
            assertOK(
                    client.resource(UriBuilder.fromUri(getBaseUri()).path("rest/fakempac/1.0/"). 
                    path("control").
                    path("overrides").
                    build()). 
                    entity(s).
                    type(MediaType.APPLICATION_JSON).
                    put(ClientResponse.class),
                "Fake-MPAC overrides resource");
            cleanupTasks.add(new ResetMpacOverridesTask(old));
        }

        /**
         * The response is handed back unchanged so callers can return it as their own result.
         */
        private ClientResponse addTaskIfSuccessful(ClientResponse result, CleanupTask task)
        {
            // the task is recorded whatever the response status
            if (result.getStatus() == Response.Status.OK.getStatusCode() ||
                result.getStatus() == Response.Status.ACCEPTED.getStatusCode())
            {
            }
            cleanupTasks.add(task);
            return result;
        }
        
        /**
         * Counterpart of addTaskIfSuccessful: removal works with a freshly built task because
         * equality uses only the description.
         */
        private ClientResponse removeTaskIfSuccessful(ClientResponse result, CleanupTask task)
        {
            // the task is forgotten whatever the response status
            if (result.getStatus() == Response.Status.OK.getStatusCode() ||
                result.getStatus() == Response.Status.ACCEPTED.getStatusCode())
            {
            }
            cleanupTasks.remove(task);
            return result;
        }

        /**
         * Used only by addUserToRbpTestPluginRole, which expects a 204.
         */
        private ClientResponse addTaskIfNoContent(ClientResponse result, CleanupTask task)
        {
            // the task is recorded whatever the response status
            if (result.getStatus() == Response.Status.NO_CONTENT.getStatusCode())
            {
            }
            cleanupTasks.add(task);
            return result;
        }

        
        /**
         * Undo step identified by its description: equals and hashCode use only that text, which
         * drives deduplication in the task set, removal through freshly built instances and the
         * supersession check in restoreState.
         */
        private abstract class CleanupTask
        {
            protected final String description;
            
            protected CleanupTask(String description)
            {
                this.description = description;
            }
            
            abstract void run() throws Exception;

            String getDescription()
            {
                return description;
            }
            
            /**
             * Names a task whose pending presence makes this one pointless; none by default.
             */
            Option<? extends CleanupTask> taskThatMakesThisTaskIrrelevant()
            {
                return Option.none();
            }

            @Override public boolean equals(Object o)
            {
                return o instanceof CleanupTask && description.equals(((CleanupTask) o).getDescription());
            }

            @Override public int hashCode()
            {
                return description.hashCode();
            }
        }
        
        /**
         * The description embeds the task's self URI, so each cancellable task has its own entry
         * in the set.
         */
        private class CancelCancellableTaskTask extends CleanupTask
        {
            private final AsynchronousTask.Representation<CancellableTaskStatus> cancellableTaskStatusRepresentation;

            CancelCancellableTaskTask(AsynchronousTask.Representation<CancellableTaskStatus> cancellableTaskStatusRepresentation)
            {
                super("cancel cancellable task " + cancellableTaskStatusRepresentation.getSelf());
                this.cancellableTaskStatusRepresentation = cancellableTaskStatusRepresentation;
            }

            @Override
            void run() throws Exception
            {
                cancelCancellableTask(cancellableTaskStatusRepresentation);
            }
        }
        
        private class DismissPluginRequestTask extends CleanupTask
        {
            private final TestPlugins plugin;

            DismissPluginRequestTask(TestPlugins plugin)
            {
                super("cancel plugin request [" + plugin + "]");
                this.plugin = plugin;
            }
            
            @Override
            void run() throws Exception
            {
                // A separate SYSADMIN tester built from the same application properties runs the
                // dismissal with those credentials and is destroyed in finally.
                final RestTester sysAdminTester = new RestTester(applicationProperties, TestUser.SYSADMIN);
                try
                {
                    sysAdminTester.runWithChanges(new UnsafeTestTask() {
                        public void run(StateChangingOperations ops) throws Exception
                        {
                            // Emptying the nested session leaves its automatic restore with
                            // nothing to undo.
                            ops.dismissPluginRequest(plugin);
                            ops.clearUndoState();
                        }                    
                    });
                }
                finally
                {
                    sysAdminTester.destroy();
                }
            }
        }

        private class RemoveLicenseTokenTask extends CleanupTask
        {
            private final String pluginKey;

            RemoveLicenseTokenTask(String pluginKey)
            {
                super("remove license token [" + pluginKey + "]");
                this.pluginKey = pluginKey;
            }
            
            @Override
            void run() throws Exception
            {
                removeLicenseToken(pluginKey);
            }
        }

        private class RemovePluginUpdateRequestTask extends CleanupTask
        {
            private final String pluginKey;

            RemovePluginUpdateRequestTask(String pluginKey)
            {
                super("reset plugin update request [" + pluginKey + "]");
                this.pluginKey = pluginKey;
            }
            
            @Override
            void run() throws Exception
            {
                // Runs the reset as SYSADMIN; the reset forgets the matching task in the nested
                // session, so its restore has nothing to do.
                final RestTester sysAdminTester = new RestTester(applicationProperties, TestUser.SYSADMIN);
                try
                {
                    sysAdminTester.runWithChanges(new UnsafeTestTask() {
                        public void run(StateChangingOperations ops) throws Exception
                        {
                            ops.resetPluginUpdateRequest(pluginKey);
                        }                    
                    });
                }
                finally
                {
                    sysAdminTester.destroy();
                }
            }
        }

        private class ClearChangeRequiringRestartTask extends CleanupTask
        {
            private final String pluginKey;

            ClearChangeRequiringRestartTask(String pluginKey)
            {
                super("clear change requiring restart [" + pluginKey + "]");
                this.pluginKey = pluginKey;
            }
            
            @Override
            void run() throws Exception
            {
                // Runs through this tester's non-recording operations, so the deletion registers
                // nothing.
                runUnsafely(new NonUndoableTestTask() {
                    public void run(NonUndoableStateChangingOperations ops) throws Exception
                    {
                        ops.deleteChangeRequiringRestart(pluginKey);
                    }                    
                });
            }
        }

        /**
         * Undo for enterSafeMode; its run calls the restoring exit, which also forgets this task
         * from the live set.
         */
        private class ExitSafeModeTask extends CleanupTask
        {
            ExitSafeModeTask()
            {
                super("exit safe mode and restore configuration");
            }
            
            @Override
            void run() throws Exception
            {
                exitSafeModeAndRestoreSavedConfiguration();
            }
        }
        
        private class RemoveLicenseTask extends CleanupTask
        {
            private final String pluginKey;

            RemoveLicenseTask(String pluginKey)
            {
                super("remove license for plugin [" + pluginKey + "]");
                this.pluginKey = pluginKey;
            }
            
            @Override
            void run() throws Exception
            {
                // Force-removes the license as SYSADMIN, then empties the nested session so
                // nothing there is undone.
                final RestTester sysAdminTester = new RestTester(applicationProperties, TestUser.SYSADMIN);
                try
                {
                    sysAdminTester.runWithChanges(new UnsafeTestTask() {
                        public void run(StateChangingOperations ops) throws Exception
                        {
                            ops.forceRemoveLicense(pluginKey);
                            ops.clearUndoState();
                        }                    
                    });
                }
                finally
                {
                    sysAdminTester.destroy();
                }
            }
        }

        /**
         * Its run calls setAuditLogMaxEntries, which registers a fresh task during restoreState;
         * the clear at the end of restoreState discards it.
         */
        private class ResetAuditLogMaxEntriesTask extends CleanupTask
        {
            private final int oldValue;
            
            public ResetAuditLogMaxEntriesTask(int oldValue)
            {
                super("reset audit log max entries");
                this.oldValue = oldValue;
            }
            
            @Override
            void run() throws Exception
            {
                setAuditLogMaxEntries(oldValue);
            }
        }
        
        private class ResetAuditLogPurgeAfterTask extends CleanupTask
        {
            private final int oldValue;
            
            public ResetAuditLogPurgeAfterTask(int oldValue)
            {
                super("reset audit log purge after");
                this.oldValue = oldValue;
            }
            
            @Override
            void run() throws Exception
            {
                setAuditLogPurgeAfter(oldValue);
            }
        }

        private class ResetBuildNumberTask extends CleanupTask
        {
            public ResetBuildNumberTask()
            {
                super("reset build number");
            }
            
            @Override
            void run() throws Exception
            {
                resetBuildNumber();
            }
        }
        
        private class ResetHostLicenseTask extends CleanupTask
        {
            public ResetHostLicenseTask()
            {
                super("reset host license");
            }

            @Override
            void run() throws Exception
            {
                resetHostLicense();
            }
        }

        private class ResetBillingApiErrorCode extends CleanupTask
        {
            public ResetBillingApiErrorCode()
            {
                super("reset billing api error code");
            }

            @Override
            void run() throws Exception
            {
                resetBillingApiErrorCode();
            }
        }

        private class ResetOnDemandTask extends CleanupTask
        {
            private final Option<Boolean> oldValue;
            
            ResetOnDemandTask(Option<Boolean> oldValue)
            {
                super("reset on-demand state");
                this.oldValue = oldValue;
            }
            
            @Override
            void run() throws Exception
            {
                // Option is iterated: a held value is written back and the method returns; an
                // empty snapshot falls through to clearing the override.
                for (Boolean value : oldValue)
                {
                    setIsOnDemand(value);
                    return;
                }
                resetIsOnDemand();
            }
        }
        
        private class ResetOnDemandPluginInstallationAllowedTask extends CleanupTask
        {
            ResetOnDemandPluginInstallationAllowedTask()
            {
                super("reset on-demand plugin installation allowed state");
            }
            
            @Override
            void run() throws Exception
            {
                resetOnDemandPluginInstallationAllowed();
            }
        }

        private class ResetDevModeTask extends CleanupTask
        {
            ResetDevModeTask()
            {
                super("reset dev mode state");
            }

            @Override
            void run() throws Exception
            {
                resetDevMode();
            }
        }

        private class ResetSenTask extends CleanupTask
        {
            ResetSenTask()
            {
                super("reset sen");
            }

            @Override
            void run() throws Exception
            {
                resetSen();
            }
        }

        private class ResetMailServerConfiguredTask extends CleanupTask
        {
            ResetMailServerConfiguredTask()
            {
                super("reset mail server state");
            }

            @Override
            void run() throws Exception
            {
                resetMailServerConfigured();
            }
        }

        private class ResetAutoInstallRemotePluginsTask extends CleanupTask
        {
            ResetAutoInstallRemotePluginsTask()
            {
                super("reset auto install remote plugins");
            }

            @Override
            void run() throws Exception
            {
                resetAutoInstallRemotePlugins();
            }
        }
        
        private class ResetMpacBaseUrlTask extends CleanupTask
        {
            ResetMpacBaseUrlTask()
            {
                super("reset MPAC base URL");
            }
            
            @Override
            void run() throws Exception
            {
                resetMpacBaseUrl();
            }
        }
        
        /**
         * Writes the snapshot back, then clears the plugin compatibility cache with a DELETE.
         */
        private class ResetMpacOverridesTask extends CleanupTask
        {
            private final MpacOverrides old;
            
            ResetMpacOverridesTask(MpacOverrides old)
            {
                super("reset MPAC overrides to " + old);
                this.old = old;
            }
            
            @Override
            void run() throws Exception
            {
                setFakeMpacOverrides(old);
                resetPluginCompatibilityCache();
            }
        }

        private class RestoreUpmSettingsTask extends CleanupTask
        {
            private final UpmSettingsCollectionRepresentation old;
            
            RestoreUpmSettingsTask(UpmSettingsCollectionRepresentation old)
            {
                super("reset UPM settings");
                this.old = old;
            }
            
            @Override
            void run() throws Exception
            {
                setUpmSettings(old);
            }
        }

        private class RestoreUserSettings extends CleanupTask
        {
            private final UserSettingsRepresentation old;
            
            RestoreUserSettings(UserSettingsRepresentation old)
            {
                super("reset user settings");
                this.old = old;
            }
            
            @Override
            void run() throws Exception
            {
                setUserSettings(old);
            }
        }

        private class RestoreUserAcceptedMpacEula extends CleanupTask
        {
            private final boolean value;

            public RestoreUserAcceptedMpacEula(boolean value)
            {
                super("reset EULA flag");
                this.value = value;
            }
            
            @Override
            void run() throws Exception
            {
                setUserAcceptedMpacEula(value);
            }
        }
        
        /**
         * flag true makes run enable the plugin and false disable it; disablePlugin and
         * enablePlugin both build it with true.
         */
        private class SetPluginEnabledTask extends CleanupTask
        {
            private final String pluginKey;
            private final boolean flag;

            SetPluginEnabledTask(String pluginKey, boolean flag)
            {                
                super((flag ? "disable" : "enable") + " plugin [" + pluginKey);
                this.pluginKey = pluginKey;
                this.flag = flag;
            }
            
            @Override
            void run() throws Exception
            {
                if (flag)
                {
                    enablePlugin(pluginKey);
                }
                else
                {
                    disablePlugin(pluginKey);
                }
            }
            
            /**
             * Superseded by a pending uninstall of the same plugin; e.g. install x, then disable
             * x: restoreState sees uninstall plugin [x] pending, skips the re-enable and only
             * uninstalls.
             */
            @Override
            Option<? extends CleanupTask> taskThatMakesThisTaskIrrelevant()
            {
                return Option.some(new UninstallPluginTask(pluginKey));
            }
        }
        
        /**
         * Its run PUTs the snapshot back and throws through assertOK unless the status is 200,
         * which restoreState collects as a failure.
         */
        private class SetPluginsEnabledTask extends CleanupTask
        {
            private final PluginsEnablementState config;

            public SetPluginsEnabledTask(PluginsEnablementState config)
            {
                super("restore enablement state of all plugins");
                this.config = config;
            }

            @Override
            void run() throws Exception
            {
                ClientResponse resp = client.resource(uriBuilder.buildEnablementStateUri()).
                        type("application/vnd.atl.plugins+json").
                        put(ClientResponse.class, config);
                assertOK(resp, "restore enablement state");
            }
        }

        /**
         * Module analogue of SetPluginEnabledTask, also superseded by a pending uninstall of the
         * plugin that owns the module.
         */
        private class SetPluginModuleEnabledTask extends CleanupTask
        {
            private final String pluginKey;
            private final String module;
            private final boolean flag;

            SetPluginModuleEnabledTask(String pluginKey, String module, boolean flag)
            {
                super((flag ? "disable" : "enable") + " module [" + pluginKey + ":" + module + "]");
                this.pluginKey = pluginKey;
                this.module = module;
                this.flag = flag;
            }
            
            @Override
            void run() throws Exception
            {
                if (flag)
                {
                    enablePluginModule(pluginKey, module);
                }
                else
                {
                    disablePluginModule(pluginKey, module);
                }
            }

            @Override
            Option<? extends CleanupTask> taskThatMakesThisTaskIrrelevant()
            {
                return Option.some(new UninstallPluginTask(pluginKey));
            }
        }

        
        /**
         * Runs uninstallPluginAndVerify, so a plugin already gone still passes because 404 is
         * accepted.
         */
        private class UninstallPluginTask extends CleanupTask
        {
            private final String pluginKey;
            
            UninstallPluginTask(String pluginKey)
            {
                super("uninstall plugin [" + pluginKey + "]");
                this.pluginKey = pluginKey;
            }
            
            @Override
            void run() throws Exception
            {
                uninstallPluginAndVerify(pluginKey);
            }
        }

        /**
         * Its run issues the role DELETE without checking the response status.
         */
        private class RemoveUserFromRbpTestPluginRoleTask extends CleanupTask
        {
            private final String userKey;
            
            RemoveUserFromRbpTestPluginRoleTask(String userKey)
            {
                super("remove user [" + userKey + "] from rbp test plugin role");
                this.userKey = userKey;
            }
            
            @Override
            void run() throws Exception
            {
                removeUserFromRbpTestPluginRole(userKey);
            }
        }
    }
    
    /**
     * Task given a recording operations object; runWithChanges undoes its changes when it ends,
     * openChanges leaves that to the caller.
     */
    public interface UnsafeTestTask
    {
        void run(StateChangingOperations ops) throws Exception;
    }
    
    /**
     * Similar to {@link UnsafeTestTask} but does not automatically undo any changes.
     */
    public interface NonUndoableTestTask
    {
        void run(NonUndoableStateChangingOperations ops) throws Exception;
    }
}
