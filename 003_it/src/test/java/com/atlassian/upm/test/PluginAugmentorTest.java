/*
 * Builds a small jar in memory with a manifest, a descriptor and one other file, runs it through
 * PluginAugmentor.modifyPluginVersion, then reads the result back to check that only the intended
 * versions changed.
 */
package com.atlassian.upm.test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PluginAugmentorTest
{
    /**
     * The component's <version>9</version> must survive the rewrite; the expected text at the end
     * replaces only the 1.0 occurrences, so it stays 9 there as well.
     */
    private static final String DESCRIPTOR = "<atlassian-plugin key=\"k\"><plugin-info><version>1.0</version></plugin-info>"
            + "<component><version>9</version></component></atlassian-plugin>";

    @Test
    public void modifyPluginVersionRewritesDescriptorAndManifestVersionsAndKeepsTheRest() throws Exception
    {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Bundle-Version", "1.0");
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(jar, manifest))
        {
            put(out, "atlassian-plugin.xml", DESCRIPTOR);
            // other.txt holds the same plugin-info text, but only atlassian-plugin.xml is
            // rewritten, so this entry must come back with 1.0.
            put(out, "other.txt", "<plugin-info><version>1.0</version></plugin-info>");
        }

        ByteArrayOutputStream modified = new ByteArrayOutputStream();
        // The StreamingOutput is written to a buffer, just as a request body would be.
        PluginAugmentor.modifyPluginVersion(new ByteArrayInputStream(jar.toByteArray()), "1.1").write(modified);

        Map<String, String> entries = new HashMap<>();
        try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(modified.toByteArray())))
        {
            // Checks the manifest rewrite; the loop then collects each entry's text by name.
            assertEquals("1.1", in.getManifest().getMainAttributes().getValue("Bundle-Version"));
            for (JarEntry entry = in.getNextJarEntry(); entry != null; entry = in.getNextJarEntry())
            {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(DESCRIPTOR.replace("<version>1.0</version>", "<version>1.1</version>"), entries.get("atlassian-plugin.xml"));
        assertEquals("<plugin-info><version>1.0</version></plugin-info>", entries.get("other.txt"));
    }

    private static void put(JarOutputStream out, String name, String content) throws Exception
    {
        out.putNextEntry(new JarEntry(name));
        out.write(content.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }
}
