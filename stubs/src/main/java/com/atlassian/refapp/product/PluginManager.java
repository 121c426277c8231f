// Stand-in for the host product's plugin manager and plug-in system: the installed plug-ins and their
// modules, kept in memory, and the resources of the plugin manager's REST API (/rest/plugins/1.0)
// that the REST suites use. Every answer is computed from this state and the request.
package com.atlassian.refapp.product;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.codehaus.jackson.JsonNode;

import static com.atlassian.upm.test.TestPlugins.escapeKey;

final class PluginManager
{
    private static final String DEFAULT_BUILD_NUMBER = "100";

    /**
     * An installed plug-in: its descriptor, kind and enabled state, its modules' own enabled state
     * (a module of a disabled plug-in is disabled too), and the change that waits for a restart.
     */
    static final class Plugin
    {
        final PluginDescriptor descriptor;
        final String kind;
        boolean enabled;
        final Map<String, Boolean> modulesEnabled = new LinkedHashMap<>();
        String restartState;

        Plugin(PluginDescriptor descriptor, String kind)
        {
            this.descriptor = descriptor;
            this.kind = kind;
            this.enabled = descriptor.enabledByDefault;
            descriptor.modules.forEach(m -> modulesEnabled.put(m.key, true));
        }
    }

    /**
     * An install task: running until it ends with the installed plug-in's key or an error.
     */
    private static final class Task
    {
        volatile String pluginKey;
        volatile String subCode;
        volatile String errorMessage;
    }

    private final String baseUrl;
    private final String api;
    private final Map<String, PluginDescriptor> testPlugins;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private final List<String[]> auditLog = new ArrayList<>();
    private final Map<String, byte[]> sysOverrides = new LinkedHashMap<>();
    private final ExecutorService taskExecutor = Executors.newCachedThreadPool();
    private final HttpClient http = HttpClient.newHttpClient();
    private boolean safeMode;
    private Map<String, Boolean> enablementBeforeSafeMode = Map.of();
    private String buildNumber = DEFAULT_BUILD_NUMBER;
    private boolean developmentVersion;

    /**
     * @param baseUrl the product's base URL, without a trailing slash
     */
    PluginManager(String baseUrl, Map<String, PluginDescriptor> testPlugins)
    {
        this.baseUrl = baseUrl;
        this.api = URI.create(baseUrl).getPath() + "/rest/plugins/1.0";
        this.testPlugins = testPlugins;
        testPlugins.values().stream().filter(d -> d.installed).forEach(d -> plugins.put(d.key, new Plugin(d, d.kind)));
    }

    /*********************/
    /* plugin collection */
    /*********************/

    /**
     * A new anti-XSRF token, good for one change.
     */
    synchronized String newToken()
    {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    synchronized Answer getPlugins()
    {
        List<Object> reps = new ArrayList<>();
        plugins.values().forEach(p -> reps.add(representation(p)));
        return Answer.json(200, map("plugins", reps, "safeMode", safeMode, "links", map("self", api)));
    }

    /**
     * Installs the plug-in at the URI that the body names, in a task that the answer's Location
     * points to.
     */
    synchronized Answer install(String token, String contentType, byte[] body)
    {
        if (token == null || !tokens.remove(token))
        {
            return Answer.error(403, "upm.error.invalid.token");
        }
        if (safeMode)
        {
            return Answer.error(409, "upm.pluginInstall.error.safe.mode");
        }
        if (contentType == null || !contentType.startsWith("application/vnd.atl.plugins.install.uri+json"))
        {
            return Answer.status(415);
        }
        String uri = readTree(body).path("pluginUri").getTextValue();
        if (uri == null)
        {
            return Answer.error(400, "upm.pluginInstall.error.no.uri");
        }
        String id = UUID.randomUUID().toString();
        Task task = new Task();
        tasks.put(id, task);
        taskExecutor.execute(() -> runInstall(task, uri));
        return taskRepresentation(202, id, task).header("Location", baseUrl + "/rest/plugins/1.0/pending/" + id);
    }

    private void runInstall(Task task, String uri)
    {
        HttpResponse<String> download;
        try
        {
            download = http.send(HttpRequest.newBuilder(URI.create(uri)).build(), HttpResponse.BodyHandlers.ofString());
        }
        catch (Exception e)
        {
            task.errorMessage = "cannot download " + uri + ": " + e;
            task.subCode = "upm.pluginInstall.error.download.failed";
            return;
        }
        if (download.statusCode() != 200)
        {
            task.errorMessage = "download of " + uri + " answered " + download.statusCode();
            task.subCode = "upm.pluginInstall.error.download.failed";
            return;
        }
        PluginDescriptor descriptor;
        try
        {
            // The downloaded body is read as the descriptor XML itself, and installing only
            // records that descriptor; the real plugin manager installs a plug-in artifact (a JAR
            // or OBR) and loads its code into the product, which never happens here.
            descriptor = PluginDescriptor.parse(download.body());
        }
        catch (IllegalArgumentException e)
        {
            task.errorMessage = e.getMessage();
            task.subCode = "upm.pluginInstall.error.invalid.descriptor";
            return;
        }
        installPlugin(descriptor);
        task.pluginKey = descriptor.key;
    }

    /**
     * A plug-in that requires a restart waits for it: a new one is listed with the pending install,
     * an installed one keeps its version with a pending upgrade.
     */
    private synchronized void installPlugin(PluginDescriptor descriptor)
    {
        Plugin old = plugins.get(descriptor.key);
        if (descriptor.requiresRestart && old != null)
        {
            old.restartState = "upgrade";
        }
        else
        {
            Plugin plugin = new Plugin(descriptor, "user-installed");
            if (descriptor.requiresRestart)
            {
                plugin.enabled = false;
                plugin.restartState = "install";
            }
            plugins.put(descriptor.key, plugin);
        }
        log("Installed plugin " + descriptor.name + " (" + descriptor.key + ")");
    }

    /**
     * A running task answers its status, a finished one sends the client to the plug-in, a failed
     * one answers its error.
     */
    synchronized Answer getTask(String id)
    {
        Task task = tasks.get(id);
        if (task == null)
        {
            return Answer.status(404);
        }
        if (task.pluginKey != null)
        {
            return Answer.status(303).header("Location", baseUrl + "/rest/plugins/1.0/plugin/" + escapeKey(task.pluginKey));
        }
        return taskRepresentation(200, id, task);
    }

    private Answer taskRepresentation(int status, String id, Task task)
    {
        String type = task.subCode != null ? "application/vnd.atl.plugins.task.install.err+json"
                : "application/vnd.atl.plugins.install.installing+json";
        Map<String, Object> rep = map("done", task.subCode != null);
        if (task.subCode != null)
        {
            rep.putAll(map("subCode", task.subCode, "errorMessage", task.errorMessage));
        }
        return Answer.json(status, type, map("type", "PLUGIN_INSTALL", "status", rep, "self", api + "/pending/" + id));
    }

    /**********/
    /* plugin */
    /**********/

    synchronized Answer getPlugin(String key)
    {
        Plugin plugin = plugins.get(key);
        return plugin == null ? Answer.status(404) : Answer.json(200, representation(plugin));
    }

    synchronized Answer setPluginEnabled(String key, byte[] body)
    {
        Plugin plugin = plugins.get(key);
        if (plugin == null)
        {
            return Answer.status(404);
        }
        plugin.enabled = readTree(body).path("enabled").asBoolean();
        log((plugin.enabled ? "Enabled plugin " : "Disabled plugin ") + key);
        return Answer.json(200, representation(plugin));
    }

    /**
     * Static, bundled and system plug-ins can't be uninstalled; one that requires a restart waits
     * for it. The bundled plug-in that an installed update replaced comes back.
     */
    synchronized Answer uninstall(String key)
    {
        Plugin plugin = plugins.get(key);
        if (plugin == null)
        {
            return Answer.status(404);
        }
        if (safeMode)
        {
            return Answer.error(409, "upm.pluginUninstall.error.safe.mode");
        }
        if (plugin.kind.equals("static"))
        {
            return Answer.error(403, "upm.pluginUninstall.error.plugin.is.static");
        }
        if (!plugin.kind.equals("user-installed"))
        {
            return Answer.error(403, "upm.pluginUninstall.error.plugin.is.system");
        }
        log("Uninstalled plugin " + key);
        if (plugin.descriptor.requiresRestart)
        {
            plugin.restartState = "remove";
            return Answer.json(202, representation(plugin));
        }
        plugins.remove(key);
        PluginDescriptor started = testPlugins.get(key);
        if (started != null && started.installed && !started.kind.equals("user-installed"))
        {
            plugins.put(key, new Plugin(started, started.kind));
        }
        return Answer.status(204);
    }

    /*****************/
    /* plugin module */
    /*****************/

    synchronized Answer getModule(String key, String moduleKey)
    {
        Plugin plugin = plugins.get(key);
        if (plugin == null || !plugin.modulesEnabled.containsKey(moduleKey))
        {
            return Answer.status(404);
        }
        return Answer.json(200, moduleRepresentation(plugin, moduleKey));
    }

    synchronized Answer setModuleEnabled(String key, String moduleKey, byte[] body)
    {
        Plugin plugin = plugins.get(key);
        if (plugin == null || !plugin.modulesEnabled.containsKey(moduleKey))
        {
            return Answer.status(404);
        }
        if (!plugin.enabled)
        {
            return Answer.error(409, "upm.pluginModule.error.plugin.disabled");
        }
        boolean enabled = readTree(body).path("enabled").asBoolean();
        boolean canDisable = plugin.descriptor.modules.stream().anyMatch(m -> m.key.equals(moduleKey) && m.canDisable);
        if (!enabled && !canDisable)
        {
            return Answer.error(403, "upm.pluginModule.error.cannot.disable");
        }
        plugin.modulesEnabled.put(moduleKey, enabled);
        log((enabled ? "Enabled module " : "Disabled module ") + key + ":" + moduleKey);
        return Answer.json(200, moduleRepresentation(plugin, moduleKey));
    }

    /********************************/
    /* changes that need a restart */
    /********************************/

    synchronized Answer getChangesRequiringRestart()
    {
        List<Object> changes = new ArrayList<>();
        for (Plugin p : plugins.values())
        {
            if (p.restartState != null)
            {
                String key = p.descriptor.key;
                changes.add(map("key", key, "name", p.descriptor.name, "action", p.restartState,
                        "pluginIconLink", media(key, "plugin-icon"), "pluginLogoLink", media(key, "plugin-logo"),
                        "links", map("self", api + "/requires-restart/" + escapeKey(key))));
            }
        }
        return Answer.json(200, map("changes", changes));
    }

    /**
     * Cancels the change: a pending install takes the plug-in away, an upgrade or an uninstall
     * leaves it as it is.
     */
    synchronized Answer cancelChangeRequiringRestart(String key)
    {
        Plugin plugin = plugins.get(key);
        if (plugin == null || plugin.restartState == null)
        {
            return Answer.status(404);
        }
        if (plugin.restartState.equals("install"))
        {
            plugins.remove(key);
        }
        plugin.restartState = null;
        return Answer.status(204);
    }

    /*************/
    /* safe mode */
    /*************/

    synchronized Answer getSafeMode()
    {
        return Answer.json(200, map("enabled", safeMode, "links", map("self", api + "/safe-mode")));
    }

    /**
     * Entering disables the user-installed plug-ins and keeps the enabled state from before;
     * exiting brings that state back unless keepState is true.
     */
    synchronized Answer setSafeMode(byte[] body, boolean keepState)
    {
        boolean enter = readTree(body).path("enabled").asBoolean();
        if (enter == safeMode)
        {
            return Answer.error(409, enter ? "upm.safeMode.error.already.in" : "upm.safeMode.error.not.in");
        }
        if (enter)
        {
            enablementBeforeSafeMode = enablement();
            plugins.values().stream().filter(p -> p.kind.equals("user-installed")).forEach(p -> p.enabled = false);
        }
        else if (!keepState)
        {
            setEnablement(enablementBeforeSafeMode);
        }
        safeMode = enter;
        log(enter ? "Entered safe mode" : keepState ? "Exited safe mode, keeping its state" : "Exited safe mode, restoring the saved state");
        return getSafeMode();
    }

    /********************/
    /* enablement state */
    /********************/

    synchronized Answer getEnablementState()
    {
        return Answer.json(200, enablement());
    }

    synchronized Answer setEnablementState(byte[] body)
    {
        Map<String, Boolean> state = new LinkedHashMap<>();
        readTree(body).getFields().forEachRemaining(e -> state.put(e.getKey(), e.getValue().asBoolean()));
        setEnablement(state);
        return getEnablementState();
    }

    private Map<String, Boolean> enablement()
    {
        Map<String, Boolean> state = new LinkedHashMap<>();
        plugins.forEach((key, p) -> state.put(key, p.enabled));
        return state;
    }

    private void setEnablement(Map<String, Boolean> state)
    {
        state.forEach((key, enabled) -> {
            if (plugins.containsKey(key))
            {
                plugins.get(key).enabled = enabled;
            }
        });
    }

    /****************************/
    /* product version and build */
    /****************************/

    synchronized Answer getProductVersion()
    {
        return Answer.json(200, map("development", developmentVersion));
    }

    synchronized Answer getBuildNumber()
    {
        return Answer.json(200, map("buildNumber", buildNumber, "developmentVersion", developmentVersion));
    }

    synchronized Answer setBuildNumber(byte[] body)
    {
        JsonNode rep = readTree(body);
        if (!rep.path("buildNumber").isTextual())
        {
            return Answer.status(400);
        }
        buildNumber = rep.get("buildNumber").getTextValue();
        developmentVersion = rep.path("developmentVersion").asBoolean();
        return getBuildNumber();
    }

    synchronized Answer resetBuildNumber()
    {
        buildNumber = DEFAULT_BUILD_NUMBER;
        developmentVersion = false;
        return Answer.status(204);
    }

    /*****************************************/
    /* test/sys overrides, kept as they come */
    /*****************************************/

    synchronized Answer getSysOverride(String name)
    {
        byte[] value = sysOverrides.get(name);
        return value == null ? Answer.status(404) : new Answer(200, "application/json", value);
    }

    synchronized Answer setSysOverride(String name, byte[] body)
    {
        sysOverrides.put(name, body);
        return getSysOverride(name);
    }

    synchronized Answer removeSysOverride(String name)
    {
        return Answer.status(sysOverrides.remove(name) == null ? 404 : 204);
    }

    /*************/
    /* audit log */
    /*************/

    private void log(String title)
    {
        auditLog.add(0, new String[] { title, Instant.now().toString() });
    }

    /**
     * The audit log as an Atom feed, newest entry first, from start-index, at most max-results
     * entries.
     */
    synchronized Answer getAuditLogFeed(int start, int max)
    {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<feed xmlns=\"http://www.w3.org/2005/Atom\">\n  <title>Audit log</title>\n  <id>")
                .append(baseUrl).append("/rest/plugins/1.0/log/feed</id>\n  <updated>")
                .append(auditLog.isEmpty() ? Instant.EPOCH : auditLog.get(0)[1]).append("</updated>\n");
        for (int i = Math.max(start, 0); i < auditLog.size() && i < start + max; i++)
        {
            String[] entry = auditLog.get(i);
            feed.append("  <entry>\n    <title>").append(PluginDescriptor.escape(entry[0])).append("</title>\n    <id>")
                    .append(baseUrl).append("/rest/plugins/1.0/log/feed/").append(auditLog.size() - i)
                    .append("</id>\n    <updated>").append(entry[1]).append("</updated>\n  </entry>\n");
        }
        return Answer.text(200, "application/atom+xml", feed.append("</feed>\n").toString());
    }

    /*******************/
    /* representations */
    /*******************/

    private Map<String, Object> representation(Plugin p)
    {
        String key = p.descriptor.key;
        List<Object> modules = new ArrayList<>();
        p.modulesEnabled.keySet().forEach(m -> modules.add(moduleRepresentation(p, m)));
        Map<String, Object> links = map("self", api + "/plugin/" + escapeKey(key));
        if (p.restartState != null)
        {
            links.put("change-requiring-restart", api + "/requires-restart/" + escapeKey(key));
        }
        Map<String, Object> rep = map("key", key, "name", p.descriptor.name, "version", p.descriptor.version,
                "enabled", p.enabled, "userInstalled", !p.kind.equals("bundled") && !p.kind.equals("system"),
                "optional", !p.kind.equals("system"), "pluginIconLink", media(key, "plugin-icon"),
                "pluginLogoLink", media(key, "plugin-logo"), "modules", modules, "links", links);
        String configureUrl = p.descriptor.params.get("configure.url");
        if (configureUrl != null)
        {
            rep.put("configureUrl", URI.create(baseUrl).getPath() + configureUrl);
        }
        if (p.restartState != null)
        {
            rep.put("restartState", p.restartState);
        }
        return rep;
    }

    private Map<String, Object> moduleRepresentation(Plugin p, String moduleKey)
    {
        return map("key", moduleKey, "completeKey", p.descriptor.key + ":" + moduleKey,
                "enabled", p.enabled && p.modulesEnabled.get(moduleKey),
                "links", map("self", api + "/plugin/" + escapeKey(p.descriptor.key) + "/modules/" + escapeKey(moduleKey)));
    }

    private String media(String key, String name)
    {
        return api + "/" + escapeKey(key) + "-key/media/" + name;
    }

    private static JsonNode readTree(byte[] body)
    {
        try
        {
            JsonNode tree = Answer.JSON.readTree(new String(body, StandardCharsets.UTF_8));
            return tree == null ? Answer.JSON.createObjectNode() : tree;
        }
        catch (Exception e)
        {
            return Answer.JSON.createObjectNode();
        }
    }

    private static Map<String, Object> map(Object... keysAndValues)
    {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
