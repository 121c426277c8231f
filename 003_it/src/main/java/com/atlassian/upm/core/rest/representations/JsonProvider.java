package com.atlassian.upm.core.rest.representations;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Reads and writes the representations as JSON, for every JSON media type (the vendor types end
 * in "+json"). Properties that a representation does not hold are skipped.
 */
@Provider
@Consumes(MediaType.WILDCARD)
@Produces(MediaType.WILDCARD)
public class JsonProvider extends JacksonJsonProvider
{
    /**
     * A null mapper stands for the default one.
     */
    public JsonProvider(ObjectMapper mapper)
    {
        // A null mapper is replaced by one that ignores unknown properties. A given mapper is used
        // as it is, so it keeps its own handling of unknown properties.
        super(mapper != null ? mapper
                : new ObjectMapper().configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false));
    }
}
