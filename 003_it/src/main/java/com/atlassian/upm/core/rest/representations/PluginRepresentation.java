/*
 * Plugin state, read from the plugin resource or sent to it as a change. Jackson sets the private
 * fields directly, and NON_NULL leaves null fields out when writing. A request therefore carries
 * only what was set plus the primitive enabled; for example, new PluginRepresentation(false) is
 * written as {"enabled":false}.
 */
package com.atlassian.upm.core.rest.representations;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * An installed plugin. Sent to the plugin resource, it carries the change to make (enabled or not).
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PluginRepresentation
{
    @JsonProperty
    private String key;
    @JsonProperty
    private boolean enabled;
    @JsonProperty
    private URI pluginIconLink;
    @JsonProperty
    private URI pluginLogoLink;
    @JsonProperty
    private String version;
    @JsonProperty
    private Boolean userInstalled;
    @JsonProperty
    private Boolean optional;
    @JsonProperty
    private URI configureUrl;
    @JsonProperty
    private String restartState;
    @JsonProperty
    private List<PluginModuleRepresentation> modules;
    @JsonProperty
    private Map<String, URI> links;

    /**
     * No-argument constructor for reading JSON; every field keeps its default until Jackson sets
     * it.
     */
    PluginRepresentation()
    {
    }

    /**
     * Only enabled is set here, so NON_NULL drops key, version, modules, links and every other
     * field from the written body.
     */
    public PluginRepresentation(boolean enabled)
    {
        this.enabled = enabled;
    }

    public String getKey()
    {
        return key;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public URI getPluginIconLink()
    {
        return pluginIconLink;
    }

    public URI getPluginLogoLink()
    {
        return pluginLogoLink;
    }

    public String getVersion()
    {
        return version;
    }

    public boolean isUserInstalled()
    {
        // userInstalled is a Boolean so it can be missing from the JSON; a missing or null value
        // reads as false.
        return Boolean.TRUE.equals(userInstalled);
    }

    public boolean isOptional()
    {
        // Same rule as isUserInstalled: only an explicit true gives true.
        return Boolean.TRUE.equals(optional);
    }

    public URI getConfigureUrl()
    {
        return configureUrl;
    }

    /**
     * The change that waits for a restart ("install", "upgrade", ...), or null.
     */
    public String getRestartState()
    {
        return restartState;
    }

    public List<PluginModuleRepresentation> getModules()
    {
        return modules;
    }

    @JsonIgnore
    public URI getSelfLink()
    {
        return links.get("self");
    }

    @JsonIgnore
    public URI getChangeRequiringRestartLink()
    {
        // Null when the links map has no entry of that name; the map itself must have been read,
        // or the call throws.
        return links.get("change-requiring-restart");
    }
}
