// Stand-in for the host product: an HTTP answer of the product stand-in's resources.
package com.atlassian.refapp.product;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

final class Answer
{
    static final ObjectMapper JSON = new ObjectMapper();

    final int status;
    final String type;
    final byte[] body;
    final Map<String, String> headers = new LinkedHashMap<>();

    Answer(int status, String type, byte[] body)
    {
        this.status = status;
        this.type = type;
        this.body = body;
    }

    static Answer status(int status)
    {
        return new Answer(status, null, null);
    }

    static Answer text(int status, String type, String text)
    {
        return new Answer(status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static Answer json(int status, String type, Object entity)
    {
        try
        {
            return new Answer(status, type, JSON.writeValueAsBytes(entity));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    static Answer json(int status, Object entity)
    {
        return json(status, "application/json", entity);
    }

    /**
     * The plugin manager's error representation: its sub-code names the kind of error.
     */
    static Answer error(int status, String subCode)
    {
        return json(status, Map.of("subCode", subCode));
    }

    Answer header(String name, String value)
    {
        headers.put(name, value);
        return this;
    }
}
