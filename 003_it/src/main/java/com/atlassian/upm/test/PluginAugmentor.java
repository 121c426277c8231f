/*
 * Rebuilds a plug-in jar in memory, copying each entry and rewriting its version in the descriptor
 * and the manifest, then returns the finished bytes as a StreamingOutput that can be written more
 * than once.
 */
package com.atlassian.upm.test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.StreamingOutput;

/**
 * Repackages a plug-in jar with changes to its descriptor and manifest.
 */
public final class PluginAugmentor
{
    /**
     * Group 1 runs from <plugin-info> through the first <version> after it and group 2 is the
     * closing tag, so only the text between them is replaced; DOTALL lets the match span lines.
     */
    private static final Pattern PLUGIN_INFO_VERSION = Pattern.compile("(<plugin-info>.*?<version>)[^<]*(</version>)", Pattern.DOTALL);

    private PluginAugmentor()
    {
    }

    /**
     * The jar read from {@code jar} (which is read and closed at once), with the version in its
     * descriptor's plugin-info and its manifest's Bundle-Version set to {@code version}.
     */
    public static StreamingOutput modifyPluginVersion(InputStream jar, String version) throws IOException
    {
        ByteArrayOutputStream modified = new ByteArrayOutputStream();
        try (JarInputStream in = new JarInputStream(jar))
        {
            Manifest manifest = in.getManifest();
            // Bundle-Version is replaced only where the manifest already has one; it is never
            // added.
            if (manifest != null && manifest.getMainAttributes().getValue("Bundle-Version") != null)
            {
                manifest.getMainAttributes().put(new Attributes.Name("Bundle-Version"), version);
            }
            try (JarOutputStream out = manifest == null ? new JarOutputStream(modified) : new JarOutputStream(modified, manifest))
            {
                for (JarEntry entry = in.getNextJarEntry(); entry != null; entry = in.getNextJarEntry())
                {
                    out.putNextEntry(new JarEntry(entry.getName()));
                    byte[] content = in.readAllBytes();
                    if (entry.getName().equals("atlassian-plugin.xml"))
                    {
                        Matcher descriptor = PLUGIN_INFO_VERSION.matcher(new String(content, StandardCharsets.UTF_8));
                        // quoteReplacement keeps a $ or \ in the version from being read as a
                        // group reference; with no match, the descriptor is written back
                        // unchanged.
                        content = descriptor.replaceFirst("$1" + Matcher.quoteReplacement(version) + "$2").getBytes(StandardCharsets.UTF_8);
                    }
                    out.write(content);
                    out.closeEntry();
                }
            }
        }
        byte[] bytes = modified.toByteArray();
        return out -> out.write(bytes);
    }
}
