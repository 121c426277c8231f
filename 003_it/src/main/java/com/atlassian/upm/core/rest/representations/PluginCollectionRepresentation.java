package com.atlassian.upm.core.rest.representations;

/**
 * The installed plugins.
 */
public class PluginCollectionRepresentation
{
}
