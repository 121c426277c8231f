/*
 * Named accessor functions that read boolean flags off a plugin licence representation by property
 * name, so a matcher can describe itself as, for example, "active is true".
 */
package com.atlassian.upm.test;

import com.atlassian.upm.rest.representations.PluginLicenseRepresentation;
import com.atlassian.utt.matchers.NamedFunction;

import static com.atlassian.utt.reflect.ReflectionFunctions.accessor;

/**
 * The flags of a plugin licence, for matchers ("active is true").
 */
public final class UpmMatchers
{
    public static final NamedFunction<PluginLicenseRepresentation, Boolean> pluginLicenseActive = flag("active");
    public static final NamedFunction<PluginLicenseRepresentation, Boolean> pluginLicenseSubscription = flag("subscription");
    public static final NamedFunction<PluginLicenseRepresentation, Boolean> pluginLicenseEvaluation = flag("evaluation");
    public static final NamedFunction<PluginLicenseRepresentation, Boolean> pluginLicenseAutoRenewal = flag("autoRenewal");

    private UpmMatchers()
    {
    }

    /**
     * The name must match a Boolean property of PluginLicenseRepresentation as accessor looks it
     * up; nothing checks it at compile time.
     */
    private static NamedFunction<PluginLicenseRepresentation, Boolean> flag(String name)
    {
        return accessor(PluginLicenseRepresentation.class, Boolean.class, name);
    }
}
