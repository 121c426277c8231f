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
    /**
     * The first text is the application key, which also makes the setting names, logo file and
     * URIs. The second is the display name.
     */
    JIRA_CORE("jira-core", "Jira Core"),
    JIRA_SOFTWARE("jira-software", "Jira Software"),
    JIRA_SERVICE_DESK("jira-servicedesk", "Jira Service Desk"),
    FAKE_APPLICATION("fake-application", "Fake Application"),
    INVALID_APPLICATION("invalid-application", "Invalid Application");

    /**
     * The prefix of the settings (system properties) that hold the licences the tests give each
     * application, such as {@code license.fake-application.eval}. Licences are not made here:
     * a test that needs one not set fails.
     */
    public static final String LICENSE_SETTING_PREFIX = "license.";

    private final ApplicationKey key;
    private final String name;

    TestApplication(String key, String name)
    {
        this.key = ApplicationKey.valueOf(key);
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return "The " + name + " that the plugin manager's tests install.";
    }

    public URI getLearnMoreUri()
    {
        return URI.create("https://localhost/applications/" + getKeyValue());
    }

    /**
     * The logo file that the marketplace lists the application with; the invalid application has
     * none.
     */
    public Option<String> getTitleLogoFileName()
    {
        // For example, "fake-application-logo.png".
        return this == INVALID_APPLICATION ? Option.<String>none() : Option.some(getKeyValue() + "-logo.png");
    }

    public String getEvalTimebombLicense()
    {
        return getLicense("eval");
    }

    public String getNonEvalTimebombLicense()
    {
        return getLicense("non-eval");
    }

    public String getNonEvalDcTimebombLicense()
    {
        return getLicense("non-eval-dc");
    }

    public String getCommunityUpgradeTimebombLicense()
    {
        return getLicense("community-upgrade");
    }

    public String getCommunityRenewalTimebombLicense()
    {
        return getLicense("community-renewal");
    }

    private String getLicense(String kind)
    {
        // For example, JIRA_CORE with "non-eval-dc" reads the setting
        // license.jira-core.non-eval-dc.
        String setting = LICENSE_SETTING_PREFIX + getKeyValue() + "." + kind;
        String license = System.getProperty(setting);
        if (license == null)
        {
            // An unset setting fails at once and names the setting to set. An empty value is
            // returned as it is.
            throw new IllegalStateException("No licence set for " + getKeyValue() + ": set " + setting);
        }
        return license;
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
