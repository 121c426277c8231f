package com.atlassian.upm;

import com.atlassian.upm.test.ApplicationPropertiesImpl;

/**
 * Settings of the plugin manager that it reads from system properties.
 */
public final class UpmSys
{
    /**
     * The system property that names the licence store, the site that posts bought licences back
     * to the product; by default the product's fake store.
     */
    public static final String MAC_BASE_URL = "upm.mac.baseurl";

    private UpmSys()
    {
    }

    public static String getMacBaseUrl()
    {
        String macBaseUrl = System.getProperty(MAC_BASE_URL);
        // Only an unset property falls back, so an empty value is used as given. The fallback is
        // the product's base URL plus /plugins/servlet/fakemac.
        return macBaseUrl != null ? macBaseUrl
                : ApplicationPropertiesImpl.getStandardApplicationProperties().getBaseUrl() + "/plugins/servlet/fakemac";
    }
}
