/*
 * Hamcrest matchers that pass when a Jersey ClientResponse has one given HTTP status code; each
 * public factory fixes a status and hands it to the one private builder.
 */
package com.atlassian.upm.test;

import com.sun.jersey.api.client.ClientResponse;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/**
 * Matchers on the status of a Jersey client response.
 */
public final class JerseyClientMatchers
{
    private JerseyClientMatchers()
    {
    }

    public static Matcher<ClientResponse> ok()
    {
        return status(ClientResponse.Status.OK);
    }

    public static Matcher<ClientResponse> accepted()
    {
        return status(ClientResponse.Status.ACCEPTED);
    }

    public static Matcher<ClientResponse> unauthorized()
    {
        return status(ClientResponse.Status.UNAUTHORIZED);
    }

    /**
     * Compares only the numeric code, so the reason phrase plays no part; a failure reads, for
     * example, "a response with status 200" against "status was 404".
     */
    private static Matcher<ClientResponse> status(final ClientResponse.Status status)
    {
        return new TypeSafeMatcher<ClientResponse>()
        {
            @Override
            protected boolean matchesSafely(ClientResponse response)
            {
                return response.getStatus() == status.getStatusCode();
            }

            @Override
            protected void describeMismatchSafely(ClientResponse response, Description mismatch)
            {
                mismatch.appendText("status was ").appendValue(response.getStatus());
            }

            @Override
            public void describeTo(Description description)
            {
                description.appendText("a response with status ").appendValue(status.getStatusCode());
            }
        };
    }
}
