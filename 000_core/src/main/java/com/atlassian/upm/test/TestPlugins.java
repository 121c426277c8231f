package com.atlassian.upm.test;

/**
 * The test plug-ins that the integration and wired tests install, license and look up, each by
 * its plug-in key.
 */
public enum TestPlugins
{
    LICENSE_CHECKER("com.atlassian.upm.test.license-checker-plugin", "License Checker Test Plugin"),
    MARKETPLACE("com.atlassian.upm.test.marketplace-plugin", "Marketplace Test Plugin"),
    MARKETPLACE_WITH_POST_INSTALL_URL("com.atlassian.upm.test.marketplace-post-install-plugin", "Marketplace Test Plugin With Post-Install URL"),
    GREENHOPPER("com.atlassian.upm.test.greenhopper", "GreenHopper"),
    BONFIRE("com.atlassian.upm.test.bonfire", "Bonfire"),
    TEAM_CALENDARS("com.atlassian.upm.test.team-calendars", "Team Calendars");

    private final String key;
    private final String name;

    TestPlugins(String key, String name)
    {
        this.key = key;
        this.name = name;
    }

    public String getKey()
    {
        return key;
    }

    public String getName()
    {
        return name;
    }
}
