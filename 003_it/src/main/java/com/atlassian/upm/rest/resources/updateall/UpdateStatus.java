package com.atlassian.upm.rest.resources.updateall;

/**
 * The status of an update of all plugins.
 */
public final class UpdateStatus
{
    /**
     * Only holds the State enum. It is private, so no instances are made.
     */
    private UpdateStatus()
    {
    }

    /**
     * The task's states, each reported in a content type of its own.
     */
    public enum State
    {
        /**
         * A task response in this content type reports a finished update of all plugins.
         */
        COMPLETE("application/vnd.atl.plugins.updateall.complete+json");

        private final String contentType;

        State(String contentType)
        {
            this.contentType = contentType;
        }

        public String getContentType()
        {
            return contentType;
        }
    }
}
