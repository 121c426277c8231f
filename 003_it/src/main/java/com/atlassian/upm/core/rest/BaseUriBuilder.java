package com.atlassian.upm.core.rest;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

import com.atlassian.sal.api.ApplicationProperties;

/**
 * Builds the URIs of one REST API's resources, under the base that newPluginBaseUriBuilder gives.
 */
public abstract class BaseUriBuilder
{
    private final ApplicationProperties applicationProperties;

    protected BaseUriBuilder(ApplicationProperties applicationProperties)
    {
        this.applicationProperties = applicationProperties;
    }

    protected abstract UriBuilder newPluginBaseUriBuilder();

    /**
     * The builder of base/segment/segment..., each segment encoded as one path segment.
     */
    protected UriBuilder builder(Object... segments)
    {
        UriBuilder builder = newPluginBaseUriBuilder();
        for (Object segment : segments)
        {
            // String.valueOf turns null into "null". segment() encodes each argument, so a slash
            // cannot split it into two segments.
            builder.segment(String.valueOf(segment));
        }
        return builder;
    }

    protected URI uri(Object... segments)
    {
        return builder(segments).build();
    }

    /**
     * A relative URI is taken as under the base URL (which ends without a slash); a path from the
     * root, such as the links in representations, keeps the base URL's scheme, host and port; an
     * absolute URI stays as it is.
     */
    public URI makeAbsolute(URI uri)
    {
        return URI.create(applicationProperties.getBaseUrl() + "/").resolve(uri);
    }

    public URI buildPluginCollectionUri()
    {
        // With no segments, the URI is the plugin base itself.
        return uri();
    }

    public URI buildPluginUri(String pluginKey)
    {
        return uri("plugin", pluginKey);
    }

    /**
     * The test resource that overrides whether the deployment is hosted.
     */
    public URI buildIsOnDemandUri()
    {
        return uri("test", "sys", "on-demand");
    }

    public URI buildAuditLogFeedUri()
    {
        return uri("log", "feed");
    }
}
