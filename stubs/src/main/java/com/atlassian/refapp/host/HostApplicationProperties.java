// Stand-in for the host product's application properties: the display name comes from the
// system property host.display.name.
package com.atlassian.refapp.host;

import com.atlassian.sal.api.ApplicationProperties;

public class HostApplicationProperties implements ApplicationProperties
{
    public static final String DISPLAY_NAME = "host.display.name";

    @Override
    public String getDisplayName()
    {
        return System.getProperty(DISPLAY_NAME, "RefApp");
    }
}
