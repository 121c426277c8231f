// Stand-in for the maker's fake marketplace data: builds plug-in descriptors for fake plug-ins.
package com.atlassian.marketplace.fake.data;

import com.atlassian.upm.test.TestPlugins;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PluginXmlBuilder
{
    private final String key;
    private final Map<String, String> infoParams = new LinkedHashMap<>();
    private boolean requiresRestart;
    private String name;
    private boolean enabledByDefault = true;

    private PluginXmlBuilder(String key)
    {
        this.key = key;
    }

    /**
     * The name that a descriptor built without one gives its plug-in.
     */
    public static String defaultPluginName(String pluginKey)
    {
        return pluginKey;
    }

    public static PluginXmlBuilder buildPluginXml(String pluginKey)
    {
        return new PluginXmlBuilder(pluginKey);
    }

    public static PluginXmlBuilder buildPluginXml(TestPlugins plugin)
    {
        return buildPluginXml(plugin.getKey());
    }

    /**
     * Whether the plug-in system enables the plug-in when it installs it.
     */
    public PluginXmlBuilder enabledByDefault(boolean enabledByDefault)
    {
        this.enabledByDefault = enabledByDefault;
        return this;
    }

    /**
     * A descriptor that the plug-in system can't parse.
     */
    public static String invalidPluginXml()
    {
        return "<atlassian-plugin";
    }

    public PluginXmlBuilder name(String name)
    {
        this.name = name;
        return this;
    }

    public PluginXmlBuilder infoParam(String name, String value)
    {
        infoParams.put(name, value);
        return this;
    }

    public PluginXmlBuilder usesLicensing(boolean usesLicensing)
    {
        return infoParam("atlassian-licensing-enabled", String.valueOf(usesLicensing));
    }

    /**
     * The plug-in holds a module that only a restart of the product installs.
     */
    public PluginXmlBuilder requiresRestart(boolean requiresRestart)
    {
        this.requiresRestart = requiresRestart;
        return this;
    }

    public String build()
    {
        StringBuilder xml = new StringBuilder("<atlassian-plugin key=\"").append(escape(key))
                .append("\" name=\"").append(escape(name == null ? defaultPluginName(key) : name)).append("\" plugins-version=\"2\"").append(enabledByDefault ? "" : " state=\"disabled\"").append(">\n  <plugin-info>\n");
        infoParams.forEach((name, value) -> xml.append("    <param name=\"").append(escape(name)).append("\">")
                .append(escape(value)).append("</param>\n"));
        xml.append("  </plugin-info>\n");
        if (requiresRestart)
        {
            xml.append("  <requires-restart key=\"restart\"/>\n");
        }
        return xml.append("</atlassian-plugin>\n").toString();
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
