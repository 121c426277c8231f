package com.atlassian.upm.rest.representations;

/**
 * The plugins bought for this product.
 */
public class PurchasedPluginCollectionRepresentation
{
}
