package com.atlassian.upm.rest.representations;

/**
 * A marketplace plugin.
 */
public class AvailablePluginRepresentation
{
}
