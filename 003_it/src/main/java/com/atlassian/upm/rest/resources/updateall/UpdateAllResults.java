package com.atlassian.upm.rest.resources.updateall;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * What an update of all plugins did: the plugins it updated and the ones it failed to update.
 */
public class UpdateAllResults
{
    /**
     * Set by Jackson from the response. Null when the response has no such list.
     */
    @JsonProperty
    private List<UpdateSucceeded> successes;
    @JsonProperty
    private List<UpdateFailed> failures;

    public List<UpdateSucceeded> getSuccesses()
    {
        return successes;
    }

    public List<UpdateFailed> getFailures()
    {
        return failures;
    }
}
