// Stand-in for the host product's application properties: the display name comes from the
// system property host.display.name, the base URL from baseurl (this machine by default).
package com.atlassian.refapp.host;

import com.atlassian.sal.api.ApplicationProperties;

public class HostApplicationProperties implements ApplicationProperties
{
    public static final String DISPLAY_NAME = "host.display.name";
    public static final String BASE_URL = "baseurl";

    @Override
    public String getDisplayName()
    {
        return System.getProperty(DISPLAY_NAME, "RefApp");
    }

    @Override
    public String getBaseUrl()
    {
        return System.getProperty(BASE_URL, "http://localhost:5990/upm");
    }
}
