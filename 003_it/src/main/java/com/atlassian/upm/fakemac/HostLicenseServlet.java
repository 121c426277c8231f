package com.atlassian.upm.fakemac;

import java.net.URI;

/**
 * The fake licence service's servlet that reads, sets and resets the host product's licence.
 */
public class HostLicenseServlet
{
    /**
     * Relative to the product's base URL.
     */
    public static final URI SERVLET_URI = URI.create("plugins/servlet/fakemac/hostlicense");
}
