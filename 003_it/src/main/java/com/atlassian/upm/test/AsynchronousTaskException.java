/*
 * Builds an unchecked exception from a failed HTTP client response. It reads the response body as
 * UTF-8 text and tries to parse it as an error representation to get a sub-code. It keeps the
 * numeric status code so callers can inspect it.
 */
package com.atlassian.upm.test;

import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.rest.representations.ErrorRepresentation;
import com.sun.jersey.api.client.ClientResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Describes a failed asynchronous task response, with its HTTP status code and optional error sub-code.
 */
public final class AsynchronousTaskException extends RuntimeException
{
    private final int statusCode;
    private final Option<String> subCode;

    public static AsynchronousTaskException fromResponse(ClientResponse response, String messagePrefix)
    {
        Option<String> subCode = Option.none(String.class);
        String body = "";
        ObjectMapper mapper = new ObjectMapper();
        // The stream is closed by try-with-resources; a read failure leaves the body empty instead
        // of propagating.
        try (InputStream entityInputStream = response.getEntityInputStream();)
        {
            body = IOUtils.toString(entityInputStream, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            // the body stays empty
        }
        // Any body that does not parse as an error representation is ignored here, so the sub-code
        // stays none.
        try
        {
            ErrorRepresentation rep = mapper.readValue(body, ErrorRepresentation.class);
            subCode = Option.option(rep.getSubCode());
        }
        catch (Exception e)
        {
            // not an error representation; no sub-code
        }
        // The message is the prefix, then the response status, a space and the raw body text.
        return new AsynchronousTaskException(response.getStatus(), subCode,
                messagePrefix + response.getResponseStatus() + " " + body);
    }

    AsynchronousTaskException(int statusCode, Option<String> subCode, String message)
    {
        super(message);
        this.statusCode = statusCode;
        this.subCode = subCode;
    }
    
    public int getStatusCode()
    {
        return statusCode;
    }

    public Option<String> getSubCode()
    {
        return subCode;
    }
}
