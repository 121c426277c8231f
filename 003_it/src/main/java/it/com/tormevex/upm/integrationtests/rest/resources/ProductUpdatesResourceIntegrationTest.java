/*
 * Checks the product updates resource as a sysadmin: the list of versions it returns and the
 * safe-mode flag of its host status.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.upm.rest.representations.ProductUpdatesRepresentation;
import com.atlassian.upm.test.UpmIntegrationMatchers;
import com.atlassian.upm.test.UpmResourceTestBase;

import org.hamcrest.MatcherAssert;
import org.junit.Assert;
import org.junit.Test;

public class ProductUpdatesResourceIntegrationTest extends UpmResourceTestBase
{
    @Test
    public void assertThatProductUpdatesResourceContainsAllVersions()
    {
        ProductUpdatesRepresentation productUpdatesRepresentation = asSysadmin.tester.getProductUpdates();
        // Both version strings must be present in the returned versions as judged by
        // containsVersions; other versions may appear as well.
        MatcherAssert.assertThat(productUpdatesRepresentation.getVersions(), UpmIntegrationMatchers.containsVersions("98.0.0.HigherVersion", "99.0.0.HighestVersion"));
    }

    @Test
    public void assertThatProductUpdatesPluginsHasSafeModeFalseWhenNotInSafeMode()
    {
        ProductUpdatesRepresentation productUpdatesRepresentation = asSysadmin.tester.getProductUpdates();
        Assert.assertFalse(productUpdatesRepresentation.getHostStatus().isSafeMode());
    }
}
