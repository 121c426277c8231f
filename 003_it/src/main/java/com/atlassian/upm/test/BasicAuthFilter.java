/*
 * Puts one fixed Authorization header on each request a Jersey client sends, then passes the
 * request down the filter chain.
 */
package com.atlassian.upm.test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.core.HttpHeaders;

import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;

/**
 * Sends a user's credentials with each request, as HTTP Basic authentication.
 */
public class BasicAuthFilter extends ClientFilter
{
    private final String authorization;

    /**
     * The password comes first and the username second; the header is encoded once, from the UTF-8
     * bytes of "username:password".
     */
    public BasicAuthFilter(String password, String username)
    {
        this.authorization = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public ClientResponse handle(ClientRequest request) throws ClientHandlerException
    {
        // putSingle replaces any Authorization header already set, so the request carries exactly
        // this one.
        request.getHeaders().putSingle(HttpHeaders.AUTHORIZATION, authorization);
        return getNext().handle(request);
    }
}
