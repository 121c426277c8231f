/*
 * Lets a JAX-RS client turn an Atom XML response body into a Rome Feed: isReadable accepts Feed
 * types, and readFrom parses the stream.
 */
package com.atlassian.upm.core.rest.representations;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import com.rometools.rome.feed.atom.Feed;
import com.rometools.rome.io.FeedException;
import com.rometools.rome.io.WireFeedInput;

/**
 * Reads an Atom feed, such as the audit log's.
 */
@Provider
@Consumes(MediaType.APPLICATION_ATOM_XML)
public class FeedProvider implements MessageBodyReader<Feed>
{
    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType)
    {
        // Feed or any subclass of it qualifies, and the Consumes annotation limits the media type
        // to Atom XML.
        return Feed.class.isAssignableFrom(type);
    }

    @Override
    public Feed readFrom(Class<Feed> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                         MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
    {
        try
        {
            // The stream is decoded as UTF-8 whatever charset the headers give, and the parsed
            // WireFeed is cast to the Atom Feed.
            return (Feed) new WireFeedInput().build(new InputStreamReader(entityStream, StandardCharsets.UTF_8));
        }
        catch (FeedException e)
        {
            // FeedException is a checked exception and this override declares none, so it is
            // wrapped in the unchecked WebApplicationException.
            throw new WebApplicationException(e);
        }
    }
}
