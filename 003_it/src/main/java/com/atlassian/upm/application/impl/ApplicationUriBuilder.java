/*
 * Adds the applications API's resource URIs to BaseUriBuilder, each one the plugin base followed
 * by encoded segments; subclasses still supply newPluginBaseUriBuilder.
 */
package com.atlassian.upm.application.impl;

import java.net.URI;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.upm.core.rest.BaseUriBuilder;

/**
 * The URIs of the applications REST API.
 */
public abstract class ApplicationUriBuilder extends BaseUriBuilder
{
    /**
     * The user manager and licence handler are the product's; URIs need neither.
     */
    public ApplicationUriBuilder(ApplicationProperties applicationProperties, UserManager userManager,
                                 LicenseHandler licenseHandler)
    {
        // Only the application properties reach the base class, which needs them for makeAbsolute.
        super(applicationProperties);
    }

    public URI buildApplicationUri(ApplicationKey key)
    {
        // The key's value becomes one encoded segment, as in base/installed/<value>;
        // buildApplicationLicenseUri appends license to the same path.
        return uri("installed", key.value());
    }

    public URI buildApplicationLicenseUri(ApplicationKey key)
    {
        return uri("installed", key.value(), "license");
    }

    public URI buildSetMultipleApplicationLicenseUri()
    {
        return uri("licenses");
    }

    public URI buildBuildNumberUri()
    {
        // The test segment groups this URI with the other test resources, such as
        // base/test/sys/on-demand.
        return uri("test", "build-number");
    }

    public URI buildMpacBaseUrlUri()
    {
        return uri("test", "mpac-base-url");
    }
}
