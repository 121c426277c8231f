package com.atlassian.upm.test;

import java.net.URI;
import java.util.List;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.upm.api.util.Option;

/**
 * The applications that the tests license, install and uninstall.
 */
public enum TestApplication
{
    JIRA_SOFTWARE("jira-software"),
    JIRA_SERVICE_DESK("jira-servicedesk"),
    FAKE_APPLICATION("fake-application");

    private final ApplicationKey key;

    TestApplication(String key)
    {
        this.key = ApplicationKey.valueOf(key);
    }

    public ApplicationKey getKey()
    {
        return key;
    }

    public String getKeyValue()
    {
        return key.value();
    }

    /**
     * The version that the fake marketplace offers, if it offers one.
     */
    public Option<String> getAvailableVersion()
    {
        return Option.none();
    }

    public URI getDownloadUri(URI baseUri, String version)
    {
        return TestPlugins.getDownloadUri(getKeyValue(), version, baseUri);
    }

    /**
     * The application's own plugins, which make up the application.
     */
    public List<String> getApplicationPluginKeys()
    {
        return List.of();
    }

    /**
     * The plugins that come with the application and can be uninstalled with it.
     */
    public List<String> getUninstallablePluginKeys()
    {
        return List.of();
    }
}
