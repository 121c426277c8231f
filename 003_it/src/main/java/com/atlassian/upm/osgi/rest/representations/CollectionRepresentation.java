package com.atlassian.upm.osgi.rest.representations;

/**
 * A collection of OSGi entities, such as the bundles.
 */
public class CollectionRepresentation<T>
{
}
