// Stand-in for the maker's fake marketplace data: packs a plug-in descriptor into a plug-in jar.
package com.atlassian.marketplace.fake.data;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class PluginJarBuilder
{
    private final String pluginXml;

    public PluginJarBuilder(String pluginXml)
    {
        this.pluginXml = pluginXml;
    }

    /**
     * A temporary jar that holds the descriptor as atlassian-plugin.xml; deleted when the JVM ends.
     */
    public File buildJarFile() throws IOException
    {
        File jar = File.createTempFile("plugin", ".jar");
        jar.deleteOnExit();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
        {
            out.putNextEntry(new JarEntry("atlassian-plugin.xml"));
            out.write(pluginXml.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return jar;
    }
}
