// Stand-in for the maker's messaging test kit: a client of the product's REST resources, which logs in as the
// product's test administrator (system properties whisper.username and whisper.password, default admin/admin).
package com.atlassian.whisper.teskit;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class AppClient
{
    private final String baseUrl;
    private final HttpClient http = HttpClient.newHttpClient();

    public AppClient(String baseUrl)
    {
        this.baseUrl = baseUrl.replaceAll("/+$", "");
    }

    /**
     * Sends the request (with the JSON body, if any) to the path under the product's base URL; fails unless the
     * product answers with success (or, to a removal, that there was nothing to remove).
     */
    void send(String method, String path, String json)
    {
        String credentials = System.getProperty("whisper.username", "admin") + ":" + System.getProperty("whisper.password", "admin");
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .build();
        try
        {
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            // Removing what is not there leaves the product as asked.
            boolean removedAlready = method.equals("DELETE") && response.statusCode() == 404;
            if (response.statusCode() / 100 != 2 && !removedAlready)
            {
                throw new IllegalStateException(method + " " + path + " answered " + response.statusCode() + ": " + response.body());
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException(method + " " + path + " failed", e);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(method + " " + path + " was interrupted", e);
        }
    }
}
