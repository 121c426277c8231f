package com.atlassian.upm.rest.representations;

/**
 * The product's version.
 */
public class ProductVersionRepresentation
{
}
