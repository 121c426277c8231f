package com.atlassian.upm.test.rest.resources;

import com.atlassian.sal.api.user.UserKey;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The test resource that tells the calling user's key.
 */
public class UserKeyResource
{
    public static class UserKeyRepresentation
    {
        @JsonProperty
        private String userKey;

        /**
         * Each call makes a new UserKey from the text Jackson read.
         */
        public UserKey getUserKey()
        {
            return new UserKey(userKey);
        }
    }
}
