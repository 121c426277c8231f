package com.atlassian.upm.test;

/**
 * The product's properties under the name that the harness uses: the integration-testing
 * library's, with the base URL from the baseurl setting.
 */
public class ApplicationPropertiesImpl extends com.atlassian.integrationtesting.ApplicationPropertiesImpl
{
}
