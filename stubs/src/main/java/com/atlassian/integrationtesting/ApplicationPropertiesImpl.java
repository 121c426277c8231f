// Stand-in for the maker's integration-testing library: the properties of the product under test,
// as the tests see them; its base URL comes from the system property baseurl (see the host's).
package com.atlassian.integrationtesting;

import com.atlassian.refapp.host.HostApplicationProperties;
import com.atlassian.sal.api.ApplicationProperties;

public class ApplicationPropertiesImpl extends HostApplicationProperties
{
    public static ApplicationProperties getStandardApplicationProperties()
    {
        return new ApplicationPropertiesImpl();
    }
}
