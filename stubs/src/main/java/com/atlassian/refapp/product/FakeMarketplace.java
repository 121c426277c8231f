// Stand-in for the maker's fake marketplace in the host product (/rest/fakempac/1.0): its control
// resource keeps the overrides that the tests give it, and its download resource serves a plug-in's
// descriptor, from the overrides' plug-in XML first, else from the test plug-ins' data file.
package com.atlassian.refapp.product;

import java.util.Map;
import java.util.Optional;

import org.codehaus.jackson.JsonNode;

final class FakeMarketplace
{
    private final Map<String, PluginDescriptor> testPlugins;
    private JsonNode overrides = Answer.JSON.createObjectNode();

    FakeMarketplace(Map<String, PluginDescriptor> testPlugins)
    {
        this.testPlugins = testPlugins;
    }

    synchronized Answer getOverrides()
    {
        return Answer.json(200, overrides);
    }

    synchronized Answer setOverrides(byte[] body)
    {
        try
        {
            overrides = Answer.JSON.readTree(new String(body, "UTF-8"));
        }
        catch (Exception e)
        {
            return Answer.text(400, "text/plain", "invalid overrides: " + e.getMessage());
        }
        return getOverrides();
    }

    /**
     * The plug-in in the given version, or in the first version that the overrides list for it (the
     * one that it offers); a descriptor without a version gets that one.
     */
    synchronized Answer download(String key, Optional<String> version)
    {
        for (JsonNode plugin : overrides.path("plugins"))
        {
            if (!key.equals(plugin.path("key").getTextValue()))
            {
                continue;
            }
            JsonNode chosen = null;
            for (JsonNode v : plugin.path("versions"))
            {
                if (chosen == null && version.map(v.path("version").asText()::equals).orElse(true))
                {
                    chosen = v;
                }
            }
            if (chosen == null)
            {
                return Answer.status(404);
            }
            PluginDescriptor d;
            if (chosen.has("pluginXml"))
            {
                try
                {
                    d = PluginDescriptor.parse(chosen.get("pluginXml").asText());
                }
                catch (IllegalArgumentException e)
                {
                    return Answer.text(200, "application/xml", chosen.get("pluginXml").asText());
                }
            }
            else
            {
                d = testPlugins.containsKey(key) ? PluginDescriptor.parse(testPlugins.get(key).toXml()) : new PluginDescriptor();
                d.key = key;
                d.name = plugin.path("name").isTextual() ? plugin.get("name").getTextValue() : d.name == null ? key : d.name;
            }
            if (d.version == null || !chosen.has("pluginXml"))
            {
                d.version = chosen.path("version").asText();
            }
            return Answer.text(200, "application/xml", d.toXml());
        }
        PluginDescriptor d = testPlugins.get(key);
        if (d == null || version.filter(v -> !v.equals(d.version)).isPresent())
        {
            return Answer.status(404);
        }
        return Answer.text(200, "application/xml", d.toXml());
    }
}
