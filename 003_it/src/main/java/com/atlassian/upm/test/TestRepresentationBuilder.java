/*
 * Fluent builders for the representations that the REST tests send: the plugin and module builders
 * carry only an enabled flag, the licence builder wraps raw licence text, and the settings builder
 * collects optional flags.
 */
package com.atlassian.upm.test;

import com.atlassian.upm.core.rest.representations.PluginModuleRepresentation;
import com.atlassian.upm.core.rest.representations.PluginRepresentation;
import com.atlassian.upm.rest.representations.PluginLicenseRepresentation;
import com.atlassian.upm.rest.representations.UpmSettingsCollectionRepresentation;

/**
 * Builds the representations that the tests send. An unset setting is left out, so the resource
 * keeps its value.
 */
public abstract class TestRepresentationBuilder
{
    public static class PluginRepresentationBuilder
    {
        /**
         * Defaults to true, so build() without enabled(false) gives an enabled plugin.
         */
        private boolean enabled = true;

        public PluginRepresentationBuilder enabled(boolean enabled)
        {
            this.enabled = enabled;
            return this;
        }

        public PluginRepresentation build()
        {
            return new PluginRepresentation(enabled);
        }
    }

    public static class PluginModuleRepresentationBuilder
    {
        private boolean enabled = true;

        public PluginModuleRepresentationBuilder enabled(boolean enabled)
        {
            this.enabled = enabled;
            return this;
        }

        public PluginModuleRepresentation build()
        {
            return new PluginModuleRepresentation(enabled);
        }
    }

    public static class LicenseRepresentationBuilder
    {
        /**
         * Static, because there is nothing to collect: the raw licence text goes straight into the
         * representation.
         */
        public static PluginLicenseRepresentation build(String rawLicense)
        {
            return new PluginLicenseRepresentation(rawLicense);
        }
    }

    public static class UpmSettingsRepresentationBuilder
    {
        /**
         * Boxed so that an unset setting stays null, and build passes that null on; for example,
         * new UpmSettingsRepresentationBuilder().emailDisabled(true).build() sends emailDisabled
         * as true and the other four as null.
         */
        private Boolean pacDisabled;
        private Boolean requestsDisabled;
        private Boolean emailDisabled;
        private Boolean autoUpdateEnabled;
        private Boolean privateListingsEnabled;

        public UpmSettingsRepresentationBuilder privateListingsEnabled(boolean value)
        {
            privateListingsEnabled = value;
            return this;
        }

        public UpmSettingsRepresentationBuilder pacDisabled(boolean value)
        {
            pacDisabled = value;
            return this;
        }

        public UpmSettingsRepresentationBuilder requestsDisabled(boolean value)
        {
            requestsDisabled = value;
            return this;
        }

        public UpmSettingsRepresentationBuilder emailDisabled(boolean value)
        {
            emailDisabled = value;
            return this;
        }

        public UpmSettingsRepresentationBuilder autoUpdateEnabled(boolean value)
        {
            autoUpdateEnabled = value;
            return this;
        }

        public UpmSettingsCollectionRepresentation build()
        {
            // The arguments must follow the constructor's order (pac, requests, email, autoUpdate,
            // privateListings), which differs from the order the setters are declared in, so check
            // it against the representation when adding a setting.
            return new UpmSettingsCollectionRepresentation(pacDisabled, requestsDisabled, emailDisabled, autoUpdateEnabled, privateListingsEnabled);
        }
    }
}
