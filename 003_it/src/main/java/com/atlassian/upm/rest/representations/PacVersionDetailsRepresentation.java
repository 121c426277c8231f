package com.atlassian.upm.rest.representations;

/**
 * A plugin version's details on the marketplace.
 */
public class PacVersionDetailsRepresentation
{
}
