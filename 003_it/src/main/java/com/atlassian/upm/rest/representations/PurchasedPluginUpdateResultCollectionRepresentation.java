package com.atlassian.upm.rest.representations;

/**
 * What a check for bought plugins found.
 */
public class PurchasedPluginUpdateResultCollectionRepresentation
{
}
