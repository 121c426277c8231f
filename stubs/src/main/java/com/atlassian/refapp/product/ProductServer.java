// Stand-in for the host product that the REST suites test over HTTP: a small server on this machine
// that answers the plugin manager's REST API (/rest/plugins/1.0, see PluginManager) and the fake
// marketplace (/rest/fakempac/1.0, see FakeMarketplace) at the host, port and context path of the
// setting baseurl (default http://localhost:5990/upm), from state it keeps in memory. The product's
// test users sign in with HTTP Basic; only its administrators may use the plugin manager. Anything
// else answers 404. It runs until it is stopped.
package com.atlassian.refapp.product;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;

import com.atlassian.refapp.host.HostApplicationProperties;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ProductServer
{
    /**
     * The product's users: name, password and whether the user is an administrator.
     */
    private static final Map<String, Map.Entry<String, Boolean>> USERS = Map.of(
            "admin", Map.entry("admin", true),
            "barney", Map.entry("barney", true),
            "betty", Map.entry("betty", true),
            "fred", Map.entry("fred", false));

    private final String contextPath;
    private final PluginManager pluginManager;
    private final FakeMarketplace marketplace;

    ProductServer(String baseUrl) throws IOException
    {
        Map<String, PluginDescriptor> testPlugins = new LinkedHashMap<>();
        PluginDescriptor.testPlugins().forEach(d -> testPlugins.put(d.key, d));
        this.contextPath = URI.create(baseUrl).getPath();
        this.pluginManager = new PluginManager(baseUrl, testPlugins);
        this.marketplace = new FakeMarketplace(testPlugins);
    }

    public static void main(String[] args) throws IOException
    {
        String baseUrl = new HostApplicationProperties().getBaseUrl().replaceAll("/+$", "");
        URI uri = URI.create(baseUrl);
        ProductServer product = new ProductServer(baseUrl);
        HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort()), 0);
        server.createContext("/", product::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Product stand-in listening at " + baseUrl + "; stop it with Ctrl-C");
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        Answer answer;
        try (InputStream in = exchange.getRequestBody())
        {
            answer = answer(exchange, in.readAllBytes());
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            answer = Answer.text(500, "text/plain", String.valueOf(e));
        }
        answer.headers.forEach(exchange.getResponseHeaders()::set);
        if (answer.type != null)
        {
            exchange.getResponseHeaders().set("Content-Type", answer.type);
        }
        boolean noBody = answer.body == null || exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(answer.status, noBody ? -1 : answer.body.length);
        if (!noBody)
        {
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(answer.body);
            }
        }
        exchange.close();
    }

    private Answer answer(HttpExchange exchange, byte[] body)
    {
        String path = exchange.getRequestURI().getRawPath();
        if (!path.startsWith(contextPath + "/"))
        {
            return Answer.status(404);
        }
        List<String> segments = Arrays.stream(path.substring(contextPath.length() + 1).split("/", -1))
                .map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8)).toList();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        if (segments.size() >= 3 && segments.subList(0, 3).equals(List.of("rest", "fakempac", "1.0")))
        {
            return fakeMarketplace(method, segments.subList(3, segments.size()), body);
        }
        if (segments.size() >= 3 && segments.subList(0, 3).equals(List.of("rest", "plugins", "1.0")))
        {
            if (!isAdministrator(exchange.getRequestHeaders().getFirst("Authorization")))
            {
                return Answer.status(401);
            }
            List<String> resource = segments.subList(3, segments.size());
            return pluginManager(method, resource.equals(List.of("")) ? List.of() : resource, query,
                    exchange.getRequestHeaders().getFirst("Content-Type"), body);
        }
        return Answer.status(404);
    }

    private Answer fakeMarketplace(String method, List<String> r, byte[] body)
    {
        if (r.equals(List.of("control", "overrides")))
        {
            return method.equals("GET") ? marketplace.getOverrides()
                    : method.equals("PUT") ? marketplace.setOverrides(body) : Answer.status(405);
        }
        if (method.equals("GET") && r.size() >= 2 && r.size() <= 3 && r.get(0).equals("download"))
        {
            return marketplace.download(r.get(1), r.size() == 3 ? Optional.of(r.get(2)) : Optional.empty());
        }
        return Answer.status(404);
    }

    private Answer pluginManager(String method, List<String> r, Map<String, String> query, String contentType, byte[] body)
    {
        String route = method + " " + String.join("/", r);
        String first = r.isEmpty() ? "" : r.get(0);
        if (r.isEmpty())
        {
            switch (method)
            {
                case "HEAD":
                    return Answer.status(200).header("upm-token", pluginManager.newToken());
                case "GET":
                    return pluginManager.getPlugins().header("upm-token", pluginManager.newToken());
                case "POST":
                    return pluginManager.install(query.get("token"), contentType, body);
                default:
                    return Answer.status(405);
            }
        }
        if (first.equals("plugin") && r.size() == 2)
        {
            return method.equals("GET") ? pluginManager.getPlugin(r.get(1))
                    : method.equals("PUT") ? pluginManager.setPluginEnabled(r.get(1), body)
                    : method.equals("DELETE") ? pluginManager.uninstall(r.get(1)) : Answer.status(405);
        }
        if (first.equals("plugin") && r.size() == 4 && r.get(2).equals("modules"))
        {
            return method.equals("GET") ? pluginManager.getModule(r.get(1), r.get(3))
                    : method.equals("PUT") ? pluginManager.setModuleEnabled(r.get(1), r.get(3), body) : Answer.status(405);
        }
        if (first.equals("pending") && r.size() == 2 && method.equals("GET"))
        {
            return pluginManager.getTask(r.get(1));
        }
        if (first.equals("requires-restart") && r.size() == 2 && method.equals("DELETE"))
        {
            return pluginManager.cancelChangeRequiringRestart(r.get(1));
        }
        if (first.equals("test") && r.size() == 3 && r.get(1).equals("sys"))
        {
            return method.equals("GET") ? pluginManager.getSysOverride(r.get(2))
                    : method.equals("PUT") ? pluginManager.setSysOverride(r.get(2), body)
                    : method.equals("DELETE") ? pluginManager.removeSysOverride(r.get(2)) : Answer.status(405);
        }
        switch (route)
        {
            case "GET requires-restart":
                return pluginManager.getChangesRequiringRestart();
            case "GET safe-mode":
                return pluginManager.getSafeMode();
            case "PUT safe-mode":
                return pluginManager.setSafeMode(body, Boolean.parseBoolean(query.get("keepState")));
            case "GET test/enablement-state":
                return pluginManager.getEnablementState();
            case "PUT test/enablement-state":
                return pluginManager.setEnablementState(body);
            case "GET product-version":
                return pluginManager.getProductVersion();
            case "GET test/build-number":
                return pluginManager.getBuildNumber();
            case "PUT test/build-number":
                return pluginManager.setBuildNumber(body);
            case "DELETE test/build-number":
                return pluginManager.resetBuildNumber();
            case "DELETE test/marketplace-cache":
                // the stand-in keeps no marketplace cache
                return Answer.status(204);
            case "GET log/feed":
                return pluginManager.getAuditLogFeed(number(query.get("start-index"), 0), number(query.get("max-results"), 25));
            default:
                return Answer.status(404);
        }
    }

    /**
     * Whether the request's HTTP Basic credentials are those of one of the product's administrators.
     */
    private static boolean isAdministrator(String authorization)
    {
        if (authorization == null || !authorization.startsWith("Basic "))
        {
            return false;
        }
        String[] credentials = new String(Base64.getMimeDecoder().decode(authorization.substring(6)),
                StandardCharsets.UTF_8).split(":", 2);
        Map.Entry<String, Boolean> user = USERS.get(credentials[0]);
        return user != null && credentials.length == 2 && user.getKey().equals(credentials[1]) && user.getValue();
    }

    private static Map<String, String> query(String rawQuery)
    {
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
        {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length == 2 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static int number(String value, int defaultValue)
    {
        try
        {
            return value == null ? defaultValue : Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }
}
