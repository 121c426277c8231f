package com.atlassian.upm;

/**
 * Deployment facts that the plugin manager reads from system properties.
 */
public final class SysCommon
{
    /**
     * The system property that marks a hosted (OnDemand) deployment; any other value, or none,
     * means behind the firewall.
     */
    public static final String ON_DEMAND = "upm.on.demand";

    private SysCommon()
    {
    }

    public static boolean isOnDemand()
    {
        // Boolean.getBoolean is true only for the text "true" in any case, so an unset property or
        // any other value gives false.
        return Boolean.getBoolean(ON_DEMAND);
    }
}
