/*
 * Drives integration tests against a running product by sending Jersey client REST requests,
 * authenticated as one test user, to the plugin-manager, pip and applications endpoints, whose
 * URIs come from three builders rooted at the product base URL. Read-only queries live directly on
 * RestTester, while changes go through StateChangingOperations, which records a CleanupTask for
 * each successful change and undoes them newest first in restoreState or close, or through
 * NonUndoableStateChangingOperations, which records nothing. Asynchronous work such as installs is
 * submitted, then polled by waitForCompletion or waitForCompletionWithNewTaskApi until it is done,
 * redirected, failed or timed out. Several cleanup tasks open a second RestTester as SYSADMIN, run
 * their undo inside runWithChanges and destroy that tester afterwards.
 */
package com.atlassian.upm.test;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.UserSettings;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.api.util.Pair;
import com.atlassian.upm.application.impl.ApplicationUriBuilder;
import com.atlassian.upm.application.rest.representations.ApplicationLicenseRepresentation;
import com.atlassian.upm.application.rest.representations.ApplicationRepresentation;
import com.atlassian.upm.application.rest.resources.ApplicationLicenseResource;
import com.atlassian.upm.application.rest.resources.MultipleApplicationLicenseAdapterFactory;
import com.atlassian.upm.core.PluginsEnablementState;
import com.atlassian.upm.core.rest.BaseUriBuilder;
import com.atlassian.upm.core.rest.async.AsyncTaskRepresentation;
import com.atlassian.upm.core.rest.async.LegacyAsyncTaskRepresentation;
import com.atlassian.upm.core.rest.representations.ChangesRequiringRestartRepresentation;
import com.atlassian.upm.core.rest.representations.FeedProvider;
import com.atlassian.upm.core.rest.representations.JsonProvider;
import com.atlassian.upm.core.rest.representations.PluginCollectionRepresentation;
import com.atlassian.upm.core.rest.representations.PluginModuleRepresentation;
import com.atlassian.upm.core.rest.representations.PluginRepresentation;
import com.atlassian.upm.core.rest.resources.AuditLogSyndicationResource;
import com.atlassian.upm.core.rest.resources.PluginCollectionResource;
import com.atlassian.upm.core.test.rest.resources.BuildNumberResource;
import com.atlassian.upm.core.test.rest.resources.MpacBaseUrlResource;
import com.atlassian.upm.core.test.rest.resources.SysResource;
import com.atlassian.upm.license.internal.LicenseTokenState;
import com.atlassian.upm.fakemac.HostLicenseServlet;
import com.atlassian.upm.fakemac.rest.resources.hamlet.LicensesResource;
import com.atlassian.upm.notification.NotificationType;
import com.atlassian.upm.notification.rest.representations.NotificationGroupRepresentation;
import com.atlassian.upm.notification.rest.representations.NotificationRepresentation;
import com.atlassian.upm.osgi.rest.representations.BundleRepresentation;
import com.atlassian.upm.osgi.rest.representations.BundleSummaryRepresentation;
import com.atlassian.upm.osgi.rest.representations.CollectionRepresentation;
import com.atlassian.upm.pip.rest.PluginInstallerPluginUriBuilder;
import com.atlassian.upm.request.rest.resources.PluginRequestCollectionResource;
import com.atlassian.upm.rest.UpmMarketplaceFilter;
import com.atlassian.upm.rest.UpmUriBuilder;
import com.atlassian.upm.rest.representations.AvailablePluginCollectionRepresentation;
import com.atlassian.upm.rest.representations.AvailablePluginRepresentation;
import com.atlassian.upm.rest.representations.InstalledMarketplacePluginCollectionRepresentation;
import com.atlassian.upm.rest.representations.InstalledMarketplacePluginRepresentation;
import com.atlassian.upm.rest.representations.MacCredentialsRepresentation;
import com.atlassian.upm.rest.representations.PacDetailsRepresentation;
import com.atlassian.upm.rest.representations.PluginLicenseRepresentation;
import com.atlassian.upm.rest.representations.ProductUpdatePluginCompatibilityRepresentation;
import com.atlassian.upm.rest.representations.ProductUpdatesRepresentation;
import com.atlassian.upm.rest.representations.ProductVersionRepresentation;
import com.atlassian.upm.rest.representations.PurchasedPluginCollectionRepresentation;
import com.atlassian.upm.rest.representations.PurchasedPluginUpdateResultCollectionRepresentation;
import com.atlassian.upm.rest.representations.UpmSettingsCollectionRepresentation;
import com.atlassian.upm.rest.representations.UserSettingsRepresentation;
import com.atlassian.upm.rest.representations.ValidatePluginLicenseRepresentation;
import com.atlassian.upm.rest.representations.VendorFeedbackRepresentation;
import com.atlassian.upm.rest.resources.LicenseTokenResource;
import com.atlassian.upm.rest.resources.PacStatusResource;
import com.atlassian.upm.rest.resources.RequestPluginUpdateResource;
import com.atlassian.upm.rest.resources.SafeModeResource;
import com.atlassian.upm.rest.resources.SelfUpdateCompletionResource;
import com.atlassian.upm.schedule.UpmScheduledJob;
import com.atlassian.upm.test.analytics.AnalyticsConfig;
import com.atlassian.upm.test.analytics.AnalyticsEventCollection;
import com.atlassian.upm.test.analytics.AnalyticsEventInfo;
import com.atlassian.upm.test.rest.resources.UpmSysResource;
import com.atlassian.upm.test.rest.resources.UserKeyResource;
import com.rometools.rome.feed.atom.Entry;
import com.rometools.rome.feed.atom.Feed;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.representation.Form;
import com.sun.jersey.api.uri.UriBuilderImpl;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCFullyManagedComponentProvider;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.FileDataBodyPart;
import com.sun.jersey.multipart.file.StreamDataBodyPart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.PeriodFormat;
import org.junit.Assert;
import org.mockito.Mockito;

/**
 * Each instance owns one Jersey Client configured for its user; destroy must be called when the
 * tester is no longer needed, and the SYSADMIN testers created by cleanup tasks are destroyed in
 * finally blocks for that reason.
 */
public final class RestTester
{
    /**
     * Appended to the base URL by the UpmUriBuilder override in the constructor, so every UPM URI
     * this tester builds starts with the product base URL followed by this path.
     */
    private static final String UPM_URI_PATH = "/rest/plugins/1.0";
    /**
     * Appended by the pip builder override; the pip variants of install, enable, disable,
     * uninstall and audit log calls go through URIs rooted here.
     */
    private static final String PIP_URI_PATH = "/rest/plugins/installer/1.0";
    /**
     * Appended by the ApplicationUriBuilder override; application license, application and
     * applications build number and MPAC base URL calls use this root.
     */
    private static final String APPLICATIONS_URI_PATH = "/rest/plugins/applications/1.0";
	/**
	 * Default poll limit for install tasks: InstallParams.Builder starts with it and
	 * installApplication passes it to waitForCompletion.
	 */
	public final static Duration DEFAULT_INSTALL_TIMEOUT = Duration.standardMinutes(1);
    /**
     * Poll limit for the slowest asynchronous operations: update-all, disable-all-incompatible and
     * cancelling a cancellable task.
     */
    public final static Duration LONGEST_TIMEOUT = Duration.standardMinutes(10);

	/**
	 * Source of the base URL; getBaseUrl reads it on every call, and the same instance is handed
	 * to every SYSADMIN tester the cleanup tasks create.
	 */
	private final ApplicationProperties applicationProperties;
    private final UpmUriBuilder uriBuilder;
    private final PluginInstallerPluginUriBuilder pipUriBuilder;
    private final ApplicationUriBuilder applicationUriBuilder;
    /**
     * Configured once in the constructor with JSON and Atom feed providers, an optional basic-auth
     * filter and redirects turned off; every request in this class goes through it.
     */
    protected final Client client;
    /**
     * The user whose credentials authenticate every request; toString reports it.
     */
    protected final TestUser user;

    /**
     * Mock that exists only so ApplicationUriBuilder can be constructed; the constructor stubs
     * getRemoteUser to return a mocked profile.
     */
    private UserManager userManager = Mockito.mock(UserManager.class);
    /**
     * Unstubbed mock passed to ApplicationUriBuilder together with userManager.
     */
    private LicenseHandler licenseHandler = Mockito.mock(LicenseHandler.class);

    /**
     * Creates a RestTester that will perform REST operations on behalf of the specified user.
     */
	public RestTester(TestUser user)
    {
        // Uses the standard application properties; the private constructor below does the actual
        // setup.
        this(ApplicationPropertiesImpl.getStandardApplicationProperties(),
                user);
	}

	/**
	 * Private so that only this class chooses the application properties; cleanup tasks call it to
	 * create SYSADMIN testers that share the same base URL.
	 */
	private RestTester(ApplicationProperties applicationProperties,
                       TestUser user)
    {
        final UserProfile userProfile = Mockito.mock(UserProfile.class);
        this.applicationProperties = applicationProperties;

        // The mocked profile's email is the credentials' username with a fixed domain appended, or
        // null for a user without credentials.
        String email = user.getCredentials().isPresent() ? user.getCredentials().map(creds -> creds.username + "@example.com").get() : null;

        // Both stubs are set before the URI builders are constructed, so ApplicationUriBuilder
        // sees a remote user whose profile returns that email.
        Mockito.when(userProfile.getEmail()).thenReturn(email);
        Mockito.when(userManager.getRemoteUser()).thenReturn(userProfile);

        // Each anonymous builder overrides newPluginBaseUriBuilder to start a fresh UriBuilderImpl
        // whose path is set to the base URL text, then appends this builder's root path. Because
        // getBaseUrl is called each time a URI is built, the base URL is read from
        // applicationProperties on every build rather than fixed at construction.
        this.uriBuilder = new UpmUriBuilder(applicationProperties)
        {
            @Override
            protected UriBuilder newPluginBaseUriBuilder()
            {
                return new UriBuilderImpl().replacePath(RestTester.this.getBaseUrl().toString()).path(UPM_URI_PATH);
            }
        };
        // Same construction as the UPM builder but rooted at PIP_URI_PATH, so the pip variants of
        // the operations below target the plugin installer endpoints.
        this.pipUriBuilder = new PluginInstallerPluginUriBuilder(applicationProperties)
        {
            @Override
            protected UriBuilder newPluginBaseUriBuilder()
            {
                return new UriBuilderImpl().replacePath(RestTester.this.getBaseUrl().toString()).path(PIP_URI_PATH);
            }
        };
        // Rooted at APPLICATIONS_URI_PATH; unlike the other two builders it also takes the mocked
        // UserManager and LicenseHandler.
        this.applicationUriBuilder = new ApplicationUriBuilder(applicationProperties, userManager, licenseHandler)
        {
            @Override
            protected UriBuilder newPluginBaseUriBuilder()
            {
                return new UriBuilderImpl().replacePath(RestTester.this.getBaseUrl().toString()).path(APPLICATIONS_URI_PATH);
            }
        };
        this.user = user;
		ClientConfig config = new DefaultClientConfig();
		// JsonProvider is registered by class here, and the factory passed to Client.create
		// supplies the instance Jersey uses for it.
		config.getClasses().add(JsonProvider.class);
        config.getClasses().add(FeedProvider.class);
		// TestIoCComponentProviderFactory hands Jersey a single JsonProvider instance and returns
		// null for every other class.
		client = Client.create(config, new TestIoCComponentProviderFactory());
        // Users without credentials get no auth filter, so their requests go out anonymously.
        if (user.getCredentials().isPresent())
        {
            TestUser.Credentials userCredentials = user.getCredentials().get();
            client.addFilter(new BasicAuthFilter(userCredentials.password, userCredentials.username));
        }
		// With redirects off, a 303 from a task resource reaches waitForCompletion, which follows
		// the Location itself, and tests can observe 3xx statuses directly.
		client.setFollowRedirects(false);
	}
	
	/**
	 * Releases the Jersey client; the tester must not be used afterwards.
	 */
	void destroy()
	{
		client.destroy();
	}
	
	@Override
	public String toString()
	{
		return "RestTester(" + user + ")";
	}

	/**
	 * Immutable install settings: every with method copies the current values into a fresh
	 * Builder, changes one field and builds a new instance, leaving the receiver untouched.
	 * installPluginAndReturnInitialResponse reads these fields to pick the endpoint, token,
	 * download source and poll timeout.
	 */
	public static class InstallParams
	{
		/**
		 * Key used to build the default download URI and to record the undo task that uninstalls
		 * the plugin.
		 */
		final String pluginKey;
		final Option<String> pluginName;
		/**
		 * When none, the install posts a URL produced by makeDownloadUri; when set, that source
		 * posts the plugin itself.
		 */
		final Option<DownloadSource> downloadSource;
		/**
		 * When set, makeDownloadUri asks TestPlugins for that version's download URI instead of
		 * the default one.
		 */
		final Option<String> version;
		/**
		 * Upper bound passed to waitForCompletion when waiting for the install task.
		 */
		final Duration timeout;
		/**
		 * When true, makeDownloadUri first tries the test plugin's descriptor URI instead of a jar
		 * download URI.
		 */
		final boolean connect;
		/**
		 * Selects the pip URI builder instead of the UPM one for the token lookup and the install
		 * POST.
		 */
		final boolean pip;
		/**
		 * When true, the install sends the literal token "bad-token" instead of one fetched from
		 * the server.
		 */
		final boolean badToken;

		private InstallParams(Builder builder)
		{
			this.pluginKey = builder.pluginKey;
			this.pluginName = builder.pluginName;
			this.downloadSource = builder.downloadSource;
			this.version = builder.version;
			this.timeout = builder.timeout;
			this.connect = builder.connect;
			this.pip = builder.pip;
			this.badToken = builder.badToken;
		}

		/**
		 * All other settings take the Builder defaults: no name, default download URI, no version,
		 * DEFAULT_INSTALL_TIMEOUT, and connect, pip and badToken false.
		 */
		public static InstallParams forPluginKey(String pluginKey)
		{
			return new Builder(pluginKey).build();
		}

		/**
		 * connect follows the plugin's isRemotable flag, so a remotable test plugin is installed
		 * from its descriptor URI.
		 */
		public static InstallParams forTestPlugin(TestPlugins tp)
		{
			Builder b = new Builder(tp.getKey());
            b.pluginName = Option.some(tp.getName());
            b.connect = tp.isRemotable();
			return b.build();
		}

        /**
         * Replaces any earlier download source; FileDownloadSource falls back to the test-jars
         * classpath folder when the file does not exist.
         */
        public InstallParams withFile(File newFile)
        {
            Builder b = new Builder(this);
            b.downloadSource = Option.some(new FileDownloadSource(newFile));
            return b.build();
        }

        /**
         * Path is relative to the working directory unless absolute; FileDownloadSource retries
         * under test-jars if no such file exists.
         */
        public InstallParams withFilePath(String newFilePath)
        {
            return withFile(new File(newFilePath));
        }

        /**
         * The stream is not written now; StreamDownloadSource writes it on a background thread
         * when the install is posted.
         */
        public InstallParams withFileContent(StreamingOutput stream)
        {
            Builder b = new Builder(this);
            b.downloadSource = Option.some(new StreamDownloadSource(stream));
            return b.build();
        }

        /**
         * Uses the ASCII form so non-ASCII characters are percent-encoded before the URI is sent
         * in the JSON body.
         */
        public InstallParams withUri(URI newDownloadUri)
        {
            return withUriString(newDownloadUri.toASCIIString());
        }

        /**
         * The string is sent as-is inside the install request body, replacing any earlier download
         * source.
         */
        public InstallParams withUriString(String newDownloadUriString)
        {
            Builder b = new Builder(this);
            b.downloadSource = Option.some(new UrlDownloadSource(newDownloadUriString));
            return b.build();
        }
		
		public InstallParams withVersion(String newVersion)
		{
			Builder b = new Builder(this);
			b.version = Option.some(newVersion);
			return b.build();
		}
		
		/**
		 * Only waitForCompletion reads this, so it bounds the wait for the install task and not
		 * the initial POST.
		 */
		public InstallParams withTimeout(Duration newTimeout)
		{
			Builder b = new Builder(this);
			b.timeout = newTimeout;
			return b.build();
		}

		public InstallParams withPip(boolean newPip)
		{
			Builder b = new Builder(this);
			b.pip = newPip;
			return b.build();
		}

		public InstallParams withBadToken(boolean newBadToken)
		{
			Builder b = new Builder(this);
			b.badToken = newBadToken;
			return b.build();
		}

		/**
		 * Mutable staging object for InstallParams; its field defaults are the defaults of every
		 * InstallParams built from a plugin key alone.
		 */
		private static class Builder
		{
			final String pluginKey;
			Option<String> pluginName = Option.none();
			Option<DownloadSource> downloadSource = Option.none();
			Option<String> version = Option.none();
			Duration timeout = DEFAULT_INSTALL_TIMEOUT;
			boolean connect = false;
			boolean pip = false;
			boolean badToken = false;

			Builder(String pluginKey)
			{
				this.pluginKey = pluginKey;
			}

			/**
			 * Copy constructor used by every with method so the new instance keeps all settings
			 * but the one being changed.
			 */
			Builder(InstallParams params) {
				this(params.pluginKey, params.pluginName, params.downloadSource, params.version, params.timeout,
						params.connect, params.pip, params.badToken);
			}

			Builder(String pluginKey, Option<String> pluginName, Option<DownloadSource> downloadSource, Option<String> version,
					Duration timeout, boolean connect, boolean pip, boolean badToken) {
				this.pluginKey = pluginKey;
				this.pluginName = pluginName;
				this.downloadSource = downloadSource;
				this.version = version;
				this.timeout = timeout;
				this.connect = connect;
				this.pip = pip;
				this.badToken = badToken;
			}

			InstallParams build()
			{
				return new InstallParams(this);
			}
		}
	}

    /**
     * Reads the base URL from applicationProperties on each call and parses it; a malformed value
     * makes URI.create throw IllegalArgumentException.
     */
    public URI getBaseUrl()
    {
        return URI.create(applicationProperties.getBaseUrl());
    }
    
    /**
     * Always undoes what the task recorded, even when the task throws; if restoreState itself
     * throws, that exception replaces the task's, as a finally block does in Java.
     */
    public void runWithChanges(UnsafeTestTask task) throws Exception
    {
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
     * On success the undo is left to the caller, who must call restoreState or close on the
     * returned operations, for example in try-with-resources; on failure the changes are undone at
     * once and the exception is rethrown.
     */
    public StateChangingOperations openChanges(UnsafeTestTask task) throws Exception
    {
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
     * No undo is recorded or performed for anything the task does.
     */
    public void runUnsafely(NonUndoableTestTask task) throws Exception
    {
        task.run(new NonUndoableStateChangingOperations());
    }
    
    /*****************/
    /* resource GETs */
    /*****************/

    public boolean isSafeMode()
    {
        // GETs the safe mode flag as a typed entity, so a non-2xx status surfaces as a Jersey
        // UniformInterfaceException rather than false.
        WebResource safeModeResource = client.resource(uriBuilder.buildSafeModeUri());
        SafeModeResource.SafeModeFlag flag = safeModeResource.get(SafeModeResource.SafeModeFlag.class);
        return flag.isEnabled();
    }

    /**
     * Requests a one-entry page from index 0 and returns its title, or "(none)" when the feed is
     * empty; the safe mode checks put this text into their failure messages.
     */
    private String getMostRecentAuditLogMessage()
    {
        Feed feed = getAuditLogFeed(0, 1);
        List<Entry> entries = feed.getEntries();
        return entries.isEmpty() ? "(none)" : entries.get(0).getTitle();
    }

    public Feed getAuditLogFeed()
    {
        return getAuditLogFeed(uriBuilder);
    }

    public Feed getAuditLogFeedPip()
    {
        return getAuditLogFeed(pipUriBuilder);
    }

    /**
     * The Atom media type lets the registered FeedProvider parse the response into a Feed.
     */
    private Feed getAuditLogFeed(BaseUriBuilder uri)
    {
        WebResource feedResource = client.resource(uri.buildAuditLogFeedUri());
        return feedResource.accept(MediaType.APPLICATION_ATOM_XML).get(Feed.class);
    }

    public Feed getAuditLogFeed(int start, int max)
    {
        return getAuditLogFeed(uriBuilder, start, max);
    }

    /**
     * start and max become the start-index and max-results query parameters; fillAuditLogEntries
     * uses this to count entries after writing them.
     */
    private Feed getAuditLogFeed(BaseUriBuilder uri, int start, int max)
    {
        WebResource feedResource = client.resource(uri.buildAuditLogFeedUri());
        return feedResource.queryParam("max-results", Integer.toString(max))
                .queryParam("start-index", Integer.toString(start))
                .accept(MediaType.APPLICATION_ATOM_XML)
                .get(Feed.class);
    }

    /**
     * Typed GET, so a non-2xx status throws instead of returning a value; setAuditLogMaxEntries
     * reads this before changing the value so it can restore it.
     */
    public int getAuditLogMaxEntries()
    {
        WebResource maxEntriesResource = client.resource(uriBuilder.buildAuditLogMaxEntriesUri());
        AuditLogSyndicationResource.MaxEntriesRepresentation rep = maxEntriesResource.get(AuditLogSyndicationResource.MaxEntriesRepresentation.class);
        return rep.getMaxEntries();
    }

    /**
     * Read by setAuditLogPurgeAfter before it changes the value, for the same restore reason.
     */
    public int getAuditLogPurgeAfter()
    {
        WebResource purgeAfterResource = client.resource(uriBuilder.buildAuditLogPurgeAfterUri());
        AuditLogSyndicationResource.PurgeAfterRepresentation rep = purgeAfterResource.get(AuditLogSyndicationResource.PurgeAfterRepresentation.class);
        return rep.getPurgeAfter();
    }

    /**
     * The host license servlet answers in plain text; waitForLicenseChange polls this until it
     * matches the license just set.
     */
    private String getHostLicense()
    {
    	URI uri = uriBuilder.makeAbsolute(HostLicenseServlet.SERVLET_URI);
        WebResource hostLicenseResource = client.resource(uri);
        return hostLicenseResource.accept(MediaType.TEXT_PLAIN).get(String.class);
    }

    public String getBuildNumber()
    {
        WebResource buildNumberResource = client.resource(uriBuilder.buildBuildNumberUri());
        // Sets the request content type even on a GET; the build number field of the returned
        // representation is the result.
        return buildNumberResource.type("application/vnd.atl.plugins.build.number+json")
                .get(BuildNumberResource.BuildNumberRepresentation.class).getBuildNumber();
    }

    public long getUpmBundleId()
    {
        // The bundle id comes back as plain text and is parsed; text that is not a long makes
        // parseLong throw NumberFormatException.
        return Long.parseLong(client.resource(uriBuilder.buildTestBundleIdUri()).accept(MediaType.TEXT_PLAIN).get(String.class));
    }

    public boolean isSelfUpdateCleanupNeeded()
    {
        WebResource completionResource = client.resource(uriBuilder.buildSelfUpdateCompletionUri());
        return completionResource.type("application/vnd.atl.plugins+json")
                .get(SelfUpdateCompletionResource.SelfUpdateCompletionStateRepresentation.class).isCleanupNeeded();
    }

    /**
     * Retries only on UniformInterfaceException, which Jersey raises for a non-2xx status;
     * exceptions of other types propagate at once. Each failure increments retries and sleeps one
     * second, so a server that keeps failing is tried 31 times: the 31st failure makes retries 31,
     * which exceeds 30 and throws after about 30 seconds of sleeping.
     */
    public long getUpmBundleIdWithRetries() throws Exception
    {
        int retries = 0;
        while (true) {
            try
            {
                return getUpmBundleId();
            }
            catch (UniformInterfaceException e)
            {
                // we got an error, probably because the UPM plugin has not yet finished restarting
                // since the test code doesn't restart that often, it's acceptable to wait 30 seconds for it to be ready
                retries++;
                if (retries > 30)
                {
                    System.err.println("UPM failed to restart within 30 seconds after self-update");
                    System.err.println("Last REST request returned HTTP error " + e.getResponse().getStatus());
                    System.err.println("All subsequent integration tests will probably fail");
                    throw new IllegalStateException("UPM failed to restart after self-update");
                }
                Thread.sleep(1000);
            }
        }
    }

    public Option<UserKey> getUserKey()
    {
        // Fetched as a raw ClientResponse so that a non-200 status yields none instead of an
        // exception.
        ClientResponse response = client.resource(uriBuilder.buildUserKeyResource()).type("application/vnd.atl.plugins+json")
                .get(ClientResponse.class);
        if(response.getStatus() == Response.Status.OK.getStatusCode())
        {
            return Option.some(response.getEntity(UserKeyResource.UserKeyRepresentation.class).getUserKey());
        }
        return Option.none();
    }

    public boolean isPacDisabled()
    {
        // Typed GET of the pac status representation; a non-2xx status throws.
        return client.resource(uriBuilder.buildPacStatusUri())
                .type("application/vnd.atl.plugins.pac.status+json")
                .get(PacStatusResource.PacStatusRepresentation.class).isDisabled();
    }

    // The response is ignored; the request only probes whether the endpoint responds
    private void isPacAvailable()
    {
        WebResource pacStatusResource = client.resource(uriBuilder.buildPacStatusUri());
        pacStatusResource.type("application/vnd.atl.plugins.pac.status+json").get(ClientResponse.class);
    }

    /**
     * Returns none on any non-200 status; resetHostLicense uses the result to restore the previous
     * auto-install value after its own change.
     */
    private Option<Boolean> isAutoInstallRemotePlugins()
    {
        WebResource resource = client.resource(uriBuilder.buildAutoInstallRemotePluginsUri());
        ClientResponse resp = resource.type("application/vnd.atl.plugins+json").get(ClientResponse.class);
        if (resp.getStatus() == Response.Status.OK.getStatusCode())
        {
            SysResource.SysUpdateValueRepresentation rep = resp.getEntity(SysResource.SysUpdateValueRepresentation.class);
            return Option.some(rep.getValue());
        }
        return Option.none();
    }

    public UpmSettingsCollectionRepresentation getUpmSettings()
    {
        return client.resource(uriBuilder.buildUpmSettingsUri())
                .type("application/vnd.atl.plugins+json")
                .get(UpmSettingsCollectionRepresentation.class);
    }

    public UserSettingsRepresentation getUserSettings()
    {
        return client.resource(uriBuilder.buildUserSettingsUri())
                .type("application/vnd.atl.plugins+json")
                .get(UserSettingsRepresentation.class);
    }

    /**
     * For security testing only: consumes a token without the product's XSRF token handling.
     * @throws IllegalStateException if the product does not answer with 2xx
     */
    public void validateAndConsumeXsrfToken(String token)
    {
        // The consume path is written out literally against the base URL rather than produced by
        // the URI builder.
        assertOK(client.resource(getBaseUrl() + "/rest/plugins/1.0/tokens/consume").queryParam("token", token)
                .post(ClientResponse.class), "TokenControlResource");
    }

    /**
     * For security testing only: makes the product's XSRF token filter reject every token, or
     * validate them again.
     * @throws IllegalStateException if the product does not answer with 2xx
     */
    public void setXsrfTokensAlwaysRejected(boolean alwaysRejected)
    {
        assertOK(client.resource(getBaseUrl() + "/rest/plugins/1.0/tokens/override")
                .queryParam("disable", Boolean.toString(alwaysRejected)).put(ClientResponse.class), "TokenControlResource");
    }

    /**
     * The updates query parameter carries the boolean as the text true or false.
     */
    public InstalledMarketplacePluginCollectionRepresentation getInstalledMarketplacePluginCollection(boolean withUpdates)
    {
        WebResource pluginResource = client.resource(uriBuilder.buildInstalledMarketplacePluginCollectionUri())
                .queryParam("updates", String.valueOf(withUpdates));
        return pluginResource.get(InstalledMarketplacePluginCollectionRepresentation.class);
    }

    public InstalledMarketplacePluginRepresentation getInstalledMarketplacePlugin(TestPlugins plugin)
    {
        WebResource pluginResource = client.resource(uriBuilder.buildInstalledMarketplacePluginSummaryUri(plugin.getKey()));
        return pluginResource.get(InstalledMarketplacePluginRepresentation.class);
    }

    public PluginCollectionRepresentation getPluginCollection()
    {
        // Always asks for the collection without update information.
        WebResource pluginResource = client.resource(uriBuilder.buildPluginCollectionUri())
                .queryParam("updates", String.valueOf(false));
        return pluginResource.get(PluginCollectionRepresentation.class);
    }

    public boolean isPluginInstalled(TestPlugins plugin)
    {
        return isPluginInstalled(plugin.getKey());
    }

    /**
     * Any non-200 status, including server errors, counts as not installed.
     */
    public boolean isPluginInstalled(String pluginKey)
    {
        return getOptionalPlugin(pluginKey, PluginRepresentation.class).isDefined();
    }
    
    public PluginRepresentation getPlugin(TestPlugins plugin)
    {
        return getPlugin(plugin.getKey());
    }
    
    public <T> T getPlugin(TestPlugins plugin, Class<T> clazz)
    {
        return getPlugin(plugin.getKey(), clazz);
    }
    
    public <T> T getPluginLicense(TestPlugins plugin, Class<T> clazz)
    {
    	return client.resource(uriBuilder.buildPluginLicenseUri(plugin.getKey())).get(clazz);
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
        return client.resource(uriBuilder.buildInstalledMarketplacePluginUri(pluginKey)).get(InstalledMarketplacePluginRepresentation.class);
    }

    public PluginRepresentation getPlugin(String pluginKey)
    {
        return getPlugin(pluginKey, PluginRepresentation.class);
    }
    
    public <T> T getPlugin(String pluginKey, Class<T> clazz)
    {
        return client.resource(uriBuilder.buildPluginUri(pluginKey)).get(clazz);
    }

    public <T> T getPluginPip(String pluginKey, Class<T> clazz)
    {
        return client.resource(pipUriBuilder.buildPluginUri(pluginKey)).get(clazz);
    }

    /**
     * Any non-200 status gives none; only a 200 response's body is converted to clazz.
     */
    public <T> Option<T> getOptionalPlugin(String pluginKey, Class<T> clazz)
    {
        ClientResponse resp = client.resource(uriBuilder.buildPluginUri(pluginKey)).get(ClientResponse.class);
        if(resp.getStatus() == Response.Status.OK.getStatusCode())
        {
            return Option.some(resp.getEntity(clazz));
        }
        return Option.none();
    }
    
    public PluginModuleRepresentation getPluginModule(TestPlugins plugin, String moduleKey)
    {
        return getPluginModule(uriBuilder.buildPluginModuleUri(plugin.getKey(), moduleKey));
    }
    
    /**
     * A relative URI is resolved with the UPM builder's makeAbsolute; an absolute one is used as
     * given.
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
    
    public ClientResponse getPluginRequests()
    {
        // Passes null for both max and offset to the builder.
        return getPluginRequests(null, null);
    }
    
    public ClientResponse getPluginRequests(Integer max, Integer offset)
    {
        WebResource resource = client.resource(uriBuilder.buildPluginRequestCollectionResourceUri(max, offset));
        return resource.type("application/vnd.atl.plugins+json").get(ClientResponse.class);
    }
    
    public ClientResponse getPluginRequestsExcludingUser()
    {
        // Same collection as getPluginRequests with no paging values, plus the builder's third
        // argument set to true.
        WebResource resource = client.resource(uriBuilder.buildPluginRequestCollectionResourceUri(null, null, true));
        return resource.type("application/vnd.atl.plugins+json").get(ClientResponse.class);
    }
    
    public ClientResponse getNotifications()
    {
        WebResource resource = client.resource(uriBuilder.buildNotificationCollectionUri());
        return resource.type("application/vnd.atl.plugins+json").get(ClientResponse.class);
    }

    public ClientResponse getNotifications(UserKey userKey)
    {
        WebResource resource = client.resource(uriBuilder.buildNotificationCollectionUri(userKey));
        return resource.type("application/vnd.atl.plugins+json").get(ClientResponse.class);
    }
    
    public ClientResponse getNotifications(UserKey userKey, boolean hideDismissed)
    {
        // hide-dismissed is sent as the text true or false.
        WebResource resource = client.resource(uriBuilder.buildNotificationCollectionUri(userKey)).queryParam("hide-dismissed", Boolean.toString(hideDismissed));
        return resource.type("application/vnd.atl.plugins+json").get(ClientResponse.class);
    }
    
    public ClientResponse getNotifications(UserKey userKey, NotificationType type)
    {
        WebResource resource = client.resource(uriBuilder.buildNotificationCollectionUri(userKey, type));
        return resource.type("application/vnd.atl.plugins+json").get(ClientResponse.class);
    }
    
    public ClientResponse getNotifications(UserKey userKey, NotificationType type, boolean hideDismissed)
    {
        WebResource resource = client.resource(uriBuilder.buildNotificationCollectionUri(userKey, type)).queryParam("hide-dismissed", Boolean.toString(hideDismissed));
        return resource.type("application/vnd.atl.plugins+json").get(ClientResponse.class);
    }
    
    public ClientResponse updateNotificationType(UserKey userKey, NotificationType type, NotificationGroupRepresentation representation)
    {
        WebResource resource = client.resource(uriBuilder.buildNotificationCollectionUri(userKey, type));
        return resource.type("application/vnd.atl.plugins+json").post(ClientResponse.class, representation);
    }
    
    public ClientResponse getNotification(UserKey userKey, NotificationType type, TestPlugins plugin)
    {
        // The plugin key goes through TestPlugins.escapeKey before being placed in the
        // notification URI.
        WebResource resource = client.resource(uriBuilder.buildNotificationUri(userKey, type, TestPlugins.escapeKey(plugin.getKey())));
        return resource.type("application/vnd.atl.plugins+json").get(ClientResponse.class);
    }

    public ClientResponse getLicenseTokens()
    {
        return client.resource(uriBuilder.buildLicenseTokensUri()).type("application/vnd.atl.plugins+json").get(ClientResponse.class);
    }

    public ClientResponse getLicenseToken(String pluginKey)
    {
        return client.resource(uriBuilder.buildPluginLicenseTokenUri(pluginKey)).type("application/vnd.atl.plugins+json").get(ClientResponse.class);
    }

    public ClientResponse accessTestLicenseCheckerServlet()
    {
        // Test servlet paths are made absolute against the UPM builder; the raw response is
        // returned unchecked.
        return client.resource(uriBuilder.makeAbsolute(URI.create("/upm/plugins/servlet/pluginlicensetest"))).get(ClientResponse.class);
    }

    public ClientResponse accessTestLicenseCheckerRoleBasedServlet()
    {
        return client.resource(uriBuilder.makeAbsolute(URI.create("/upm/plugins/servlet/pluginlicenserolebasedtest"))).get(ClientResponse.class);
    }

    public Iterable<AnalyticsEventInfo> getAnalyticsEvents()
    {
        // replaceQuery sets mode=unprocessed as the only query on the analytics report URI.
        URI reportUri = UriBuilder.fromUri(getBaseUrl()).path("/rest/analytics/1.0/report").replaceQuery("mode=unprocessed").build();
        return client.resource(reportUri).get(AnalyticsEventCollection.class).getEvents();
    }

    public ClientResponse getApplicationResponse(ApplicationKey applicationKey)
    {
        WebResource resource = client.resource(applicationUriBuilder.buildApplicationUri(applicationKey));
        return resource.type("application/vnd.atl.plugins+json").get(ClientResponse.class);
    }

    public ApplicationRepresentation getApplication(ApplicationKey applicationKey)
    {
        // Reads the body as an ApplicationRepresentation regardless of status;
        // getOptionalApplication checks for 200 first.
        return getApplicationResponse(applicationKey).getEntity(ApplicationRepresentation.class);
    }

    public Option<ApplicationRepresentation> getOptionalApplication(ApplicationKey applicationKey)
    {
        ClientResponse resp = getApplicationResponse(applicationKey);
        if(resp.getStatus() == Response.Status.OK.getStatusCode())
        {
            // Only a 200 response is parsed; any other status gives none.
            return Option.some(resp.getEntity(ApplicationRepresentation.class));
        }
        return Option.none();
    }

    public ClientResponse getApplicationLicenseResponse(ApplicationKey applicationKey)
    {
        WebResource resource = client.resource(applicationUriBuilder.buildApplicationLicenseUri(applicationKey));
        return resource.type("application/vnd.atl.plugins+json").get(ClientResponse.class);
    }

    public ApplicationLicenseRepresentation getApplicationLicense(ApplicationKey applicationKey)
    {
        // Like getApplication, parses the body without checking the status; setApplicationLicense
        // calls this to snapshot the license before changing it.
        return getApplicationLicenseResponse(applicationKey).getEntity(ApplicationLicenseRepresentation.class);
    }

    /******************************/
    /* meta-operations for testing */
    /******************************/
    
    /**
     * Returns an anti-XSRF token that can be used in URI query parameters for POST/PUT/DELETE requests.
     */
    private String getXsrfToken()
    {
        return getXsrfToken(uriBuilder);
    }

    /**
     * A HEAD on the plugin collection returns the token in the upm-token header; when the header
     * is absent the literal "badToken" is returned so the caller's request still goes out and the
     * server decides how to answer.
     */
    private String getXsrfToken(BaseUriBuilder uri)
    {
        WebResource pluginCollectionResource = client.resource(uri.buildPluginCollectionUri());
        ClientResponse tokenResponse = pluginCollectionResource.head();
        String token = tokenResponse.getMetadata().getFirst("upm-token");
        return token == null ? "badToken" : token;
    }
    
    public ProductUpdatesRepresentation getProductUpdates()
    {
        WebResource productUpdatesResource = client.resource(uriBuilder.buildProductUpdatesUri());
        return productUpdatesResource.get(ProductUpdatesRepresentation.class);
    }
    
    public ProductUpdatePluginCompatibilityRepresentation getProductUpdatePluginCompatibility(long productUpdateBuildNumber)
    {
        // The build number is narrowed with an int cast before being passed to the URI builder.
        WebResource productUpdatePluginCompatibilityResource = client.resource(uriBuilder.buildProductUpdatePluginCompatibilityUri((int)productUpdateBuildNumber));
        return productUpdatePluginCompatibilityResource.get(ProductUpdatePluginCompatibilityRepresentation.class);
    }

    public AvailablePluginCollectionRepresentation searchPlugins(String query)
    {
        return searchPlugins(query, 0);
    }

    /**
     * Option.option turns a null query into none; results are filtered as recently updated and
     * start at the given offset.
     */
    public AvailablePluginCollectionRepresentation searchPlugins(String query, int offset)
    {
        WebResource plugins = client.resource(uriBuilder.buildAvailablePluginCollectionUri(UpmMarketplaceFilter.RECENTLY_UPDATED,
                                                                                  Option.option(query),
                                                                                  offset));
        return plugins.type("application/vnd.atl.plugins.available+json")
            .get(AvailablePluginCollectionRepresentation.class);
    }

    public AvailablePluginCollectionRepresentation getAvailablePlugins(UpmMarketplaceFilter filter)
    {
        return getAvailablePlugins(filter, Option.none(String.class), Option.none(String.class));
    }

    public AvailablePluginCollectionRepresentation getAvailablePluginsWithCategory(UpmMarketplaceFilter filter, Option<String> category)
    {
        return getAvailablePlugins(filter, category, Option.none(String.class));
    }

    /**
     * The loop runs at most once, since an Option holds zero or one value; with a cost present a
     * cost query parameter is added to the category URI.
     */
    private AvailablePluginCollectionRepresentation getAvailablePlugins(UpmMarketplaceFilter filter, Option<String> category, Option<String> cost)
    {
        URI uri = uriBuilder.buildAvailablePluginCollectionUriWithCategory(filter, category, 0);
        for (String c: cost)
            uri = UriBuilder.fromUri(uri).queryParam("cost", c).build();

        WebResource availablePlugins = client.resource(uri);
        return availablePlugins.type("application/vnd.atl.plugins.available+json")
                        .get(AvailablePluginCollectionRepresentation.class);
    }

    /**
     * No content type is set, and the response is read into whatever entity type the caller
     * passes.
     */
    public <T> T getAvailablePlugins(UpmMarketplaceFilter filter, Class<T> entityType)
    {
        WebResource availablePlugins = client.resource(uriBuilder.buildAvailablePluginCollectionUri(filter, Option.none(String.class), 0));
        return availablePlugins.get(entityType);
    }

    public <T> T getAvailablePlugin(String pluginKey, Class<T> entityType)
    {
        WebResource availablePlugin = client.resource(uriBuilder.buildAvailablePluginUri(pluginKey));
        // Sets the available-plugin content type and reads the body as the caller's entity type.
        return availablePlugin.type("application/vnd.atl.plugins.available.plugin+json").get(entityType);
    }

    public PacDetailsRepresentation getPacDetails(TestPlugins plugin, String version)
    {
        return getPacDetails(plugin.getKey(), version);
    }

    private PacDetailsRepresentation getPacDetails(String pluginKey, String version)
    {
        WebResource pacDetails = client.resource(uriBuilder.buildPacPluginDetailsResourceUri(pluginKey, version));
        return pacDetails.type("application/vnd.atl.plugins.pac.details+json").get(PacDetailsRepresentation.class);
    }

    public AvailablePluginRepresentation getAvailablePlugin(TestPlugins plugin)
    {
        return getAvailablePlugin(plugin.getKey(), AvailablePluginRepresentation.class);
    }

    public PurchasedPluginCollectionRepresentation getPurchasedPlugins()
    {
        return client.resource(uriBuilder.buildPurchasedPluginCollectionUri())
            .get(PurchasedPluginCollectionRepresentation.class);
    }

    public ProductVersionRepresentation getProductVersionRepresentation()
    {
        WebResource productVersion = client.resource(uriBuilder.buildProductVersionUri());
        return productVersion.get(ProductVersionRepresentation.class);
    }
    
    public ChangesRequiringRestartRepresentation getChangesRequiringRestart()
    {
    	WebResource changes = client.resource(uriBuilder.buildChangesRequiringRestartUri());
    	// Reads the list of pending changes; deleteChangeRequiringRestart uses it to assert the
    	// deleted change is gone.
    	return changes.type("application/vnd.atl.plugins.changes.requiring.restart+json").get(ChangesRequiringRestartRepresentation.class);
    }
    
    public void cancelChangesRequiringRestart(String pluginKey)
    {
        // Sends a DELETE for the plugin's change-requiring-restart entry without inspecting the
        // response.
        client.resource(uriBuilder.buildChangesRequiringRestartUri(pluginKey)).delete();
    }

    /**
     * Polls the task at the response's Location every 250 ms until it finishes or timeout elapses.
     * A 202 from the task hands over to a follow-up POST, whose wait starts with the full timeout
     * again, or to a cleanup DELETE; a 303 is followed with a GET; a 200 with an error media type
     * throws AsynchronousTaskException. clazz may be ClientResponse, in which case the raw
     * response is returned.
     */
    public <T> T waitForCompletion(ClientResponse acceptResponse, Class<T> clazz, Duration timeout)
    {
        int status = acceptResponse.getStatus();
        // Only 202 Accepted or 201 Created starts polling; any other status throws
        // IllegalStateException with the status in the message.
        check(status == Response.Status.ACCEPTED.getStatusCode() || status == Response.Status.CREATED.getStatusCode(),
              "Unexpected error " + status + " after submitting asynchronous task");
        URI taskLocation = acceptResponse.getLocation();
        WebResource taskResource = client.resource(taskLocation);

        int pollMillis = 250;
        // The deadline is fixed here, so time spent in requests and sleeps both count toward the
        // timeout.
        DateTime pollStart = new DateTime();
        DateTime pollUntil = pollStart.plus(timeout);
        long minutes = 0;
        ClientResponse clientResponse;
        
        while (true)
        {
            DateTime now = new DateTime();
            //if we have exceeded our poll time given the timeout, then it's time to bail
            if (now.isAfter(pollUntil))
            {
                throw new IllegalStateException
                ("Timed out after waiting " + PeriodFormat.getDefault().print(timeout.toPeriod()) +
                                                " for asynchronous task result");
            }
            
            // Raw response so the loop can branch on status and media type instead of Jersey
            // throwing on errors.
            clientResponse = taskResource.get(ClientResponse.class);
            
            //a 202 means the task hands over to a follow-up step
            if (clientResponse.getStatus() == Response.Status.ACCEPTED.getStatusCode())
            {
            	// Parsed with AsyncTaskRep, which reads only the two next-step URIs from the
            	// status object.
            	AsyncTaskRep.Status rep = getTaskInstallStatus(clientResponse);
                
                if (rep.nextTaskPostUri != null)
                {
                    ClientResponse nextTaskResponse = client.resource(rep.nextTaskPostUri)
                            .type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class);
                    // Recurses with the same timeout, so a chain of follow-up tasks can wait
                    // longer in total than one timeout.
                    return waitForCompletion(nextTaskResponse, clazz, timeout);
                }
                if (rep.cleanupDeleteUri != null)
                {
                    ClientResponse deleteResponse = client.resource(rep.cleanupDeleteUri)
                        .delete(ClientResponse.class);
                    assertStatus(Response.Status.NO_CONTENT.getStatusCode(), deleteResponse);
                    // Returns the DELETE response cast to T, which matches the declared type only
                    // when the caller asked for ClientResponse.
                    return (T)deleteResponse;
                }
                throw new IllegalStateException("got 202 status from async task but with no next step URI");
            }
            
            //any status other than 200 ends the polling and is handled below
            if (clientResponse.getStatus() != Response.Status.OK.getStatusCode())
            {
                break;
            }
            // A 200 whose media subtype ends in err+json is an error report; the exception carries
            // the sub-code when present, otherwise the error message.
            if (isTaskErrorRepresentation(clientResponse))
            {
                LegacyAsyncTaskRepresentation errorRep = clientResponse.getEntity(LegacyAsyncTaskRepresentation.class);
                String subCode = errorRep.getStatus().getSubCode();
                String message = errorRep.getStatus().getErrorMessage();
                throw new AsynchronousTaskException(clientResponse.getStatus(),
                		Option.option(subCode),
                        Option.option(subCode).getOrElse(message));
            }
            // A 200 whose subtype ends in complete+json ends polling; any other 200 means the task
            // is still running.
            if (isTaskDone(clientResponse))
            {
                break;
            }

            try
            {
                // Interruptions are swallowed, so polling continues until completion or the
                // deadline.
                Thread.sleep(pollMillis);
            }
            catch (InterruptedException e)
            {
            }
            
            // Elapsed time uses the timestamp taken before this round's request and sleep; a
            // message is printed once each time a new whole minute is reached, for example at 61
            // seconds newMinutes becomes 1, which exceeds 0.
            long newMinutes = new Duration(pollStart, now).getStandardSeconds() / 60;
            if (newMinutes > minutes)
            {
                minutes = newMinutes;
                System.out.println("...still polling asynchronous task...");
            }
        }
        
        // at this point, we either have a 303, the original plugin json representation, or the some other error repr
        
        if (clientResponse.getStatus() == Response.Status.SEE_OTHER.getStatusCode())
        {
        	// The 303 Location is fetched directly as the requested type, since the client does
        	// not follow redirects itself.
        	WebResource completionResource = client.resource(clientResponse.getLocation());
        	return completionResource.get(clazz);
        }
        // For a 200 result the body is converted to clazz, except when the caller asked for
        // ClientResponse, where the response itself is returned.
        if(!ClientResponse.class.equals(clazz))
        {
            return clientResponse.getEntity(clazz);
        }
        else
        {
            return (T)clientResponse;
        }
    }
    
    /**
     * Waits for tasks that report a JSON task representation with links: the 202 body's alternate
     * link, resolved against the base URL, is polled until done.
     */
    private AsyncTaskRepresentation waitForCompletionWithNewTaskApi(ClientResponse acceptResponse)
    {
        check(acceptResponse.getStatus() == Response.Status.ACCEPTED.getStatusCode(),
              "Unexpected error " + acceptResponse.getStatus());

        LegacyAsyncTaskRepresentation initialTaskRep =
                acceptResponse.getEntity(LegacyAsyncTaskRepresentation.class);
        // The link is taken from the initial 202 body; check throws when the alternate link is
        // missing.
        URI taskLocation = initialTaskRep.getLinks().get("alternate");
        check(taskLocation != null, "Task link was missing from response");
        WebResource taskResource = client.resource(getBaseUrl().resolve(taskLocation));

        // The 60000 ms limit is compared with the sum of requested sleep intervals, not wall-clock
        // time, so time spent in the requests themselves is not counted.
        int maxWait = 60000;
        int interval;
        for (int i = 0; i < maxWait; i += interval) {
            AsyncTaskRepresentation taskResponse =
                    taskResource.get(AsyncTaskRepresentation.class);
            if (taskResponse.done) {
                return taskResponse;
            }
            // The server's pollDelay is used when positive, otherwise 100 ms; with a pollDelay of
            // 500 the loop polls at most 120 times before giving up.
            interval = taskResponse.pollDelay > 0 ? taskResponse.pollDelay : 100;
            try {
                Thread.sleep(interval);
            }
            catch (InterruptedException e) {
            }
        }
        throw new IllegalStateException("Task did not complete within 60 seconds");
    }

    /**
     * Turns an error reported in the finished task into an IllegalStateException; a null error
     * means success.
     */
    private void requireSuccessfulAsyncTaskResult(AsyncTaskRepresentation result)
    {
        if (result.error != null)
        {
            throw new IllegalStateException("Async task returned error: " + result.error);
        }
    }

    /**
     * Jackson maps the task body onto this through the JsonCreator constructors, keeping only the
     * status object and its two next-step URIs.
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
        	 * When set, waitForCompletion POSTs to this URI and waits on the task that POST
        	 * starts.
        	 */
        	final URI nextTaskPostUri;
    		/**
    		 * When set and nextTaskPostUri is absent, waitForCompletion DELETEs this URI and
    		 * requires 204 No Content.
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
    
    private AsyncTaskRep.Status getTaskInstallStatus(ClientResponse response)
    {
    	AsyncTaskRep rep = response.getEntity(AsyncTaskRep.class);
    	return rep.status;
    }
    
    private boolean isTaskErrorRepresentation(ClientResponse response)
    {
        // Identifies error bodies by the media subtype suffix alone; waitForCompletion checks this
        // before isTaskDone.
        return response.getType().getSubtype().endsWith("err+json");
    }
    
    private boolean isTaskDone(ClientResponse response)
    {
        // A subtype ending in complete+json marks a finished task whose 200 response
        // waitForCompletion returns or converts.
        return response.getType().getSubtype().endsWith("complete+json");
    }
    
    /**
     * Returns an object that can generate URIs for UPM queries. 
     */
    public UpmUriBuilder getUriBuilder()
    {
        return uriBuilder;
    }

    public final void checkInstalled(TestPlugins plugin)
    {
        checkInstalled(plugin.getKey());
    }

    private void checkInstalled(String pluginKey)
    {
        // Any status other than 200 counts as not installed and throws IllegalStateException
        // naming the plugin.
        if (getPlugin(pluginKey, ClientResponse.class).getResponseStatus() != Response.Status.OK)
        {
            throw new IllegalStateException("Plugin " + pluginKey + " is not installed");
        }
    }
    
    public final void checkNotInstalled(TestPlugins... plugins)
    {
        String[] pluginKeys = Arrays.stream(plugins)
                .map(TestPlugins::getKey)
                .toArray(String[]::new);
        checkNotInstalled(pluginKeys);
    }

    /**
     * Every key is queried; any status other than 404, including server errors, counts as
     * installed. One installed key gives a singular message, several give a list, and an empty
     * argument list makes no request and passes.
     */
    private void checkNotInstalled(String... keys)
    {
        List<String> installed = new ArrayList<String>();
        for (String key : keys)
        {
            if (getPlugin(key, ClientResponse.class).getResponseStatus() != Response.Status.NOT_FOUND)
            {
                installed.add(key);
            }
        }
        if (installed.size() == 1)
        {
            throw new IllegalStateException("Plugin " + installed.get(0) + " is installed");
        }
        else if (installed.size() > 1)
        {
            throw new IllegalStateException("Plugins " + installed + " are installed");
        }
    }

    public CollectionRepresentation<BundleSummaryRepresentation> getBundles()
    {
        WebResource bundles = client.resource(uriBuilder.buildOsgiBundleCollectionUri());
        return bundles.get(new GenericType<CollectionRepresentation<BundleSummaryRepresentation>>() {});
    }

    public BundleRepresentation getBundle(long id)
    {
        WebResource bundle = client.resource(uriBuilder.buildOsgiBundleUri(id));
        return bundle.get(BundleRepresentation.class);
    }

    /**
     * Reads the body as a string first so that, when it is not valid JSON, the raw text can be
     * quoted in the exception; a non-2xx status fails earlier in assertOK.
     */
    private MpacOverrides getFakeMpacOverrides() throws Exception
    {
        ObjectMapper mapper = new ObjectMapper(new MappingJsonFactory());
        ClientResponse response = client.resource(
                        UriBuilder.fromUri(getBaseUrl()).path("rest/fakempac/1.0/").path("control").path("overrides").build())
                .accept(MediaType.APPLICATION_JSON)
                .get(ClientResponse.class);
        assertOK(response, "ControlResource#getOverrides");
        String responseBody = response.getEntity(String.class);
        try
        {
            return mapper.readValue(responseBody, MpacOverrides.class);
        }
        catch (JsonParseException e)
        {
            throw new RuntimeException("Invalid JSON '" + responseBody + "'", e);
        }
    }

	/**
	 * For a remotable plugin the first descriptor URI of the matching TestPlugins entry is
	 * returned; when the key matches no entry or the entry has no descriptor URI, the normal
	 * download URI is built instead.
	 */
	private URI makeDownloadUri(InstallParams params)
	{
		if (params.connect)
		{
			for (TestPlugins tp: TestPlugins.fromKey(params.pluginKey))
			{
				// Only need one URI per plugin
				for (URI u: tp.getDescriptorUri(getBaseUrl()))
					return u;
			}
		}
		return makeDownloadUri(params.pluginKey, params.version);
	}

    /**
     * The loop returns the versioned URI when a version is present; otherwise the unversioned
     * download URI is built.
     */
    private URI makeDownloadUri(String pluginKey, Option<String> version)
    {
        for (String v: version)
            return TestPlugins.getDownloadUri(pluginKey, v, getBaseUrl());
        return TestPlugins.getDownloadUri(pluginKey, getBaseUrl());
    }
    
    /**
     * Passes statuses 200 through 299 inclusive and returns the response so calls can be chained;
     * any other status throws with the body included.
     */
    private ClientResponse assertOK(ClientResponse resp, String name)
    {
        if ((resp.getStatus() >= 200) && (resp.getStatus() < 300))
        {
            return resp;
        }
        throw badResponseException(resp, name);
    }

    /**
     * Its message names the post-update stub deletion request because waitForCompletion's cleanup
     * DELETE is the only caller.
     */
    private void assertStatus(int status, ClientResponse resp)
    {
        if (resp.getStatus() != status)
        {
            throw badResponseException(resp, "post-update stub deletion request");
        }
    }

    /**
     * Only statuses of 400 and above fail, so redirects and other 3xx responses pass.
     */
    private void assertNoError(ClientResponse resp, String name)
    {
        if (resp.getStatus() >= 400)
        {
            throw badResponseException(resp, name);
        }
    }

    /**
     * Reads the whole response body into the message, which consumes the entity stream; read
     * errors are ignored and a blank body leaves only the status and name in the text.
     */
    private IllegalStateException badResponseException(ClientResponse resp, String name)
    {
        String body = null;
        try (InputStream inputStream = resp.getEntityInputStream())
        {
            body = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        }
        catch (IOException ignored)
        {
        }
        return new IllegalStateException("unexpected error " + resp.getStatus() + " from " + name +
                (StringUtils.isBlank(body) ? "" : ": " + body));
    }

    /**
     * The X-Atlassian-Token no-check header goes with the DELETE; the response is not inspected.
     */
    private void resetMarketplaceCache()
    {
        client.resource(uriBuilder.buildMarketplaceCacheUri())
            .header("X-Atlassian-Token", "no-check")
            .delete();
    }

    /**
     * Shared base for both operation sets; waitForTriggeredJobs GETs the test scheduled-job URI
     * and fails only on a status of 400 or above.
     */
    private abstract class StateOperations
    {
        public void waitForTriggeredJobs()
        {
            URI uri = uriBuilder.buildTestScheduledJobUri();
            assertNoError(client.resource(uri).get(ClientResponse.class), "wait for triggered jobs");
        }
    }

    /**
     * Asks the server to fetch the plugin itself by sending the URL in an install-uri JSON body;
     * the second constructor argument is null.
     */
    private static class UrlDownloadSource implements DownloadSource
    {
        final String url;

        UrlDownloadSource(String url)
        {
            this.url = url;
        }

        public ClientResponse post(WebResource resource)
        {
            return resource.type("application/vnd.atl.plugins.install.uri+json")
                    .post(ClientResponse.class, new PluginCollectionResource.InstallPluginUri(url, null));
        }
    }

    private static class FileDownloadSource implements DownloadSource
    {
        final File file;

        FileDownloadSource(File file)
        {
            this.file = file;
        }

        public ClientResponse post(WebResource resource)
        {
            File file = this.file;

            // A missing file is looked up again under test-jars on the classpath; if that copy
            // does not exist either, IllegalStateException names the path.
            if (!file.exists())
            {
                file = new File(getClass().getClassLoader().getResource("test-jars/" + file.getPath()).getFile()); // assume it's in our test-jars
                if (!file.exists())
                    throw new IllegalStateException("plugin file not found: " + file);
            }

            FormDataMultiPart pluginPart = new FormDataMultiPart();
            // The plugin goes in a form part named plugin as an octet stream, inside a multipart
            // request whose boundary parameter is set explicitly.
            pluginPart.bodyPart(new FileDataBodyPart("plugin", file, MediaType.APPLICATION_OCTET_STREAM_TYPE));
            // multipart content type set explicitly, with a fixed boundary
            MediaType multipartFormDataWithBoundary = new MediaType(MediaType.MULTIPART_FORM_DATA_TYPE.getType(), MediaType.MULTIPART_FORM_DATA_TYPE.getSubtype(), Collections.singletonMap("boundary", "some simple boundary"));
            return resource.type(multipartFormDataWithBoundary).post(ClientResponse.class, pluginPart);
        }
    }

    private static class StreamDownloadSource implements DownloadSource
    {
        final StreamingOutput stream;

        StreamDownloadSource(StreamingOutput stream)
        {
            this.stream = stream;
        }

        /**
         * Uploads content produced by a StreamingOutput without buffering it all: the writer fills
         * a pipe on a common-pool thread while Jersey reads the other end as the multipart body.
         */
        public ClientResponse post(WebResource resource)
        {
            FormDataMultiPart pluginPart = new FormDataMultiPart();

            try
            {
                PipedInputStream snk = new PipedInputStream();
                // Constructing the output stream with the input connects the two ends; a connect
                // failure is rethrown as UncheckedIOException below.
                PipedOutputStream os = new PipedOutputStream(snk);
                // Writer and reader must run on different threads, since a pipe written and read
                // by one thread blocks once its buffer is full.
                ForkJoinPool.commonPool().execute(() -> {
                    // The try-with-resources closes the output when writing ends, so the reading
                    // side sees end of stream; a write failure is rethrown on the pool thread
                    // after that close.
                    try (PipedOutputStream out = os)
                    {
                        stream.write(out);
                    }
                    catch (IOException writeError)
                    {
                        throw new UncheckedIOException(writeError);
                    }
                });
                    // Registers the pipe's read end as the plugin part with the file name
                    // plugin.jar.
                    pluginPart.bodyPart(new StreamDataBodyPart("plugin", snk, "plugin.jar", MediaType.APPLICATION_OCTET_STREAM_TYPE));
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
            // multipart content type set explicitly, with a fixed boundary
            MediaType multipartFormDataWithBoundary = new MediaType(MediaType.MULTIPART_FORM_DATA_TYPE.getType(), MediaType.MULTIPART_FORM_DATA_TYPE.getSubtype(), Collections.singletonMap("boundary", "some simple boundary"));
            return resource.type(multipartFormDataWithBoundary).post(ClientResponse.class, pluginPart);
        }
    }

    /**
     * Operations that record no undo; runUnsafely passes an instance to its task, and
     * ClearChangeRequiringRestartTask uses it from inside a cleanup.
     */
    public class NonUndoableStateChangingOperations extends StateOperations
    {
        /**
         * Without useToken no token query parameter is sent, which lets tests observe the server's
         * answer to a request without one.
         */
        public ClientResponse updateAll(boolean useToken)
        {
            WebResource updateAll = client.resource(uriBuilder.buildUpdateAllUri());
            if(useToken){
                updateAll = updateAll.queryParam("token", getXsrfToken());
            }
            return updateAll.type("application/vnd.atl.plugins.updateall+json")
                    .post(ClientResponse.class);
        }

        public ClientResponse updateAllAndWaitForCompletion(boolean useToken)
        {
            // Any status other than 202 is returned at once; otherwise the task is polled for up
            // to LONGEST_TIMEOUT and its final response returned.
            ClientResponse response = updateAll(useToken);
            if (response.getStatus() != Response.Status.ACCEPTED.getStatusCode())
            {
                return response;
            }
            return waitForCompletion(response, ClientResponse.class, LONGEST_TIMEOUT);
        }

        ClientResponse disableAllIncompatible()
        {
            // Starts the disable-all-incompatible task with an empty POST and returns the initial
            // response.
            WebResource disableAll = client.resource(uriBuilder.buildDisableAllIncompatibleUri());
            return disableAll.type("application/vnd.atl.plugins.disableall+json")
                    .post(ClientResponse.class);
        }

        public ClientResponse disableAllIncompatibleAndWaitForCompletion()
        {
            ClientResponse response = disableAllIncompatible();
            if (response.getStatus() != Response.Status.ACCEPTED.getStatusCode())
            {
                return response;
            }
            return waitForCompletion(response, ClientResponse.class, LONGEST_TIMEOUT);
        }
        
		public void deleteChangeRequiringRestart(String pluginKey)
		{
			// A status of 400 or above throws; afterwards a JUnit assertion requires that no
			// pending change has this plugin's key.
			ClientResponse resp = client.resource(uriBuilder.buildChangeRequiringRestart(pluginKey)).delete(ClientResponse.class);
			assertNoError(resp,"deleting change requiring restart");
			Assert.assertTrue(getChangesRequiringRestart().getChanges().stream().noneMatch(change -> change.getKey().equals(pluginKey)));
		}

        /**
         * Adds entries synchronously
         */
        public void fillAuditLogEntries(List<String> entries)
        {
            fillAuditLogEntries(entries, uriBuilder);
        }

        /**
         * Writes the given entries with one PUT, then reads a page one entry longer than the list
         * to check the log now holds exactly that many; for three entries a page of four is
         * requested, so a fourth entry left in the log fails the check.
         */
        private void fillAuditLogEntries(List<String> entries, BaseUriBuilder uri)
        {
            WebResource addEntriesResource = client.resource(uri.buildAuditLogFeedUri());
            ClientResponse resp = addEntriesResource.type("application/vnd.atl.plugins.audit.log.entries+json")
                    .put(ClientResponse.class, new AuditLogSyndicationResource.FillEntriesRepresentation(entries));
            assertOK(resp, "AuditLogSyndicationResource");
            int n = getAuditLogFeed(uri, 0, entries.size() + 1).getEntries().size();
            check( n == entries.size(), "Tried to set the audit log to have " + entries.size() + " entries, but it still has " + n + " entries");
        }
        
        public void purgeAuditLogFeed()
        {
            // Filling with an empty list leaves the log empty, and the count check confirms zero
            // entries.
            fillAuditLogEntries(Collections.emptyList());
        }

        public void purgeAuditLogFeedPip()
        {
            fillAuditLogEntries(Collections.emptyList(), pipUriBuilder);
        }

        public ClientResponse updateNotification(UserKey userKey, NotificationType type, TestPlugins plugin, NotificationRepresentation representation)
        {
            WebResource resource = client.resource(uriBuilder.buildNotificationUri(userKey, type, TestPlugins.escapeKey(plugin.getKey())));
            return resource.type("application/vnd.atl.plugins+json").post(ClientResponse.class, representation);
        }
        
        public void refreshNotifications()
        {
            // The refresh path is written out against the base URL; a non-2xx status throws.
            ClientResponse resp = client.resource(getBaseUrl() + "/rest/plugins/1.0/test/notifications/refresh").post(ClientResponse.class);
            assertOK(resp, "NotificationRefreshResource");
        }
        
        public PurchasedPluginUpdateResultCollectionRepresentation updatePurchasedPlugins(String username,
                String password)
        {
            MacCredentialsRepresentation credentials = new MacCredentialsRepresentation(username, password);
            // The credentials travel in the JSON body, and the typed POST throws on a non-2xx
            // status.
            return client.resource(uriBuilder.buildPurchasedPluginCheckUri().toString())
                .type("application/vnd.atl.plugins+json")
                .post(PurchasedPluginUpdateResultCollectionRepresentation.class, credentials);
        }
        
        public ClientResponse postToLicenseReceiptServlet(String pluginKey, String licenseString, String referrer)
        {
            // The Referer header is added only for a non-null referrer.
            WebResource.Builder licenseServlet = client.resource(uriBuilder.buildLicenseReceiptUri(pluginKey)).accept(MediaType.TEXT_HTML);
            if (referrer != null)
            {
                licenseServlet = licenseServlet.header("Referer", referrer);
            }
            
            // A non-null license is sent as a form field named license; with null the POST has no
            // body.
            if (licenseString != null)
            {
                Form form = new Form();
                form.add("license", licenseString);
                return licenseServlet.post(ClientResponse.class, form);
            }

            return licenseServlet.post(ClientResponse.class);
        }
        
        public void addFakeMacLicense(String pluginKey, String licenseString, boolean evaluation, String purchaser)
        {
            // Posts a form to the fake MAC config servlet; the empty new-license field accompanies
            // the add-on key, license, evaluation flag and purchaser, and a status of 400 or above
            // throws.
            URI uri = uriBuilder.makeAbsolute(URI.create("/upm/plugins/servlet/fakemac/config"));
            WebResource.Builder configServlet = client.resource(uri).accept(MediaType.TEXT_HTML);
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
            // Sends clear-license with the value * to the same config servlet.
            form.add("clear-license", "*");
            assertNoError(configServlet.post(ClientResponse.class, form), "fake MAC");
        }

        public void triggerScheduledJob(Class<? extends UpmScheduledJob> jobClass)
        {
            // The job class's fully qualified name is appended as one more path segment of the
            // scheduled-job URI.
            URI uri = URI.create(uriBuilder.buildTestScheduledJobUri().toString() + "/" + jobClass.getName());
            assertNoError(client.resource(uri).post(ClientResponse.class), "trigger scheduled job");
        }

        public void clearMarketplaceCache()
        {
            resetMarketplaceCache();
        }
    }

	/**
	 * Records an undo task for each successful change and runs them newest first in restoreState,
	 * also reached through close. Tasks are compared by description, so recording a task whose
	 * description is already present keeps the first one; for example, two setUpmSettings calls
	 * keep the snapshot taken before the first, and undo restores that.
	 */
	public class StateChangingOperations extends StateOperations implements AutoCloseable
    {
        /**
         * Insertion-ordered so restoreState can reverse the order in which changes were made; the
         * set semantics drop a second task with the same description.
         */
        private final Set<CleanupTask> cleanupTasks = new LinkedHashSet<CleanupTask>();

        public void restoreState()
        {
        	// Works on a reversed copy, so undo tasks that add to or remove from cleanupTasks
        	// while running do not disturb the iteration.
        	List<CleanupTask> todo = new ArrayList<CleanupTask>(cleanupTasks);
        	Collections.reverse(todo);
        	List<Pair<CleanupTask, Exception>> failedTasks = new ArrayList<Pair<CleanupTask, Exception>>();
        	
        	for (CleanupTask task: todo)
        	{
        		boolean skip = false;
        		// A task is skipped when its related task is anywhere in the same batch; for
        		// example, after installing and then disabling plugin A, the re-enable task is
        		// skipped because uninstalling A is also pending.
        		for (CleanupTask moreImportantTask: task.taskThatMakesThisTaskIrrelevant())
        		{
                    if (todo.contains(moreImportantTask))
                    {
                        skip = true;
                        break;
                    }
                }
            	if (!skip)
            	{
        			try
        			{
        				// A failing task is recorded and the remaining tasks still run, so one
        				// failure does not leave the rest of the state changed.
        				task.run();
        			}
        			catch (Exception e)
        			{
        				failedTasks.add(Pair.pair(task, e));
        			}
        		}
        	}
        	// Cleared after the loop so that tasks recorded by the undo calls themselves, such as
        	// setUpmSettings recording a new restore task, are discarded too.
        	cleanupTasks.clear();

            if (!failedTasks.isEmpty())
			{
				List<String> problems = new ArrayList<String>();
                for (Pair<CleanupTask, Exception> te : failedTasks)
				{
                    problems.add(te.first().getDescription() + " (" + te.second() + ")");
				}
				// All failures are reported together, each with its description and exception,
				// after every other task has run.
				throw new IllegalStateException("Unexpected error(s) while cleaning up test state; subsequent tests may be invalid!" +
				        "  Unable to undo these actions: " + String.join(", ", problems));
			}
        }
        
        /**
         * Forgets all recorded undo tasks without running them; the SYSADMIN cleanup tasks call
         * this so their own runWithChanges does not reverse what they just did.
         */
        public void clearUndoState()
        {
        	cleanupTasks.clear();
        }

        public void ensureNotInstalled(TestPlugins... plugins)
        {
            for (TestPlugins plugin : plugins)
            {
                // Each plugin is deleted and then checked for a 404; a plugin that is already
                // absent passes because 404 is accepted.
                uninstallPluginAndVerify(plugin);
            }
        }
        
        /**********************/
        /* plugin enablement */
        /**********************/

        
        public ClientResponse enablePlugin(TestPlugins plugin)
        {
            return enablePlugin(plugin.getKey());
        }

        public void enablePluginAndVerify(TestPlugins plugin)
        {
            enablePlugin(plugin.getKey());
            // Reads the plugin back through the UPM endpoint and throws unless it reports itself
            // enabled.
            check(getPlugin(plugin).isEnabled(), "Plugin should be enabled");
        }

        public void enablePluginAndVerifyPip(TestPlugins plugin)
        {
            // Both the enable and the read-back go through the pip builder.
            enablePlugin(pipUriBuilder.buildPluginUri(plugin.getKey()), plugin.getKey(), pipUriBuilder);
            check(getPluginPip(plugin.getKey(), PluginRepresentation.class).isEnabled(), "Plugin pip should be enabled");
        }

        public ClientResponse enablePlugin(String pluginKey)
        {
            return enablePlugin(uriBuilder.buildPluginUri(pluginKey), pluginKey);
        }

        ClientResponse enablePlugin(URI pluginUri, String pluginKey)
        {
            return enablePlugin(pluginUri, pluginKey, uriBuilder);
        }

        /**
         * On 200 or 202 the re-enable undo task recorded by a previous disable is dropped, so a
         * disable followed by an enable leaves nothing to undo. Enabling a plugin that was
         * disabled beforehand records no undo.
         */
        private ClientResponse enablePlugin(URI pluginUri, String pluginKey, BaseUriBuilder uri)
        {
            WebResource pluginResource = client.resource(uri.makeAbsolute(pluginUri));
            return removeTaskIfSuccessful(pluginResource.type("application/vnd.atl.plugins.plugin+json")
                    .put(ClientResponse.class, new TestRepresentationBuilder.PluginRepresentationBuilder().build()), new SetPluginEnabledTask(pluginKey, true));
        }

        public ClientResponse disablePlugin(TestPlugins plugin)
        {
            return disablePlugin(plugin.getKey());
        }

        public void disablePluginAndVerify(TestPlugins plugin)
        {
            disablePlugin(plugin.getKey());
            check(!getPlugin(plugin).isEnabled(), "Plugin should be disabled");
        }

        public void disablePluginAndVerifyPip(TestPlugins plugin)
        {
            disablePlugin(plugin.getKey(), pipUriBuilder);
            check(!getPluginPip(plugin.getKey(), PluginRepresentation.class).isEnabled(), "Plugin pip should be disabled");
        }

        public ClientResponse disablePlugin(String pluginKey)
        {
            return disablePlugin(pluginKey, uriBuilder);
        }

        /**
         * On 200 or 202 records a task that re-enables the plugin on undo; other statuses record
         * nothing.
         */
        private ClientResponse disablePlugin(String pluginKey, BaseUriBuilder uri)
        {
            WebResource pluginResource = client.resource(uri.buildPluginUri(pluginKey));
            return addTaskIfSuccessful(pluginResource.type("application/vnd.atl.plugins.plugin+json")
                    .put(ClientResponse.class, new TestRepresentationBuilder.PluginRepresentationBuilder().enabled(false).build()), new SetPluginEnabledTask(pluginKey, true));
        }
        
        public ClientResponse enablePluginModule(String pluginKey, String moduleKey)
        {
            WebResource pluginModuleResource = client.resource(uriBuilder.buildPluginModuleUri(pluginKey, moduleKey));
            // On success drops the re-enable undo task that a previous disablePluginModule
            // recorded for this module.
            return removeTaskIfSuccessful(pluginModuleResource.type("application/vnd.atl.plugins.plugin.module+json")
                    .put(ClientResponse.class, new TestRepresentationBuilder.PluginModuleRepresentationBuilder().build()), new SetPluginModuleEnabledTask(pluginKey, moduleKey, true));
        }

        public ClientResponse disablePluginModule(String pluginKey, String moduleKey)
        {
            WebResource pluginModuleResource = client.resource(uriBuilder.buildPluginModuleUri(pluginKey, moduleKey));
            // On 200 or 202 records a task that re-enables the module; the task is skipped during
            // undo when the plugin's uninstall is also pending.
            return addTaskIfSuccessful(pluginModuleResource.type("application/vnd.atl.plugins.plugin.module+json")
                    .put(ClientResponse.class, new TestRepresentationBuilder.PluginModuleRepresentationBuilder().enabled(false).build()), new SetPluginModuleEnabledTask(pluginKey, moduleKey, true));
        }
        
        public void rememberEnabledStateOfAllPlugins()
        {
        	// Snapshots the enablement of every plugin; the undo PUTs the snapshot back and
        	// requires a 2xx status.
        	PluginsEnablementState config = client.resource(uriBuilder.buildEnablementStateUri()).get(PluginsEnablementState.class);
        	cleanupTasks.add(new SetPluginsEnabledTask(config));
        }

        
        /**********************/
        /* plugin operations */
        /**********************/
        
        ClientResponse installPluginAndReturnInitialResponse(InstallParams params)
        {
        	// Chooses the endpoint, then the token: "bad-token" when requested, otherwise one
        	// fetched from that endpoint's HEAD. Records no undo.
        	BaseUriBuilder ub = params.pip ? pipUriBuilder : uriBuilder;
            String token = params.badToken ? "bad-token" : getXsrfToken(ub);
            WebResource resource = client.resource(ub.buildPluginCollectionUri()).queryParam("token", token);
            // The fallback URL source is built even when a source is set, because getOrElse's
            // argument is evaluated before the call.
            DownloadSource downloadSource = params.downloadSource.getOrElse(new UrlDownloadSource(makeDownloadUri(params).toString()));
            return downloadSource.post(resource);
        }
        
        public ClientResponse installPluginAndReturnAcceptedResponse(InstallParams params)
        {
            ClientResponse resp = installPluginAndReturnInitialResponse(params);
            // Records the uninstall on 200 or 202 without waiting for the task to finish.
            addTaskIfSuccessful(resp, new UninstallPluginTask(params.pluginKey));
            return resp;
        }

        public ClientResponse installPluginAndWaitForCompletion(String pluginKey)
        {
            return installPluginAndWaitForCompletion(InstallParams.forPluginKey(pluginKey));
        }

        /**
         * A remotable test plugin is installed from its descriptor.
         */
        public ClientResponse installPluginAndWaitForCompletion(TestPlugins plugin)
        {
            return installPluginAndWaitForCompletion(InstallParams.forTestPlugin(plugin));
        }

        public ClientResponse installPluginAndWaitForCompletion(InstallParams params)
        {
        	ClientResponse acceptResponse = installPluginAndReturnInitialResponse(params);
        	// Anything but 202 Accepted throws AsynchronousTaskException built from the response.
        	if (!acceptResponse.getResponseStatus().equals(Response.Status.ACCEPTED))
        	{
        		throw AsynchronousTaskException.fromResponse(acceptResponse, "installation failed: ");
        	}
        	ClientResponse ret = waitForCompletion(acceptResponse, ClientResponse.class, params.timeout);
            // The uninstall undo is recorded only after the wait returns, so an install whose wait
            // throws leaves no undo behind.
            cleanupTasks.add(new UninstallPluginTask(params.pluginKey));
        	return ret;
        }

        public ClientResponse installApplication(TestApplication app)
        {
            // Falls back to version 1.0.0 when the application reports no available version.
            return installApplication(app, app.getAvailableVersion().getOrElse("1.0.0"));
        }

        public ClientResponse installApplication(TestApplication app, String version)
        {
            String token = getXsrfToken(uriBuilder);
            URI binaryUri = app.getDownloadUri(getBaseUrl(), version);
            // Sends the application binary's URI as an install-uri request, with a token fetched
            // from the UPM endpoint.
            ClientResponse acceptResponse = client.resource(uriBuilder.buildPluginCollectionUri()).queryParam("token", token)
                .type("application/vnd.atl.plugins.install.uri+json").post(ClientResponse.class, new PluginCollectionResource.InstallPluginUri(binaryUri.toString(), null));
            ClientResponse ret = waitForCompletion(acceptResponse, ClientResponse.class, DEFAULT_INSTALL_TIMEOUT);
            // The application uninstall is recorded after the task finishes; a failed wait records
            // nothing.
            cleanupTasks.add(new UninstallApplicationTask(app));
            return ret;
        }

        public void uninstallApplication(TestApplication app)
        {
            // Uninstallable plugin keys come first and application plugin keys after them, all in
            // one bulk request; the recorded application uninstall is then dropped.
            List<String> plugins = new ArrayList<>(app.getUninstallablePluginKeys());
            plugins.addAll(app.getApplicationPluginKeys());
            bulkUninstallPlugins(plugins);
            cleanupTasks.remove(new UninstallApplicationTask(app));
        }
        
        public ClientResponse sendVendorFeedbackForEvent(String pluginKey, String reasonCode, String message,
                String type, String pluginVersion, Option<String> email, Option<String> fullName)
        {
            // Absent email or full name become null fields in the feedback body.
            return client.resource(uriBuilder.buildVendorFeedbackUri(pluginKey)).type("application/vnd.atl.plugins+json").
                    post(ClientResponse.class, new VendorFeedbackRepresentation(reasonCode, message, type, pluginVersion, email.getOrElse((String)null)
                            , fullName.getOrElse((String)null)));
        }

        public void installPluginsAndVerify(TestPlugins first, TestPlugins... rest)
        {
        	List<TestPlugins> list = new ArrayList<TestPlugins>();
        	list.add(first);
        	list.addAll(Arrays.asList(rest));
        	// Plugins are installed one at a time in argument order, each checked for a 200 before
        	// the next starts and each recorded for uninstall.
        	for (TestPlugins plugin: list)
        	{
        		installPluginAndWaitForCompletion(InstallParams.forTestPlugin(plugin));
        		checkInstalled(plugin);
        	}
        }

        public void installPluginsAndVerifyPip(TestPlugins first, TestPlugins... rest)
        {
        	List<TestPlugins> list = new ArrayList<TestPlugins>();
        	list.add(first);
        	list.addAll(Arrays.asList(rest));
        	for (TestPlugins plugin: list)
        	{
        		// Same as installPluginsAndVerify but through the pip endpoint; the installed
        		// check still reads through the UPM endpoint.
        		installPluginAndWaitForCompletion(InstallParams.forTestPlugin(plugin).withPip(true));
        		checkInstalled(plugin);
        	}
        }

        public void installPluginsAndVerify(String first, String... rest)
        {
        	List<String> list = new ArrayList<String>();
        	list.add(first);
        	list.addAll(Arrays.asList(rest));
        	for (String plugin: list)
        	{
        		installPluginAndWaitForCompletion(InstallParams.forPluginKey(plugin));
        		checkInstalled(plugin);
        	}
        }
        
        public void shouldUninstallAdditionalPluginOnExit(String pluginKey)
        {
        	// Records an uninstall for a plugin the test installed by other means.
        	cleanupTasks.add(new UninstallPluginTask(pluginKey));
        }
        
    	public void shouldClearChangeRequiringRestartOnExit(String pluginKey)
    	{
    		// The task clears the change through NonUndoableStateChangingOperations during undo.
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

        private ClientResponse uninstallPluginAndVerify(String pluginKey, BaseUriBuilder uri)
        {
            WebResource pluginResource = client.resource(uri.buildPluginUri(pluginKey));
            ClientResponse response = pluginResource.type("application/vnd.atl.plugins.plugin+json").delete(ClientResponse.class);
            // 204 and 404 are both accepted, so deleting an absent plugin passes; any other status
            // throws before the 404 check runs.
            check(Arrays.asList(Response.Status.NO_CONTENT, Response.Status.NOT_FOUND).contains(response.getResponseStatus()),
                    "Uninstall was " + response.getStatus() + " for plugin " + pluginKey);
            checkNotInstalled(pluginKey);
            // removeTaskIfSuccessful acts only on 200 or 202, so after a 204 or 404 the uninstall
            // task stays recorded; running it later passes because a 404 is accepted.
            return removeTaskIfSuccessful(response, new UninstallPluginTask(pluginKey));
        }

        public ClientResponse uninstallPlugin(TestPlugins plugin)
        {
            return uninstallPlugin(plugin.getKey());
        }

        public ClientResponse uninstallPlugin(String pluginKey)
        {
            WebResource pluginResource = client.resource(uriBuilder.buildPluginUri(pluginKey));
            // No status check: the response is returned, and the uninstall undo is dropped only on
            // 200 or 202.
            return removeTaskIfSuccessful(pluginResource.type("application/vnd.atl.plugins.plugin+json")
                    .delete(ClientResponse.class), new UninstallPluginTask(pluginKey));
        }

        public void bulkUninstallPlugins(TestPlugins... plugins)
        {
            List<String> pluginKeys = Arrays.stream(plugins)
                    .map(TestPlugins::getKey)
                    .collect(Collectors.toList());
            bulkUninstallPlugins(pluginKeys);
        }

        void bulkUninstallPlugins(List<String> pluginKeys)
        {
            WebResource resource = client.resource(uriBuilder.buildBulkPluginUninstallationUri());
            Form f = new Form();
            // Every key becomes a repeated pluginKey form value, and the token travels in the form
            // as well.
            f.put("pluginKey", pluginKeys);
            f.put("token", Collections.singletonList(getXsrfToken()));
            ClientResponse resp = resource.header("X-Atlassian-Token", "no-check")
                    .type(MediaType.APPLICATION_FORM_URLENCODED)
                    .post(ClientResponse.class, f);
            // Waits through the link-based task API and throws if the finished task reports an
            // error.
            requireSuccessfulAsyncTaskResult(waitForCompletionWithNewTaskApi(resp));
        }

        void addUserToRbpTestPluginRole(String userKey)
        {
            // Unlike most setters, success here is 204 No Content, and only that status records
            // the removal undo.
            addTaskIfNoContent(getUserToRbpTestPluginRoleResource(userKey).post(ClientResponse.class),
                    new RemoveUserFromRbpTestPluginRoleTask(userKey));
        }

        void removeUserFromRbpTestPluginRole(String userKey)
        {
            // The response is ignored, so removing a user who is not a member does not fail.
            getUserToRbpTestPluginRoleResource(userKey).delete(ClientResponse.class);
        }

        private WebResource getUserToRbpTestPluginRoleResource(String userKey)
        {
            return client.resource(uriBuilder.makeAbsolute(URI.create(
                    "/upm/rest/rbp-test-plugin/1.0/membership/" + userKey)));
        }
        
        /*************/
        /* licensing */
        /*************/

        public void setLicenseAndAddRoleBasedPluginUsers(String license, String... usernames)
        {
            // JIRA gets the license before the role members; other products get the role members first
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
                // Same steps as the branch above with the order reversed: role members are added
                // before the license is set.
                setLicense(TestPlugins.LICENSE_CHECKER_ROLE_BASED, license);
            }
        }

        public ClientResponse setLicense(TestPlugins plugin, String rawLicense)
        {
            WebResource resource = client.resource(uriBuilder.makeAbsolute(uriBuilder.buildPluginLicenseUri(plugin.getKey())));
            // On 200 or 202 records a task that removes the license again as SYSADMIN.
            return addTaskIfSuccessful(resource.type("application/vnd.atl.plugins+json")
                    .put(ClientResponse.class, TestRepresentationBuilder.LicenseRepresentationBuilder.build(rawLicense)), new RemoveLicenseTask(plugin.getKey()));
        }
        
        public void forceSetLicense(String pluginKey, String rawLicense)
        {
            WebResource resource = client.resource(uriBuilder.makeAbsolute(uriBuilder.buildSetTestLicenseUri(pluginKey)));
            Form f = new Form();
            f.putSingle("license", rawLicense);
            // Sends the license as a form field to the test license endpoint, recording the same
            // removal undo on 200 or 202.
            addTaskIfSuccessful(resource.put(ClientResponse.class, f), new RemoveLicenseTask(pluginKey));
        }

        public ClientResponse setPluginLicensesForDowngradeValidation(String pluginKey, String currentLicense, String newLicense)
        {
            WebResource forceSetLicenseResource = client.resource(uriBuilder.makeAbsolute(uriBuilder.buildSetTestLicenseUri(pluginKey)));
            Form f1 = new Form();
            f1.putSingle("license", currentLicense);
            ClientResponse installLicenseResponse = forceSetLicenseResource.put(ClientResponse.class, f1);

            ClientResponse overallResponse = installLicenseResponse;
            if(installLicenseResponse.getStatus() == Response.Status.OK.getStatusCode())
            {
                WebResource validDowngradeResource = client.resource(uriBuilder.makeAbsolute(uriBuilder.buildPluginLicenseValidateDowngradeUri(pluginKey)));
                overallResponse = validDowngradeResource.type("application/vnd.atl.plugins+json").post(ClientResponse.class, new ValidatePluginLicenseRepresentation(newLicense));

                // since we've added the license successfully, it should be cleaned up even if the validate endpoint fails
                // on purpose
                addTaskIfSuccessful(installLicenseResponse, new RemoveLicenseTask(pluginKey));
            }

            return overallResponse;
        }

        public ClientResponse removeLicense(TestPlugins plugin)
        {
            return removeLicense(plugin.getKey());
        }

        ClientResponse removeLicense(String pluginKey)
        {
            WebResource resource = client.resource(uriBuilder.makeAbsolute(uriBuilder.buildPluginLicenseUri(pluginKey)));
            // Drops the removal undo on 200 or 202; the response is returned unchecked.
            return removeTaskIfSuccessful(resource.type("application/vnd.atl.plugins+json")
                    .delete(ClientResponse.class), new RemoveLicenseTask(pluginKey));
        }

        public void forceRemoveLicense(String pluginKey)
        {
            WebResource pluginResource = client.resource(uriBuilder.makeAbsolute(uriBuilder.buildSetTestLicenseUri(pluginKey)));
            Form f = new Form();
            // An empty license value clears the license through the test endpoint; a non-2xx
            // status throws before the undo is dropped.
            f.putSingle("license", "");
            removeTaskIfSuccessful(assertOK(pluginResource.put(ClientResponse.class, f), "forceRemoveLicense"), new RemoveLicenseTask(pluginKey));
        }

        public ClientResponse setApplicationLicense(ApplicationKey applicationKey, String rawLicense)
        {
            WebResource resource = client.resource(applicationUriBuilder.buildApplicationLicenseUri(applicationKey));
            // The current license is read before the change so the undo can restore it.
            ApplicationLicenseRepresentation previousLicense = getApplicationLicense(applicationKey);
            CleanupTask cleanupTask = getLicenseCleanUpTask(applicationKey, previousLicense);
            return addTaskIfSuccessful(resource.type("application/vnd.atl.plugins+json")
                .post(ClientResponse.class, new ApplicationLicenseResource.ApplicationLicenseUpdateRepresentation(rawLicense)), cleanupTask);
        }

        public ClientResponse setApplicationLicenseNoCleanUp(ApplicationKey applicationKey, String rawLicense)
        {
            WebResource resource = client.resource(applicationUriBuilder.buildApplicationLicenseUri(applicationKey));
            return resource.type("application/vnd.atl.plugins+json")
                .post(ClientResponse.class, new ApplicationLicenseResource.ApplicationLicenseUpdateRepresentation(rawLicense));
        }

        /**
         * An active previous license leads to an undo that sets it back; a null or inactive one
         * leads to an undo that removes the license.
         */
        private CleanupTask getLicenseCleanUpTask(ApplicationKey applicationKey, ApplicationLicenseRepresentation previousLicense)
        {
            return (previousLicense != null && previousLicense.isActive())? new ResetApplicationLicenseTask(applicationKey, previousLicense.getRawLicense()) :
                new RemoveApplicationLicenseTask(applicationKey);
        }

        /*
         * Updates the JIRA Service Desk and JIRA Software licenses with a single bulk request.
         */
        public ClientResponse setMultipleApplicationLicenses(String jsd, String software)
        {
            // Both previous licenses are captured before the single POST that changes them.
            ApplicationLicenseRepresentation previousSoftwareLicense = getApplicationLicense(TestApplication.JIRA_SOFTWARE.getKey());
            ApplicationLicenseRepresentation previousJsdLicense = getApplicationLicense(TestApplication.JIRA_SERVICE_DESK.getKey());
            MultipleApplicationLicenseAdapterFactory.LicenseUpdate
                jsdUpdate = makeLicenseUpdate(TestApplication.JIRA_SERVICE_DESK.getKey(), jsd);
            MultipleApplicationLicenseAdapterFactory.LicenseUpdate
                softwareUpdate = makeLicenseUpdate(TestApplication.JIRA_SOFTWARE.getKey(), software);
            // Both updates go in one set, so the request body carries them in the order the
            // HashSet yields.
            Set<MultipleApplicationLicenseAdapterFactory.LicenseUpdate> licenses = new HashSet<>(Arrays.asList(jsdUpdate, softwareUpdate));
            WebResource resource = client.resource(applicationUriBuilder.buildSetMultipleApplicationLicenseUri());
            ClientResponse response = resource.type("application/vnd.atl.plugins+json").post(ClientResponse.class, licenses);
            // Both undo tasks depend on the one response's status: on 200 or 202 both are
            // recorded, otherwise neither is.
            addTaskIfSuccessful(response, getLicenseCleanUpTask(TestApplication.JIRA_SOFTWARE.getKey(), previousSoftwareLicense));
            addTaskIfSuccessful(response, getLicenseCleanUpTask(TestApplication.JIRA_SERVICE_DESK.getKey(), previousJsdLicense));
            return response;
        }

        private MultipleApplicationLicenseAdapterFactory.LicenseUpdate makeLicenseUpdate(ApplicationKey key, String license)
        {
            // a null license becomes a placeholder entry with the flag set
            if (license != null)
                return new MultipleApplicationLicenseAdapterFactory.LicenseUpdate(key.value(), license, false);
            else
                return new MultipleApplicationLicenseAdapterFactory.LicenseUpdate(key.value(), "dontsetme", true);
        }

        /**
         * Newlines are stripped on both sides before comparing, so a license sent as AB, newline,
         * CD matches one read back as ABCD.
         */
        public void setApplicationLicenseAndVerify(ApplicationKey applicationKey, String rawLicense)
        {
            ClientResponse resp = setApplicationLicense(applicationKey, rawLicense);
            assertOK(resp, "setApplicationLicense");
            ApplicationLicenseRepresentation newLicense = getApplicationLicense(applicationKey);
            Assert.assertEquals("updated license did not have expected key", rawLicense.replace("\n", ""), newLicense.getRawLicense().replace("\n", ""));
        }

        public ClientResponse removeApplicationLicense(ApplicationKey applicationKey)
        {
            WebResource resource = client.resource(applicationUriBuilder.buildApplicationLicenseUri(applicationKey));
            // A non-2xx status throws before the undo is dropped, so the remove undo survives a
            // failed removal.
            return removeTaskIfSuccessful(assertOK(resource.type("application/vnd.atl.plugins+json").delete(ClientResponse.class), "remove app license"),
                    new RemoveApplicationLicenseTask(applicationKey));
        }

        /*********************/
        /* plugin requests */
        /*********************/
        
        public ClientResponse addPluginRequest(TestPlugins plugin, String message)
        {
            WebResource resource = client.resource(uriBuilder.buildPluginRequestCollectionResourceUri());
            // On 200 or 202 records a task that dismisses the request as SYSADMIN.
            return addTaskIfSuccessful(resource.type("application/vnd.atl.plugins+json").post(ClientResponse.class,
                    new PluginRequestCollectionResource.CreatePluginRequestRepresentation(plugin.getKey(),
                            plugin.getName(),
                            message,
                            plugin.getMarketplaceType())),
                    new DismissPluginRequestTask(plugin));
        }
        
        public ClientResponse dismissPluginRequest(TestPlugins plugin)
        {
            WebResource resource = client.resource(uriBuilder.buildPluginRequestDismissCollectionResourceUri(plugin.getKey()));
            // Drops the dismiss undo when the DELETE returns 200 or 202.
            return removeTaskIfSuccessful(resource.type("application/vnd.atl.plugins+json").delete(ClientResponse.class),
                    new DismissPluginRequestTask(plugin));
        }
        
        public ClientResponse requestPluginUpdate(TestPlugins plugin, String message)
        {
            return requestPluginUpdate(plugin.getKey(), message);
        }
        
        public ClientResponse requestPluginUpdate(String pluginKey, String message)
        {
            WebResource resource = client.resource(uriBuilder.buildRequestUpdateUri(pluginKey));
            // The request body's third argument is false; on 200 or 202 an undo that resets the
            // update request as SYSADMIN is recorded.
            return addTaskIfSuccessful(resource.type("application/vnd.atl.plugins+json").post(ClientResponse.class,
                    new RequestPluginUpdateResource.RequestMessageRepresentation(pluginKey, message, false)),
                    new RemovePluginUpdateRequestTask(pluginKey));
        }
        
        public void resetPluginUpdateRequest(TestPlugins plugin)
        {
            resetPluginUpdateRequest(plugin.getKey());
        }
        
        public void resetPluginUpdateRequest(String pluginKey)
        {
            WebResource resource = client.resource(uriBuilder.buildRequestUpdateUri(pluginKey));
            // The reset response is not returned; the undo is dropped only on 200 or 202.
            removeTaskIfSuccessful(resource.type("application/vnd.atl.plugins+json").delete(ClientResponse.class),
                new RemovePluginUpdateRequestTask(pluginKey));
        }
        
        /*****************/
        /* admin/testing */
        /*****************/
        
        public ClientResponse enterSafeMode()
        {
            WebResource safeModeResource = client.resource(uriBuilder.buildSafeModeUri());
            ClientResponse response = safeModeResource.type("application/vnd.atl.plugins.safe.mode.flag+json")
                    .put(ClientResponse.class, new SafeModeResource.SafeModeFlag(true, Collections.emptyMap()));
            // 200 or 409 Conflict passes; any other status throws with the newest audit log title
            // in the message. The exit undo is recorded only on 200 or 202, so a 409 records none.
            check(response.getResponseStatus().equals(Response.Status.OK) || response.getResponseStatus().equals(Response.Status.CONFLICT),
                "Entering safe mode returned a " + response.getStatus() + " and posted an Audit Log message of '" +
                    getMostRecentAuditLogMessage() + "'");
            return addTaskIfSuccessful(response, new ExitSafeModeTask());
        }

        public void exitSafeModeAndRestoreSavedConfiguration()
        {
            // Differs from exitSafeModeAndKeepState only in the flag passed to
            // buildExitSafeModeUri; ExitSafeModeTask runs this variant.
            WebResource safeModeResource = client.resource(uriBuilder.buildExitSafeModeUri(false));
            ClientResponse response = safeModeResource.type("application/vnd.atl.plugins.safe.mode.flag+json")
                    .put(ClientResponse.class, new SafeModeResource.SafeModeFlag(false, Collections.emptyMap()));
            check(response.getResponseStatus().equals(Response.Status.OK) || response.getResponseStatus().equals(Response.Status.CONFLICT),
                "Exiting safe mode returned a " + response.getStatus() + " and posted an Audit Log message of '" +
                    getMostRecentAuditLogMessage() + "'");
            // A 409 passes the check but leaves the exit undo recorded, since only 200 or 202
            // removes it.
            removeTaskIfSuccessful(response, new ExitSafeModeTask());
        }
        
        public void exitSafeModeAndKeepState()
        {
            // Builds the exit URI with true instead of false; the status checks and undo removal
            // match the method above.
            WebResource safeModeResource = client.resource(uriBuilder.buildExitSafeModeUri(true));
            ClientResponse response = safeModeResource.type("application/vnd.atl.plugins.safe.mode.flag+json")
                    .put(ClientResponse.class, new SafeModeResource.SafeModeFlag(false, Collections.emptyMap()));
            check(response.getResponseStatus().equals(Response.Status.OK) || response.getResponseStatus().equals(Response.Status.CONFLICT),
                "Exiting safe mode returned a " + response.getStatus() + " and posted an Audit Log message of '" +
                    getMostRecentAuditLogMessage() + "'");
            removeTaskIfSuccessful(response, new ExitSafeModeTask());
        }

        public ClientResponse setAuditLogMaxEntries(int maxEntries)
        {
            // The old value is read first so the undo can put it back; repeated sets keep the
            // first snapshot, because a task with the same description is recorded only once.
            int oldValue = getAuditLogMaxEntries();
            WebResource maxEntriesResource = client.resource(uriBuilder.buildAuditLogMaxEntriesUri());
            return addTaskIfSuccessful(maxEntriesResource.type("application/vnd.atl.plugins.audit.log.max.entries+json")
                    .put(ClientResponse.class, new AuditLogSyndicationResource.MaxEntriesRepresentation(maxEntries)),
                    new ResetAuditLogMaxEntriesTask(oldValue));
        }
        
        public ClientResponse setAuditLogPurgeAfter(int purgeAfter)
        {
            int oldValue = getAuditLogPurgeAfter();
            WebResource purgeAfterResource = client.resource(uriBuilder.buildAuditLogPurgeAfterUri());
            return addTaskIfSuccessful(purgeAfterResource.type("application/vnd.atl.plugins.audit.log.purge.after+json")
                    .put(ClientResponse.class, new AuditLogSyndicationResource.PurgeAfterRepresentation(purgeAfter)),
                    new ResetAuditLogPurgeAfterTask(oldValue));
        }

        public LegacyAsyncTaskRepresentation createCancellableTask()
        {
            WebResource pendingTaskResource = client.resource(uriBuilder.buildLegacyPendingTasksUri());
            // The entity is read without checking the status, and the cancel undo is recorded
            // unconditionally.
            ClientResponse clientResponse = pendingTaskResource.post(ClientResponse.class);
            LegacyAsyncTaskRepresentation ret = clientResponse.getEntity(LegacyAsyncTaskRepresentation.class);
            cleanupTasks.add(new CancelCancellableTaskTask(ret));
            return ret;
        }

        ClientResponse cancelCancellableTask(LegacyAsyncTaskRepresentation cancellableTaskStatusRepresentation)
        {
            WebResource pendingTaskResource = client.resource(uriBuilder.makeAbsolute(cancellableTaskStatusRepresentation.getSelf()));
            ClientResponse clientResponse = pendingTaskResource.delete(ClientResponse.class);
            // Any status other than 202 is returned and the cancel undo stays recorded; on 202 it
            // is dropped and the cancellation is polled for up to LONGEST_TIMEOUT.
            if (!clientResponse.getResponseStatus().equals(Response.Status.ACCEPTED))
            {
                return clientResponse;
            }
            cleanupTasks.remove(new CancelCancellableTaskTask(cancellableTaskStatusRepresentation));
            return waitForCompletion(clientResponse, ClientResponse.class, LONGEST_TIMEOUT);
        }

        public ClientResponse setBuildNumber(String buildNumber, boolean developmentVersion)
        {
            // The reset undo is recorded before the request, so it is kept even if the change
            // fails.
            cleanupTasks.add(new ResetBuildNumberTask());
            WebResource buildNumberResource = client.resource(uriBuilder.buildBuildNumberUri());
            ClientResponse resp = buildNumberResource.type("application/vnd.atl.plugins.build.number+json")
                    .put(ClientResponse.class, new BuildNumberResource.BuildNumberRepresentation(buildNumber, developmentVersion));
            // The same build number is also PUT through the applications builder; only the UPM
            // response is returned and the other is not inspected.
            WebResource appsBuildNumberResource = client.resource(applicationUriBuilder.buildBuildNumberUri());
            appsBuildNumberResource.type("application/vnd.atl.plugins.build.number+json")
                .put(ClientResponse.class, new BuildNumberResource.BuildNumberRepresentation(buildNumber, developmentVersion));
            return resp;
        }

        public ClientResponse resetBuildNumber()
        {
            // Drops the undo first, then DELETEs the override through both builders, returning the
            // UPM response.
            cleanupTasks.remove(new ResetBuildNumberTask());
            WebResource buildNumberResource = client.resource(uriBuilder.buildBuildNumberUri());
            ClientResponse resp = buildNumberResource.type("application/vnd.atl.plugins.build.number+json").delete(ClientResponse.class);
            client.resource(applicationUriBuilder.buildBuildNumberUri()).type("application/vnd.atl.plugins.build.number+json")
                .delete(ClientResponse.class);
            return resp;
        }

        public void setHostLicense(String hostLicense)
        {
        	URI uri = uriBuilder.makeAbsolute(HostLicenseServlet.SERVLET_URI);
            // wait=0 goes with the license as a query parameter; readiness is checked afterwards
            // by polling instead.
            WebResource hostLicenseResource = client.resource(uri).queryParam("license", hostLicense).queryParam("wait", "0");
            // The undo is recorded on 200 or 202 before assertOK throws for other non-2xx
            // statuses.
            ClientResponse response = addTaskIfSuccessful(hostLicenseResource.accept(MediaType.TEXT_PLAIN).post(ClientResponse.class),
                    new ResetHostLicenseTask());
            assertOK(response, "host license change");
            // After the servlet reports the new license, the scheduled jobs it triggered are
            // awaited before returning.
            waitForLicenseChange(hostLicense);
            waitForTriggeredJobs();
        }

        public void setDataCenterHostLicenseOrUseDataCenterOverride(String dataCenterHostLicense)
        {
            // The cache-clearing undo is recorded first in both branches; in Confluence the data
            // center flag is set instead of a host license.
            cleanupTasks.add(new ResetMarketplaceCacheTask());
            if (UpmTestGroups.isConfluenceRunning())
            {
                setDataCenterEnabled();
            }
            else
            {
                resetMarketplaceCache();
                setHostLicense(dataCenterHostLicense);
            }
        }

        /**
         * Checks up to ten times, one second apart: a match on the third check returns after about
         * two seconds, and ten mismatches throw. An interrupt while sleeping becomes a
         * RuntimeException.
         */
        private void waitForLicenseChange(String hostLicense)
        {
            int i = 0;
            while (i < 10)
            {
                // Wait until the host license reported by the servlet matches the requested one.
                if (LicenseUtils.equalsLicense(getHostLicense(), hostLicense))
                {
                    return;
                }
                try
                {
                    Thread.sleep(1000);
                    i++;
                }
                catch (InterruptedException e)
                {
                    throw new RuntimeException(e);
                }
            }
            throw new IllegalStateException("Host license change has not taken effect after 10 seconds");
        }

        void resetHostLicense()
        {
        	// The current auto-install value is saved and auto-install turned off while the host
        	// license override is deleted, then the saved value is put back, or the override reset
        	// when no value could be read.
        	Option<Boolean> previousAutoInstallState = isAutoInstallRemotePlugins();
        	setAutoInstallRemotePlugins(false);
        	cleanupTasks.remove(new ResetHostLicenseTask());
        	URI uri = uriBuilder.makeAbsolute(HostLicenseServlet.SERVLET_URI);
            WebResource hostLicenseResource = client.resource(uri);
            // Sends the DELETE with the build-number content type and does not inspect the
            // response.
            hostLicenseResource.type("application/vnd.atl.plugins.build.number+json").delete(ClientResponse.class);
        	if (previousAutoInstallState.isDefined())
        	{
        		// The loop only unwraps the single saved value.
        		for (Boolean state : previousAutoInstallState)
        		{
        			setAutoInstallRemotePlugins(state);
        		}
        	}
        	else
        	{
        		resetAutoInstallRemotePlugins();
        	}
        }

        void resetHamletLicensesJwtErrorCode()
        {
            // Drops any recorded task of this kind and DELETEs the error code resource; the
            // response is not inspected.
            cleanupTasks.remove(new ResetHamletLicensesJwtErrorCode());
            URI uri = uriBuilder.makeAbsolute(UriBuilder.fromUri(LicensesResource.ERRORCODE_RESOURCE_URI).build());
            WebResource errorCodeResource = client.resource(uri);
            errorCodeResource.delete(ClientResponse.class);
        }

        public void setIsDevMode(Boolean isDevMode)
        {
        	// A null value records no undo, though the PUT is still sent with null.
        	if (isDevMode != null)
        	{
        		cleanupTasks.add(new ResetDevModeTask());
        	}
            WebResource isDevModeResource = client.resource(uriBuilder.buildIsDevModeUri());
            isDevModeResource.type("application/vnd.atl.plugins+json").put(ClientResponse.class, new SysResource.SysUpdateValueRepresentation(isDevMode));
        }
        
        /**
         * Overrides whether the plugin manager and the plugin installer take the deployment as
         * hosted; the override is removed on undo.
         */
        public void setIsOnDemand(boolean isOnDemand)
        {
            // The override is PUT through both the pip and the UPM builders, and the undo DELETEs
            // it through both.
            cleanupTasks.add(new ResetOnDemandTask());
            for (BaseUriBuilder ub : List.of(pipUriBuilder, uriBuilder))
            {
                client.resource(ub.buildIsOnDemandUri()).type("application/vnd.atl.plugins+json")
                        .put(ClientResponse.class, new SysResource.SysUpdateValueRepresentation(isOnDemand));
            }
        }

        void resetIsOnDemand()
        {
            cleanupTasks.remove(new ResetOnDemandTask());
            for (BaseUriBuilder ub : List.of(pipUriBuilder, uriBuilder))
            {
                client.resource(ub.buildIsOnDemandUri()).delete(ClientResponse.class);
            }
        }

        public ClientResponse addLicenseToken(String pluginKey, String token, LicenseTokenState state)
        {
            WebResource resource = client.resource(uriBuilder.buildLicenseTokensUri());
            // The state is sent by its enum name; on 200 or 202 an undo that removes the token is
            // recorded.
            return addTaskIfSuccessful(resource.type("application/vnd.atl.plugins+json").post(ClientResponse.class,
                    new LicenseTokenResource.CreateLicenseTokenRepresentation(pluginKey, token, state.name())),
                    new RemoveLicenseTokenTask(pluginKey));
        }

        public ClientResponse removeLicenseToken(String pluginKey)
        {
            WebResource resource = client.resource(uriBuilder.buildPluginLicenseTokenUri(pluginKey));
            // Drops the token undo when the DELETE returns 200 or 202.
            return removeTaskIfSuccessful(resource.type("application/vnd.atl.plugins+json").delete(ClientResponse.class),
                    new RemoveLicenseTokenTask(pluginKey));
        }

        void resetDevMode()
        {
        	// Drops the recorded undo and DELETEs the dev mode override without inspecting the
        	// response.
        	cleanupTasks.remove(new ResetDevModeTask());
            WebResource resource = client.resource(uriBuilder.buildIsDevModeUri());
            resource.delete(ClientResponse.class);
        }

        public void setSen(String sen)
        {
            // A null value records no undo, but the PUT is still sent.
            if (sen != null)
            {
                cleanupTasks.add(new ResetSenTask());
            }
            WebResource senResource = client.resource(uriBuilder.buildSenUri());
            senResource.type("application/vnd.atl.plugins+json").put(ClientResponse.class, new UpmSysResource.SenRepresentation(sen));
        }

        void resetSen()
        {
            // Drops the recorded undo and DELETEs the value.
            cleanupTasks.remove(new ResetSenTask());
            WebResource senResource = client.resource(uriBuilder.buildSenUri());
            senResource.delete(ClientResponse.class);
        }

        /**
         * Enables the data center flag in Data Center products.
         */
        void setDataCenterEnabled()
        {
            // The marketplace cache is cleared before the flag is set; the undo resets the flag
            // and clears the cache again.
            cleanupTasks.add(new ResetDataCenterEnabledTask());
            resetMarketplaceCache();
            WebResource resource = client.resource(uriBuilder.buildDataCenterEnabledUri());
            resource.type("application/vnd.atl.plugins+json").put(ClientResponse.class, new SysResource.SysUpdateValueRepresentation(true));
        }

        /**
         * Disables the data center flag in Data Center products.
         */
        void resetDataCenterEnabled()
        {
            // Drops the undo and DELETEs the flag; ResetDataCenterEnabledTask also clears the
            // cache after calling this.
            cleanupTasks.remove(new ResetDataCenterEnabledTask());
            WebResource resource = client.resource(uriBuilder.buildDataCenterEnabledUri());
            resource.delete(ClientResponse.class);
        }

        public void setMailServerConfigured(boolean configured)
        {
            // Only true records an undo, so setting false leaves nothing to reset.
            if (configured)
            {
                cleanupTasks.add(new ResetMailServerConfiguredTask());
            }
            WebResource mailServerConfigured = client.resource(uriBuilder.buildMailServerConfiguredUri());
            mailServerConfigured.type("application/vnd.atl.plugins+json").put(ClientResponse.class, new SysResource.SysUpdateValueRepresentation(configured));
        }

        void resetMailServerConfigured()
        {
            cleanupTasks.remove(new ResetMailServerConfiguredTask());
            WebResource mailServerConfigured = client.resource(uriBuilder.buildMailServerConfiguredUri());
            mailServerConfigured.delete(ClientResponse.class);
        }

        public void setAutoInstallRemotePlugins(Boolean autoInstall)
        {
            // A null value records no undo while still sending the PUT; resetHostLicense relies on
            // this method to restore the value it saved.
            if (autoInstall != null)
            {
                cleanupTasks.add(new ResetAutoInstallRemotePluginsTask());
            }
            WebResource autoInstallResource = client.resource(uriBuilder.buildAutoInstallRemotePluginsUri());
            autoInstallResource.type("application/vnd.atl.plugins+json").put(ClientResponse.class, new SysResource.SysUpdateValueRepresentation(autoInstall));
        }

        void resetAutoInstallRemotePlugins()
        {
            // Drops the recorded undo and DELETEs the override.
            cleanupTasks.remove(new ResetAutoInstallRemotePluginsTask());
            WebResource autoInstallResource = client.resource(uriBuilder.buildAutoInstallRemotePluginsUri());
            autoInstallResource.delete(ClientResponse.class);
        }

        public void setCheckLicenseFeature(Boolean checkLicenseFeature)
        {
            // A null value records no undo but is still sent.
            if (checkLicenseFeature != null)
            {
                cleanupTasks.add(new ResetCheckLicenseFeatureTask());
            }
            WebResource resource = client.resource(uriBuilder.buildCheckLicenseFeatureEnableUri());
            resource.type("application/vnd.atl.plugins+json").put(ClientResponse.class, new SysResource.SysUpdateValueRepresentation(checkLicenseFeature));
        }

        void resetCheckLicenseFeature()
        {
            cleanupTasks.remove(new ResetCheckLicenseFeatureTask());
            WebResource resource = client.resource(uriBuilder.buildCheckLicenseFeatureEnableUri());
            resource.delete(ClientResponse.class);
        }

        public void setPurchasedAddonsFeature(Boolean purchasedAddonsFeature)
        {
            // A null value records no undo but is still sent.
            if (purchasedAddonsFeature != null)
            {
                cleanupTasks.add(new ResetPurchasedAddonsFeatureTask());
            }
            WebResource resource = client.resource(uriBuilder.buildPurchasedAddonsFeatureEnableUri());
            resource.type("application/vnd.atl.plugins+json").put(ClientResponse.class, new SysResource.SysUpdateValueRepresentation(purchasedAddonsFeature));
        }

        void resetPurchasedAddonsFeature()
        {
            cleanupTasks.remove(new ResetPurchasedAddonsFeatureTask());
            WebResource resource = client.resource(uriBuilder.buildPurchasedAddonsFeatureEnableUri());
            resource.delete(ClientResponse.class);
        }

        public ClientResponse setUpmSettings(UpmSettingsCollectionRepresentation rep)
        {
            // Snapshots the current settings before the PUT; the undo calls this method again with
            // the snapshot, and whatever that call records is discarded when restoreState clears
            // the set.
            UpmSettingsCollectionRepresentation current = getUpmSettings();
        	ClientResponse resp = client.resource(uriBuilder.buildUpmSettingsUri())
        	        .type("application/vnd.atl.plugins+json").put(ClientResponse.class, rep);
        	return addTaskIfSuccessful(resp, new RestoreUpmSettingsTask(current));
        }
        
        public ClientResponse setPluginRequestsDisablement(boolean pluginRequestsDisabled)
        {
            // Sends a settings object built with only the requests-disabled value given
            // explicitly.
            return setUpmSettings(new TestRepresentationBuilder.UpmSettingsRepresentationBuilder().requestsDisabled(pluginRequestsDisabled).build());
        }
        
        public void setEmailNotificationsDisablement(boolean emailDisabled)
        {
            setUpmSettings(new TestRepresentationBuilder.UpmSettingsRepresentationBuilder().emailDisabled(emailDisabled).build());
        }
        
        public ClientResponse resetOnPremiseSettings()
        {
            // PUTs a fixed set of settings with pac, requests and email not disabled and
            // auto-update off; no undo is recorded.
            WebResource settingsResource = client.resource(uriBuilder.buildUpmSettingsUri());
            return settingsResource.type("application/vnd.atl.plugins+json").put(ClientResponse.class,
                    new TestRepresentationBuilder.UpmSettingsRepresentationBuilder()
                        .pacDisabled(false)
                        .requestsDisabled(false)
                        .emailDisabled(false)
                        .autoUpdateEnabled(false)
                        .build());
        }
        
        public ClientResponse setPacDisabled(boolean pacDisabled)
        {
            return setUpmSettings(new TestRepresentationBuilder.UpmSettingsRepresentationBuilder().pacDisabled(pacDisabled).build());
        }
        
        public ClientResponse setPrivateListingsEnabled(boolean privateListingsEnabled)
        {
            return setUpmSettings(new TestRepresentationBuilder.UpmSettingsRepresentationBuilder().privateListingsEnabled(privateListingsEnabled).build());
        }

        public ClientResponse setOnDemandPluginInstallationAllowed(Boolean allowed)
        {
            // A null value records no undo but is still sent.
            if (allowed != null)
            {
                cleanupTasks.add(new ResetOnDemandPluginInstallationAllowedTask());
            }
            return client.resource(uriBuilder.buildOnDemandPluginInstallationUri()).type("application/vnd.atl.plugins+json")
                    .put(ClientResponse.class, new SysResource.SysUpdateValueRepresentation(allowed));
        }

        public ClientResponse resetOnDemandPluginInstallationAllowed()
        {
            // Drops the recorded undo and DELETEs the override, returning the raw response.
            cleanupTasks.remove(new ResetOnDemandPluginInstallationAllowedTask());
            return client.resource(uriBuilder.buildOnDemandPluginInstallationUri()).delete(ClientResponse.class);
        }

        public boolean getUserAcceptedMpacEula()
        {
            // Only a body of exactly true gives true; any other text gives false.
            return client.resource(uriBuilder.buildUserSettingsUri(UserSettings.ACCEPTED_MARKETPLACE_EULA))
                    .type("application/vnd.atl.plugins+json").get(String.class).equals("true");
        }

        public void setUserAcceptedMpacEula(boolean value)
        {
            // The current value is read first and restored by the undo on 200 or 202.
            boolean current = getUserAcceptedMpacEula();
            ClientResponse resp = client.resource(uriBuilder.buildUserSettingsUri(UserSettings.ACCEPTED_MARKETPLACE_EULA))
                    .type("application/vnd.atl.plugins+json").put(ClientResponse.class, String.valueOf(value));
            addTaskIfSuccessful(resp, new RestoreUserAcceptedMpacEula(current));
        }

        public ClientResponse disableUserEmailNotification(boolean disabled)
        {
            return setUserSettings(new UserSettingsRepresentation(disabled));
        }
        
        ClientResponse setUserSettings(UserSettingsRepresentation userSettings)
        {
            // Snapshots the current user settings; the undo PUTs them back through this method.
            UserSettingsRepresentation current = getUserSettings();
            ClientResponse resp = client.resource(uriBuilder.buildUserSettingsUri())
                    .type("application/vnd.atl.plugins+json").put(ClientResponse.class, userSettings);
                return addTaskIfSuccessful(resp, new RestoreUserSettings(current));
        }
        
        public ClientResponse getUserSettingClientResponse()
        {
            return client.resource(uriBuilder.buildUserSettingsUri())
                    .type("application/vnd.atl.plugins+json")
                    .get(ClientResponse.class);
        }

        public void setMpacBaseUrl(String mpacBaseUrl)
        {
            // The undo is recorded before any request; the UPM override is set, pac status is
            // probed, then the applications override is set, and the responses are not inspected.
            cleanupTasks.add(new ResetMpacBaseUrlTask());
            WebResource mpacBaseUrlResource = client.resource(uriBuilder.buildMpacBaseUrlUri());
            mpacBaseUrlResource.type("application/vnd.atl.plugins.pac.base.url+json").put(ClientResponse.class,
                new MpacBaseUrlResource.MpacBaseUrlRepresentation(mpacBaseUrl));
            isPacAvailable();
            WebResource appsBaseUrlResource = client.resource(applicationUriBuilder.buildMpacBaseUrlUri());
            appsBaseUrlResource.type("application/vnd.atl.plugins.pac.base.url+json").put(ClientResponse.class,
                new MpacBaseUrlResource.MpacBaseUrlRepresentation(mpacBaseUrl));
        }

        void resetMpacBaseUrl()
        {
            // Reverses setMpacBaseUrl in the same order: the UPM override is deleted, pac status
            // probed, then the applications override deleted.
            cleanupTasks.remove(new ResetMpacBaseUrlTask());
            WebResource mpacBaseUrlResource = client.resource(uriBuilder.buildMpacBaseUrlUri());
            mpacBaseUrlResource.type("application/vnd.atl.plugins.pac.base.url+json").delete(ClientResponse.class);
            isPacAvailable();
            WebResource appsBaseUrlResource = client.resource(applicationUriBuilder.buildMpacBaseUrlUri());
            appsBaseUrlResource.type("application/vnd.atl.plugins.pac.base.url+json").delete(ClientResponse.class);
        }

        void resetActiveEdition()
        {
            // Drops any recorded task of this kind and DELETEs the active edition override.
            cleanupTasks.remove(new ResetActiveEditionTask());
            WebResource resource = client.resource(uriBuilder.buildActiveEditionResource());
            resource.type("application/vnd.atl.plugins+json").delete(ClientResponse.class);
        }

        public void setFakeMpacOverrides(MpacOverrides overrides) throws Exception
        {
            // The previous overrides are read first; the undo is recorded only after the new ones
            // are accepted with a 2xx status.
            MpacOverrides old = getFakeMpacOverrides();
            ObjectMapper mapper = new ObjectMapper(new MappingJsonFactory());
            // Serialized to a JSON string here and sent as the entity of the PUT.
            String s = mapper.writeValueAsString(overrides);
            assertOK(client.resource(UriBuilder.fromUri(getBaseUrl()).path("rest/fakempac/1.0/").path("control").path("overrides").build())
                    .entity(s)
                    .type(MediaType.APPLICATION_JSON)
                    .put(ClientResponse.class), "Fake-MPAC overrides resource");
            cleanupTasks.add(new ResetMpacOverridesTask(old));
        }

        /*********************/
        /* analytics testing */
        /*********************/

        public void startCollectingAnalyticsEvents() throws Exception
        {
            // acknowledge analytics collection
            client.resource(UriBuilder.fromUri(getBaseUrl())
                .path("/rest/analytics/1.0/config/acknowledge").build()).put();

            // Flush analytics event collection
            client.resource(UriBuilder.fromUri(getBaseUrl())
                .path("/rest/analytics/1.0/report").build()).delete();

            // Enable the analytics collection servlet
            addTaskIfSuccessful(setAnalyticsLoggingEnabled(true), new AnalyticsLoggingDisableTask());
        }

        /**
         * Sends an AnalyticsConfig serialized as JSON to the analytics report URI and returns the
         * response for the caller's status check.
         */
        private ClientResponse setAnalyticsLoggingEnabled(boolean enabled) throws Exception
        {
            URI reportUri = UriBuilder.fromUri(getBaseUrl()).path("/rest/analytics/1.0/report").build();
            ObjectMapper mapper = new ObjectMapper(new MappingJsonFactory());
            String s = mapper.writeValueAsString(new AnalyticsConfig(enabled));
            return client.resource(reportUri)
                .type(MediaType.APPLICATION_JSON)
                .put(ClientResponse.class, s);
        }

        /*************/
        /* internal */
        /*************/

        private ClientResponse addTaskIfSuccessful(ClientResponse result, CleanupTask task)
        {
            // Only 200 and 202 count as success here; 201 and 204 record nothing.
            if (result.getStatus() == Response.Status.OK.getStatusCode()
                    || result.getStatus() == Response.Status.ACCEPTED.getStatusCode())
            {
                cleanupTasks.add(task);
            }
            return result;
        }
        
        private ClientResponse removeTaskIfSuccessful(ClientResponse result, CleanupTask task)
        {
        	// Same success statuses as addTaskIfSuccessful; removal matches by description.
        	if (result.getStatus() == Response.Status.OK.getStatusCode()
        			|| result.getStatus() == Response.Status.ACCEPTED.getStatusCode())
        	{
        		cleanupTasks.remove(task);
        	}
        	return result;
        }

        private void addTaskIfNoContent(ClientResponse result, CleanupTask task)
        {
            // For endpoints that answer 204 No Content on success.
            if (result.getStatus() == Response.Status.NO_CONTENT.getStatusCode())
            {
                cleanupTasks.add(task);
            }
        }

        /**
         * Lets the operations be used in try-with-resources, undoing recorded changes on exit.
         */
        public void close()
        {
            restoreState();
        }

        /**
         * Undo unit whose identity is its description: equals and hashCode use only that text, so
         * two tasks of any subclasses with the same description are equal. For example, a new
         * UninstallPluginTask for key x removes any recorded one for x.
         */
        private abstract class CleanupTask
        {
            final String description;

            CleanupTask(String description)
            {
                this.description = description;
            }

            abstract void run() throws Exception;

            String getDescription()
            {
                return description;
            }

            /**
             * Returns a task whose presence in the same restore batch makes this one skipped; none
             * by default.
             */
            Option<? extends CleanupTask> taskThatMakesThisTaskIrrelevant()
            {
                return Option.none();
            }

            @Override
            public boolean equals(Object o)
            {
                return o instanceof CleanupTask && description.equals(((CleanupTask) o).getDescription());
            }

            @Override
            public int hashCode()
            {
                return description.hashCode();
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

            void run() throws Exception
            {
            	// Puts the snapshot back through setUpmSettings.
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
            
            void run() throws Exception
            {
                setUserSettings(old);
            }
        }
        
        /**
         * flag true makes run enable the plugin and false disable it; disablePlugin records this
         * with true and enablePlugin removes a task built the same way.
         */
        private class SetPluginEnabledTask extends CleanupTask
        {
        	private final String pluginKey;
        	private final boolean flag;
        	
        	SetPluginEnabledTask(String pluginKey, boolean flag)
        	{
        		// The description depends only on flag and key, which is what lets enablePlugin's
        		// removal match the task disablePlugin recorded.
        		super((flag ? "disable" : "enable") + " plugin [" + pluginKey);
        		this.pluginKey = pluginKey;
        		this.flag = flag;
        	}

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
        	
        	@Override
			Option<? extends CleanupTask> taskThatMakesThisTaskIrrelevant()
        	{
        		// Skipped when the same plugin's uninstall is in the batch, since the plugin will
        		// be removed anyway.
        		return Option.some(new UninstallPluginTask(pluginKey));
        	}
        }

        private class SetPluginModuleEnabledTask extends CleanupTask
        {
            private final String pluginKey;
            private final String module;
            private final boolean flag;
            
            SetPluginModuleEnabledTask(String pluginKey, String module, boolean flag)
            {
                // Description includes both plugin and module keys, so undo tasks for different
                // modules of one plugin stay distinct.
                super((flag ? "disable" : "enable") + " module [" + pluginKey + ":" + module + "]");
                this.pluginKey = pluginKey;
                this.module = module;
                this.flag = flag;
            }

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
                // Skipped when the owning plugin's uninstall is in the batch.
                return Option.some(new UninstallPluginTask(pluginKey));
            }
        }

        private class SetPluginsEnabledTask extends CleanupTask
        {
            private final PluginsEnablementState config;
            
            SetPluginsEnabledTask(PluginsEnablementState config)
            {
                super("restore enablement state of all plugins");
                this.config = config;
            }

            void run() throws Exception
            {
            	// PUTs back the whole snapshot taken by rememberEnabledStateOfAllPlugins; a
            	// non-2xx status fails the task.
            	ClientResponse resp = client.resource(uriBuilder.buildEnablementStateUri())
            			.type("application/vnd.atl.plugins+json").put(ClientResponse.class, config);
                assertOK(resp, "restore enablement state");
            }
            
            // Intentionally does not refer to SetPluginEnabledTask because if this task is executed,
            // the latter is irrelevant
        }
        
        private class UninstallPluginTask extends CleanupTask
        {
        	private final String pluginKey;
        	
        	UninstallPluginTask(String pluginKey)
        	{
        		super("uninstall plugin [" + pluginKey + "]");
        		this.pluginKey = pluginKey;
        	}
        	
        	void run() throws Exception
        	{
                // Accepts 204 or 404, so a plugin already removed does not fail the cleanup.
                uninstallPluginAndVerify(pluginKey);
        	}
        }

        private class UninstallApplicationTask extends CleanupTask
        {
            private final TestApplication app;

            UninstallApplicationTask(TestApplication app)
            {
                super("uninstall application [" + app.getKeyValue() + "]");
                this.app = app;
            }

            void run() throws Exception
            {
                // Uninstalls the application's plugins in one bulk request and drops this task
                // from the set.
                uninstallApplication(app);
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
        	
        	void run() throws Exception
        	{
        		// Deletes the change through the non-undoable operations and asserts it is gone.
        		runUnsafely(ops -> ops.deleteChangeRequiringRestart(pluginKey));
        	}
        }
        
        private class CancelCancellableTaskTask extends CleanupTask
        {
        	private final LegacyAsyncTaskRepresentation cancellableTaskStatusRepresentation;
        	
        	CancelCancellableTaskTask(LegacyAsyncTaskRepresentation cancellableTaskStatusRepresentation)
        	{
        		super("cancel cancellable task " + cancellableTaskStatusRepresentation.getSelf());
        		this.cancellableTaskStatusRepresentation = cancellableTaskStatusRepresentation;
        	}
        	
        	void run() throws Exception
        	{
                // A non-202 status is returned without failing; on 202 the cancellation is polled
                // to completion.
                cancelCancellableTask(cancellableTaskStatusRepresentation);
        	}
        }

        private class RemoveUserFromRbpTestPluginRoleTask extends CleanupTask
        {
        	private final String userKey;

        	RemoveUserFromRbpTestPluginRoleTask(String userKey)
        	{
        		super("remove user [" + userKey + "] from rbp test plugin role");
        		this.userKey = userKey;
        	}

        	void run() throws Exception
        	{
                // Removal result is ignored, so a user already outside the role does not fail the
                // cleanup.
                removeUserFromRbpTestPluginRole(userKey);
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

            void run() throws Exception
            {
                // A SYSADMIN tester on the same application properties performs the removal;
                // clearUndoState stops its runWithChanges from undoing the removal, and destroy
                // releases its client even if the removal throws.
                RestTester sysAdminTester = new RestTester(applicationProperties, TestUser.SYSADMIN);
                try
                {
		            sysAdminTester.runWithChanges(ops -> {
		                    ops.forceRemoveLicense(pluginKey);
                            ops.clearUndoState();
		                });
                }
                finally
                {
                    sysAdminTester.destroy();
                }
            }

        }

        private class ResetApplicationLicenseTask extends CleanupTask
        {
            private final ApplicationKey applicationKey;
            private final String licenseKey;

            ResetApplicationLicenseTask(ApplicationKey applicationKey, String licenseKey)
            {
                // The license text is part of the description, so resets to different previous
                // licenses for one application count as distinct tasks.
                super("reset license for application [" + applicationKey.value() + "] to " + licenseKey);
                this.applicationKey = applicationKey;
                this.licenseKey = licenseKey;
            }

            void run() throws Exception
            {
                // Sets the previous license back as SYSADMIN and clears that tester's own undo so
                // it is not reverted.
                RestTester sysAdminTester = new RestTester(applicationProperties, TestUser.SYSADMIN);
                try
                {
                    sysAdminTester.runWithChanges(ops -> {
                            ops.setApplicationLicense(applicationKey, licenseKey);
                            ops.clearUndoState();
                        });
                }
                finally
                {
                    sysAdminTester.destroy();
                }
            }

        }

        private class RemoveApplicationLicenseTask extends CleanupTask
        {
            private final ApplicationKey applicationKey;

            RemoveApplicationLicenseTask(ApplicationKey applicationKey)
            {
                super("remove license for application [" + applicationKey.value() + "]");
                this.applicationKey = applicationKey;
            }

            void run() throws Exception
            {
                // Removes the license as SYSADMIN; removeApplicationLicense throws on a non-2xx
                // status, which fails this task.
                RestTester sysAdminTester = new RestTester(applicationProperties, TestUser.SYSADMIN);
                try
                {
                    sysAdminTester.runWithChanges(ops -> {
                            ops.removeApplicationLicense(applicationKey);
                            ops.clearUndoState();
                        });
                }
                finally
                {
                    sysAdminTester.destroy();
                }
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
            
            void run() throws Exception
            {
            	// Dismisses as SYSADMIN and clears that tester's undo before its restoreState
            	// runs.
            	RestTester sysAdminTester = new RestTester(applicationProperties, TestUser.SYSADMIN);
            	try
            	{
            		sysAdminTester.runWithChanges(ops -> {
            			ops.dismissPluginRequest(plugin);
            			ops.clearUndoState();
            		});
            	}
            	finally
            	{
            		sysAdminTester.destroy();
            	}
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
        	
        	void run() throws Exception
        	{
        		RestTester sysAdminTester = new RestTester(applicationProperties, TestUser.SYSADMIN);
        		try
        		{
        			// resetPluginUpdateRequest only removes tasks, so the SYSADMIN tester's
        			// restoreState has nothing to undo.
        			sysAdminTester.runWithChanges(ops -> ops.resetPluginUpdateRequest(pluginKey));
        		}
        		finally
        		{
        			sysAdminTester.destroy();
        		}
        	}
        }

        private class ExitSafeModeTask extends CleanupTask
        {
            ExitSafeModeTask()
            {
                super("exit safe mode and restore configuration");
            }

            void run() throws Exception
            {
                // Exits safe mode with the restore flag used by
                // exitSafeModeAndRestoreSavedConfiguration.
                exitSafeModeAndRestoreSavedConfiguration();
            }
        }

        private class ResetAuditLogMaxEntriesTask extends CleanupTask
        {
            private final int oldValue;

            ResetAuditLogMaxEntriesTask(int oldValue)
            {
                super("reset audit log max entries");
                this.oldValue = oldValue;
            }

            void run() throws Exception
            {
                // Calls the setter with the snapshot value; the task that call records is
                // discarded when restoreState clears the set.
                setAuditLogMaxEntries(oldValue);
            }
        }
        
        private class ResetAuditLogPurgeAfterTask extends CleanupTask
        {
            private final int oldValue;
            
            ResetAuditLogPurgeAfterTask(int oldValue)
            {
                super("reset audit log purge after");
                this.oldValue = oldValue;
            }

            void run() throws Exception
            {
                setAuditLogPurgeAfter(oldValue);
            }
        }
        
        private class AnalyticsLoggingDisableTask extends CleanupTask
        {
            AnalyticsLoggingDisableTask()
            {
                super("disable analytics logging");
            }

            void run() throws Exception
            {
                // Sends the analytics config with logging turned off.
                setAnalyticsLoggingEnabled(false);
            }
        }
        
        private class ResetBuildNumberTask extends CleanupTask
        {
            ResetBuildNumberTask()
            {
                super("reset build number");
            }

            void run() throws Exception
            {
                // Deletes the build number override through both the UPM and applications
                // builders.
                resetBuildNumber();
            }
        }

        private class ResetHostLicenseTask extends CleanupTask
        {
            ResetHostLicenseTask()
            {
                super("reset host license");
            }

            void run() throws Exception
            {
                // Restores auto-install after deleting the host license override, as
                // resetHostLicense describes.
                resetHostLicense();
            }
        }

        private class ResetMarketplaceCacheTask extends CleanupTask
        {
            ResetMarketplaceCacheTask()
            {
                super("clear Marketplacecache");
            }

            void run() throws Exception
            {
                // DELETEs the marketplace cache with the no-check token header.
                resetMarketplaceCache();
            }
        }

        private class ResetHamletLicensesJwtErrorCode extends CleanupTask
        {
            ResetHamletLicensesJwtErrorCode()
            {
                super("reset Hamlet licenses jwt error code");
            }

            void run() throws Exception
            {
                resetHamletLicensesJwtErrorCode();
            }
        }

        private class ResetOnDemandTask extends CleanupTask
        {
            ResetOnDemandTask()
            {
                super("reset on-demand state");
            }

            void run() throws Exception
            {
                // DELETEs the on-demand override through both builders.
                resetIsOnDemand();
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

            void run() throws Exception
            {
                // Drops the token; its response is not checked.
                removeLicenseToken(pluginKey);
            }
        }

        private class ResetDevModeTask extends CleanupTask
        {
        	ResetDevModeTask()
        	{
        		super("reset dev mode state");
        	}
        	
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

            void run() throws Exception
            {
                // DELETEs the value set by setSen.
                resetSen();
            }
        }

        private class ResetDataCenterEnabledTask extends CleanupTask
        {
            ResetDataCenterEnabledTask()
            {
                super("reset data center enabled state");
            }

            void run() throws Exception
            {
                // The flag is reset before the cache is cleared.
                resetDataCenterEnabled();
                resetMarketplaceCache();
            }
        }

        private class ResetMailServerConfiguredTask extends CleanupTask
        {
            ResetMailServerConfiguredTask()
            {
                super("reset mail server state");
            }

            void run() throws Exception
            {
                resetMailServerConfigured();
            }
        }

        private class ResetOnDemandPluginInstallationAllowedTask extends CleanupTask
        {
            ResetOnDemandPluginInstallationAllowedTask()
            {
                super("reset on-demand plugin installation allowed state");
            }

            void run() throws Exception
            {
                resetOnDemandPluginInstallationAllowed();
            }
        }

        private class RestoreUserAcceptedMpacEula extends CleanupTask
        {
            private final boolean value;

            RestoreUserAcceptedMpacEula(boolean value)
            {
                super("reset EULA flag");
                this.value = value;
            }

            void run() throws Exception
            {
                // Writes the snapshot back through setUserAcceptedMpacEula, which reads and
                // records again; that record is discarded when restoreState clears the set.
                setUserAcceptedMpacEula(value);
            }
        }

        private class ResetAutoInstallRemotePluginsTask extends CleanupTask
        {
            ResetAutoInstallRemotePluginsTask()
            {
                super("reset auto install remote plugins");
            }

            void run() throws Exception
            {
                resetAutoInstallRemotePlugins();
            }
        }

        private class ResetCheckLicenseFeatureTask extends CleanupTask
        {
            ResetCheckLicenseFeatureTask()
            {
                super("reset check license feature");
            }

            void run() throws Exception
            {
                resetCheckLicenseFeature();
            }
        }

        private class ResetPurchasedAddonsFeatureTask extends CleanupTask
        {
            ResetPurchasedAddonsFeatureTask()
            {
                super("reset purchased apps feature");
            }

            void run() throws Exception
            {
                resetPurchasedAddonsFeature();
            }
        }

        private class ResetMpacBaseUrlTask extends CleanupTask
        {
            ResetMpacBaseUrlTask()
            {
                super("reset MPAC base URL");
            }

            void run() throws Exception
            {
                resetMpacBaseUrl();
            }
        }

        private class ResetActiveEditionTask extends CleanupTask
        {
            ResetActiveEditionTask()
            {
                super("reset active edition");
            }

            void run() throws Exception
            {
                resetActiveEdition();
            }
        }

        private class ResetMpacOverridesTask extends CleanupTask
        {
            private final MpacOverrides old;

            ResetMpacOverridesTask(MpacOverrides old)
            {
                // The snapshot's text is part of the description, so successive override changes
                // record separate undo tasks unless their snapshots print the same; reversed, they
                // restore the newer snapshot first and the oldest last.
                super("reset MPAC overrides to " + old);
                this.old = old;
            }

            void run() throws Exception
            {
                // The cache is cleared after restoring the overrides.
                setFakeMpacOverrides(old);
                resetMarketplaceCache();
            }
        }
    }

    /**
     * Gives Jersey a JsonProvider created with a null argument for any class assignable to
     * JsonProvider, and null for all other classes, which leaves those to Jersey's own
     * instantiation.
     */
    private static class TestIoCComponentProviderFactory implements IoCComponentProviderFactory
    {
        @Override
        public IoCComponentProvider getComponentProvider(Class<?> c)
        {
            return getComponentProvider(null, c);
        }

        @Override
        public IoCComponentProvider getComponentProvider(ComponentContext context, Class<?> c)
        {
            if (JsonProvider.class.isAssignableFrom(c))
            {
                // Singleton scope makes Jersey reuse the one provider instance held by this
                // component provider.
                return new IoCFullyManagedComponentProvider()
                {
                    private final JsonProvider provider = new JsonProvider(null);

                    public ComponentScope getScope()
                    {
                        return ComponentScope.Singleton;
                    }

                    public Object getInstance()
                    {
                        return provider;
                    }

                };
            }
            return null;
        }
    }
	
	/**
	 * String.valueOf turns a null message into the text null.
	 */
	private static void check(boolean expression, @Nullable Object errorMessage)
	{
		if (!expression)
            throw new IllegalStateException(String.valueOf(errorMessage));
	}

    /**
     * One way of supplying the plugin to an install: each implementation POSTs its own body to the
     * plugin collection resource it is given.
     */
    interface DownloadSource
    {
        ClientResponse post(WebResource resource);
    }

    /**
     * Receives undoable operations from runWithChanges or openChanges and may throw any exception;
     * the changes it recorded are undone afterwards.
     */
    public interface UnsafeTestTask
    {
    	void run(StateChangingOperations ops) throws Exception;
    }

    /**
     * Receives operations that record no undo; runUnsafely runs it once.
     */
    public interface NonUndoableTestTask
    {
        void run(NonUndoableStateChangingOperations operations) throws Exception;
    }
}
