package com.atlassian.upm.rest.representations;

/**
 * The installed plugins, with what the marketplace knows of them.
 */
public class InstalledMarketplacePluginCollectionRepresentation
{
}
