/*
 * Tests RestTester against an HttpServer started on a free local port for each test. The server
 * answers every request with the status and body held in fields and records, in order, each
 * request's method and path, its Authorization header and its body. Each test runs tester
 * operations and checks the exact sequence of requests, which shows how changes are sent and
 * undone in reverse order.
 */
package com.atlassian.upm.test;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import com.atlassian.upm.api.util.Option;
import com.sun.net.httpserver.HttpServer;

import org.joda.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Against a stand-in product on this machine, which gives every request the same answer (by
 * default 404: it knows no plugin) and records the requests and their credentials.
 */
public class RestTesterTest
{
    private final List<String> requests = new ArrayList<>();
    private final List<String> authorizations = new ArrayList<>();
    private final List<String> bodies = new ArrayList<>();
    /**
     * The status that every request gets: 404 by default, and tests set 200 or 409 before calling
     * the tester.
     */
    private int status = 404;
    private String body;
    private HttpServer product;
    private RestTester tester;

    @Before
    public void startProduct() throws Exception
    {
        // Port 0 asks the system for a free port, and a backlog of 0 takes the system default.
        product = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        product.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // A HEAD reply never carries a body, so one is sent only for other methods, and only
            // when body is set.
            byte[] bytes = body == null || exchange.getRequestMethod().equals("HEAD") ? null : body.getBytes(UTF_8);
            if (bytes != null)
            {
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            }
            // A length of -1 tells HttpServer there is no body; otherwise the exact length is
            // declared before the bytes are written.
            exchange.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
            if (bytes != null)
            {
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        product.start();
        // Set before the tester is made; the makeAbsolute test shows that the tester's URIs come
        // from this value.
        System.setProperty("baseurl", "http://localhost:" + product.getAddress().getPort() + "/upm");
        tester = new RestTester(TestUser.SYSADMIN);
    }

    @After
    public void stopProduct()
    {
        tester.destroy();
        product.stop(0);
        System.clearProperty("baseurl");
    }

    @Test
    public void installParamsChangeOneFieldAndKeepTheOthers()
    {
        RestTester.InstallParams plugin = RestTester.InstallParams.forTestPlugin(TestPlugins.LICENSE_CHECKER);
        // Each with... call gives a changed copy: the assertions on plugin below show that the
        // original keeps pip false and no version.
        RestTester.InstallParams params = plugin.withTimeout(Duration.standardSeconds(5)).withPip(true).withVersion("2.0");

        assertEquals(TestPlugins.LICENSE_CHECKER.getKey(), params.pluginKey);
        assertEquals(Option.some(TestPlugins.LICENSE_CHECKER.getName()), params.pluginName);
        assertEquals(Duration.standardSeconds(5), params.timeout);
        assertTrue(params.pip);
        assertEquals(Option.some("2.0"), params.version);
        assertFalse(params.badToken);
        assertFalse(plugin.pip);
        assertEquals(Option.none(), plugin.version);
    }

    @Test
    public void makeAbsoluteTakesRelativeUrisAsUnderTheBaseUrl()
    {
        String server = "http://localhost:" + product.getAddress().getPort();
        URI elsewhere = URI.create("http://elsewhere.invalid/upm/x");

        // A relative path resolves under the base URL, including /upm; a path starting with /
        // keeps its own path on the base URL's server; a URI with a host of its own comes back
        // unchanged.
        assertEquals(URI.create(server + "/upm/plugins/servlet/x"), tester.getUriBuilder().makeAbsolute(URI.create("plugins/servlet/x")));
        assertEquals(URI.create(server + "/upm/rest/x"), tester.getUriBuilder().makeAbsolute(URI.create("/upm/rest/x")));
        assertEquals(elsewhere, tester.getUriBuilder().makeAbsolute(elsewhere));
    }

    @Test
    public void runWithChangesUndoesAFailingTasksChangesLastFirstAsTheUser() throws Exception
    {
        try
        {
            // Two uninstalls are queued as undo steps and then the task fails; runWithChanges must
            // rethrow the task's own exception after undoing.
            tester.runWithChanges(ops -> {
                ops.shouldUninstallAdditionalPluginOnExit("first");
                ops.shouldUninstallAdditionalPluginOnExit("second");
                throw new IllegalStateException("task failed");
            });
            fail();
        }
        catch (IllegalStateException e)
        {
            assertEquals("task failed", e.getMessage());
        }
        String plugins = "/upm/rest/plugins/1.0/plugin/";
        // Undo runs the last registered step first: each plugin gets a DELETE followed by a GET,
        // second before first.
        assertEquals(asList("DELETE " + plugins + "second", "GET " + plugins + "second",
                "DELETE " + plugins + "first", "GET " + plugins + "first"), requests);
        String admin = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(UTF_8));
        // All four requests carry the sysadmin's Basic header, built the same way as
        // BasicAuthFilter builds it for admin:admin.
        assertEquals(asList(admin, admin, admin, admin), authorizations);
    }

    @Test
    public void disablingAPluginAndAModuleSendsTheChangesAndReEnablesThemLastFirstOnUndo() throws Exception
    {
        // 200 lets the PUTs succeed; with no body set, the responses are empty.
        status = 200;
        tester.runWithChanges(ops -> {
            ops.disablePlugin("p");
            ops.disablePluginModule("p", "m");
        });

        String plugin = "PUT /upm/rest/plugins/1.0/plugin/p";
        // Two PUTs apply the changes (plugin, then module), and two more undo them in reverse
        // order when the task ends.
        assertEquals(asList(plugin, plugin + "/modules/m", plugin + "/modules/m", plugin), requests);
    }

    @Test
    public void enablingAPluginThroughTheInstallerSendsTheEnableToTheInstaller() throws Exception
    {
        status = 200;
        body = "{\"enabled\":true}";
        tester.runWithChanges(ops -> ops.enablePluginAndVerifyPip(TestPlugins.INSTALLABLE));

        // The enable goes to the installer's plugin path rather than the plugin manager's, and no
        // undo request follows in this sequence.
        String pip = "/upm/rest/plugins/installer/1.0/plugin/" + TestPlugins.INSTALLABLE.getKey();
        assertEquals(asList("PUT " + pip, "GET " + pip), requests);
    }

    @Test
    public void theOnDemandOverrideIsSetForTheInstallerAndThePluginManagerAndRemovedOnUndo() throws Exception
    {
        status = 200;
        tester.runWithChanges(ops -> ops.setIsOnDemand(true));

        String pip = "/upm/rest/plugins/installer/1.0/test/sys/on-demand";
        String upm = "/upm/rest/plugins/1.0/test/sys/on-demand";
        // The override is set on the installer first, then on the plugin manager, and removed in
        // the same order on undo.
        assertEquals(asList("PUT " + pip, "PUT " + upm, "DELETE " + pip, "DELETE " + upm), requests);
    }

    @Test
    public void openChangesUndoesAFailingTasksChangesBeforeRethrowing() throws Exception
    {
        try
        {
            // openChanges acts like runWithChanges when the task fails: the queued uninstall runs
            // before the exception reaches the caller.
            tester.openChanges(ops -> {
                ops.shouldUninstallAdditionalPluginOnExit("plugin");
                throw new IllegalStateException("task failed");
            });
            fail();
        }
        catch (IllegalStateException e)
        {
            assertEquals("task failed", e.getMessage());
        }
        assertEquals(asList("DELETE /upm/rest/plugins/1.0/plugin/plugin", "GET /upm/rest/plugins/1.0/plugin/plugin"), requests);
    }

    @Test
    public void aRefusedInstallThrowsTheErrorsSubCodeAndLeavesNothingToUndo() throws Exception
    {
        status = 409;
        // A 409 whose JSON body has a subCode; the tester turns it into an
        // AsynchronousTaskException that carries the status and the sub-code.
        body = "{\"subCode\":\"upm.install.refused\",\"status\":409}";
        try
        {
            tester.runWithChanges(ops -> ops.installPluginAndWaitForCompletion(RestTester.InstallParams.forPluginKey("plugin")));
            fail();
        }
        catch (AsynchronousTaskException e)
        {
            assertEquals(409, e.getStatusCode());
            assertEquals(Option.some("upm.install.refused"), e.getSubCode());
        }
        // Only a HEAD and the POST are sent; because the install was refused, no undo request
        // follows.
        assertEquals(asList("HEAD /upm/rest/plugins/1.0", "POST /upm/rest/plugins/1.0"), requests);
    }

    @Test(timeout = 10000)
    public void aPluginGivenAsStreamedContentIsUploadedWhole() throws Exception
    {
        status = 409;
        body = "{\"subCode\":\"upm.install.refused\",\"status\":409}";
        try
        {
            tester.runWithChanges(ops -> ops.installPluginAndWaitForCompletion(RestTester.InstallParams.forPluginKey("plugin")
                    .withFileContent(out -> out.write("plugin content".getBytes(UTF_8)))));
            fail();
        }
        catch (AsynchronousTaskException e)
        {
            assertEquals(409, e.getStatusCode());
        }
        // Index 1 is the POST, after the HEAD at index 0, and its body must contain the streamed
        // bytes.
        assertTrue(bodies.get(1).contains("plugin content"));
    }
}
