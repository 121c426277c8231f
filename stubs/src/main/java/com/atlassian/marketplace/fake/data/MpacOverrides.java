// Stand-in for the maker's fake marketplace: the overrides that its control resource holds, kept
// as the JSON properties it sends, so that they can be read, sent back and restored unchanged.
// The builders (mpacOverrides, fakePlugin, fakeVersion, fakeView) write the same properties.
package com.atlassian.marketplace.fake.data;

import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import com.atlassian.marketplace.client.api.AddonQuery;
import com.atlassian.marketplace.client.model.PaymentModel;
import com.atlassian.upm.test.TestPlugins;
import com.google.common.collect.ImmutableList;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;

public class MpacOverrides
{
    private final Map<String, Object> properties = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getProperties()
    {
        return properties;
    }

    @JsonAnySetter
    public void setProperty(String name, Object value)
    {
        properties.put(name, value);
    }

    @Override
    public String toString()
    {
        return "MpacOverrides" + properties;
    }

    public static MpacOverrides mpacOverrides()
    {
        return new MpacOverrides();
    }

    public static Plugin fakePlugin(String key)
    {
        return new Plugin().with("key", key);
    }

    public static Plugin fakePlugin(TestPlugins plugin)
    {
        return fakePlugin(plugin.getKey());
    }

    public static Version fakeVersion(String version)
    {
        return new Version().with("version", version);
    }

    /**
     * A marketplace view (featured, popular, ...) that lists the given plug-ins in this order.
     */
    public static View fakeView(AddonQuery.View view, String... pluginKeys)
    {
        return new View().with("view", view.name()).with("pluginKeys", Arrays.asList(pluginKeys));
    }

    public MpacOverrides plugins(Plugin... plugins)
    {
        return plugins(Arrays.asList(plugins));
    }

    public MpacOverrides plugins(Iterable<Plugin> plugins)
    {
        setProperty("plugins", ImmutableList.copyOf(plugins));
        return this;
    }

    /**
     * Whether the marketplace takes the product's support entitlement number as valid.
     */
    public MpacOverrides validSen(boolean validSen)
    {
        setProperty("validSen", validSen);
        return this;
    }

    public MpacOverrides views(View... views)
    {
        setProperty("views", Arrays.asList(views));
        return this;
    }

    /**
     * An object of the overrides, kept as its JSON properties.
     */
    abstract static class Properties<T extends Properties<T>>
    {
        private final Map<String, Object> properties = new LinkedHashMap<>();

        @JsonAnyGetter
        public Map<String, Object> getProperties()
        {
            return properties;
        }

        @SuppressWarnings("unchecked")
        T with(String name, Object value)
        {
            properties.put(name, value);
            return (T) this;
        }
    }

    public static class Plugin extends Properties<Plugin>
    {
        public Plugin name(String name)
        {
            return with("name", name);
        }

        public Plugin versions(Version... versions)
        {
            return with("versions", Arrays.asList(versions));
        }

        public Plugin versions(String... versions)
        {
            return versions(Arrays.stream(versions).map(MpacOverrides::fakeVersion).toArray(Version[]::new));
        }

        /**
         * Versions that all have the given descriptor.
         */
        public Plugin versions(PluginXmlBuilder pluginXml, Version... versions)
        {
            return versions(Arrays.stream(versions).map(v -> v.pluginXml(pluginXml)).toArray(Version[]::new));
        }

        public Plugin versions(PluginXmlBuilder pluginXml, String... versions)
        {
            return versions(pluginXml, Arrays.stream(versions).map(MpacOverrides::fakeVersion).toArray(Version[]::new));
        }

        /**
         * Whether the user watches the plug-in on the marketplace.
         */
        public Plugin watching(boolean watching)
        {
            return with("watching", watching);
        }

        /**
         * The plug-ins that the marketplace recommends beside this one.
         */
        public Plugin recommendations(TestPlugins... plugins)
        {
            return with("recommendations", Arrays.stream(plugins).map(TestPlugins::getKey).collect(Collectors.toList()));
        }

        public Plugin vendorName(String vendorName)
        {
            return with("vendorName", vendorName);
        }

        /**
         * The HTTP status that the marketplace answers requests for the plug-in with.
         */
        public Plugin errorCode(int errorCode)
        {
            return with("errorCode", errorCode);
        }

        /**
         * Whether the marketplace takes the plug-in's licence tokens as valid.
         */
        public Plugin validToken(boolean validToken)
        {
            return with("validToken", validToken);
        }
    }

    public static class Version extends Properties<Version>
    {
        public Version pluginXml(PluginXmlBuilder pluginXml)
        {
            return pluginXml(pluginXml.build());
        }

        public Version pluginXml(String pluginXml)
        {
            return with("pluginXml", pluginXml);
        }

        /**
         * The artifact that the version's download serves; a name that the marketplace doesn't
         * hold makes the download fail.
         */
        public Version artifact(String artifact)
        {
            return with("artifact", artifact);
        }

        public Version autoUpdateAllowed(boolean allowed)
        {
            return with("autoUpdateAllowed", allowed);
        }

        public Version releaseDate(Date date)
        {
            return with("releaseDate", date.getTime());
        }

        public Version paymentModel(PaymentModel paymentModel)
        {
            return with("paymentModel", paymentModel.name());
        }

        public Version marketplaceType(PaymentModel paymentModel)
        {
            return with("marketplaceType", paymentModel.name());
        }

        /**
         * A link of the version's, such as its EULA, by its name.
         */
        public Version link(String name, URI uri)
        {
            Map<String, Object> links = new LinkedHashMap<>();
            Object old = getProperties().get("links");
            if (old instanceof Map)
            {
                ((Map<?, ?>) old).forEach((k, v) -> links.put(k.toString(), v));
            }
            links.put(name, uri.toString());
            return with("links", links);
        }

        public Version stable(boolean stable)
        {
            return with("stable", stable);
        }

        public Version releaseNotes(String releaseNotes)
        {
            return with("releaseNotes", releaseNotes);
        }

        public Version summary(String summary)
        {
            return with("summary", summary);
        }

        public Version supportStatus(boolean supported)
        {
            return with("supported", supported);
        }

        public Version dataCenterCompatible(boolean compatible)
        {
            return with("dataCenterCompatible", compatible);
        }

        public Version minAppBuildNumber(long buildNumber)
        {
            return with("minAppBuildNumber", buildNumber);
        }

        public Version maxAppBuildNumber(long buildNumber)
        {
            return with("maxAppBuildNumber", buildNumber);
        }
    }

    public static class View extends Properties<View>
    {
    }
}
