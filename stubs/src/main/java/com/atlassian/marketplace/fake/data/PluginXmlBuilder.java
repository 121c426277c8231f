// Stand-in for the maker's fake marketplace data: builds plug-in descriptors for fake plug-ins.
package com.atlassian.marketplace.fake.data;

public final class PluginXmlBuilder
{
    private PluginXmlBuilder()
    {
    }

    /**
     * The name that a descriptor built without one gives its plug-in.
     */
    public static String defaultPluginName(String pluginKey)
    {
        return pluginKey;
    }
}
