package com.atlassian.upm.osgi.rest.representations;

/**
 * An OSGi bundle.
 */
public class BundleRepresentation
{
}
