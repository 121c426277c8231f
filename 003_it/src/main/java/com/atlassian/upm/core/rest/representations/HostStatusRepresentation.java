package com.atlassian.upm.core.rest.representations;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The product's state that the plugin manager's collections carry along.
 */
public class HostStatusRepresentation
{
    /**
     * False when the JSON leaves it out.
     */
    @JsonProperty
    private boolean safeMode;

    public boolean isSafeMode()
    {
        return safeMode;
    }
}
