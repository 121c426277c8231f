package com.atlassian.upm.osgi.rest.representations;

/**
 * An OSGi bundle as the bundle collection lists it.
 */
public class BundleSummaryRepresentation
{
}
