/*
 * Checks only that the product version resource answers a sysadmin request with a non-null
 * representation, without examining its content.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.upm.test.UpmResourceTestBase;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class ProductVersionResourceIntegrationTest extends UpmResourceTestBase
{
    @Test
    public void resourceIsReachable()
    {
        MatcherAssert.assertThat(asSysadmin.tester.getProductVersionRepresentation(), Matchers.notNullValue());
    }
}
