// Stand-in for the host product's plug-in system: a plug-in's descriptor (atlassian-plugin.xml), as
// the fake marketplace serves it and the product reads it when it installs the plug-in. The test
// plug-ins' data file (test-plugins.json beside this class) holds the same properties, with the kind
// of each plug-in and whether the product has it installed when it starts.
package com.atlassian.refapp.product;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.codehaus.jackson.map.ObjectMapper;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class PluginDescriptor
{
    public String key;
    public String name;
    public String version;
    /**
     * user-installed, bundled, system or static.
     */
    public String kind = "user-installed";
    /**
     * Whether the product has the plug-in installed when it starts.
     */
    public boolean installed;
    public boolean requiresRestart;
    public boolean enabledByDefault = true;
    public Map<String, String> params = new LinkedHashMap<>();
    public List<Module> modules = new ArrayList<>();

    public static class Module
    {
        public String key;
        public boolean canDisable = true;
    }

    public static List<PluginDescriptor> testPlugins() throws IOException
    {
        try (InputStream in = PluginDescriptor.class.getResourceAsStream("test-plugins.json"))
        {
            return List.of(new ObjectMapper().readValue(in, PluginDescriptor[].class));
        }
    }

    /**
     * Reads a descriptor: the root's key, name and state, the plugin-info's version and params, and
     * each other element with a key as a module (can-disable="false" marks a module that can't be
     * disabled); a requires-restart element makes the plug-in need a restart.
     *
     * @throws IllegalArgumentException when the text is no plug-in descriptor
     */
    public static PluginDescriptor parse(String xml)
    {
        Element root;
        try
        {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("invalid plugin descriptor: " + e.getMessage(), e);
        }
        if (!root.getTagName().equals("atlassian-plugin") || root.getAttribute("key").isEmpty())
        {
            throw new IllegalArgumentException("invalid plugin descriptor: no atlassian-plugin key");
        }
        PluginDescriptor d = new PluginDescriptor();
        d.key = root.getAttribute("key");
        d.name = root.getAttribute("name").isEmpty() ? d.key : root.getAttribute("name");
        d.enabledByDefault = !root.getAttribute("state").equals("disabled");
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (!(n instanceof Element))
            {
                continue;
            }
            Element e = (Element) n;
            if (e.getTagName().equals("plugin-info"))
            {
                for (Node i = e.getFirstChild(); i != null; i = i.getNextSibling())
                {
                    if (i instanceof Element && ((Element) i).getTagName().equals("version"))
                    {
                        d.version = i.getTextContent().trim();
                    }
                    else if (i instanceof Element && ((Element) i).getTagName().equals("param"))
                    {
                        d.params.put(((Element) i).getAttribute("name"), i.getTextContent());
                    }
                }
            }
            else if (e.getTagName().equals("requires-restart"))
            {
                d.requiresRestart = true;
            }
            else if (!e.getAttribute("key").isEmpty())
            {
                Module m = new Module();
                m.key = e.getAttribute("key");
                m.canDisable = !e.getAttribute("can-disable").equals("false");
                d.modules.add(m);
            }
        }
        return d;
    }

    public String toXml()
    {
        StringBuilder xml = new StringBuilder("<atlassian-plugin key=\"").append(escape(key)).append("\" name=\"")
                .append(escape(name)).append("\" plugins-version=\"2\"").append(enabledByDefault ? "" : " state=\"disabled\"")
                .append(">\n  <plugin-info>\n");
        if (version != null)
        {
            xml.append("    <version>").append(escape(version)).append("</version>\n");
        }
        params.forEach((name, value) -> xml.append("    <param name=\"").append(escape(name)).append("\">")
                .append(escape(value)).append("</param>\n"));
        xml.append("  </plugin-info>\n");
        for (Module m : modules)
        {
            xml.append("  <module key=\"").append(escape(m.key)).append(m.canDisable ? "\"/>\n" : "\" can-disable=\"false\"/>\n");
        }
        if (requiresRestart)
        {
            xml.append("  <requires-restart key=\"restart\"/>\n");
        }
        return xml.append("</atlassian-plugin>\n").toString();
    }

    static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
