/*
 * Gives wired tests control of the host license and JUnit assumptions about the running product
 * and deployment mode. A new license is written through the injected manager and then polled until
 * the stored value matches, ignoring line feeds. Product checks compare the application's display
 * name case-insensitively with an enum constant's name. A failed assumption skips the test instead
 * of failing it.
 */
package it.com.tormevex.upm.test.wired.wiredtests;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.SysCommon;
import com.atlassian.upm.test.wired.license.WiredTestHostLicenseManager;
import com.google.common.base.Preconditions;

import org.junit.Assert;
import org.junit.Assume;

public abstract class AbstractWiredTest
{
    public enum Product
    {
        JIRA,
        CONFLUENCE,
        STASH,
        BAMBOO,
        FISHEYE
    }

    private final ApplicationProperties applicationProperties;
    private final WiredTestHostLicenseManager hostLicenseManager;

    public AbstractWiredTest(final ApplicationProperties applicationProperties,
                             final WiredTestHostLicenseManager hostLicenseManager)
    {
        this.applicationProperties = Preconditions.checkNotNull(applicationProperties, "applicationProperties");
        this.hostLicenseManager = Preconditions.checkNotNull(hostLicenseManager, "hostLicenseManager");
    }

    protected void setHostLicense(final String newLicense)
    {
        hostLicenseManager.setHostLicense(newLicense);

        // pause till the license is set, retrying a few times
        for(int i = 0; i < 3; i++)
        {
            if (stripNewlines(hostLicenseManager.getHostLicense())
                    .equals(stripNewlines(newLicense)))
            {
                break;
            }
            try
            {
                Thread.sleep(1000);
            }
            catch ( InterruptedException e)
            {
                // An interrupted sleep fails the test instead of continuing to poll.
                Assert.fail();
            }
        }
    }

    protected String getHostLicense()
    {
        return hostLicenseManager.getHostLicense();
    }

    protected void assumeProductIs(final Product product)
    {
        // For example, a display name of "Confluence" matches Product.CONFLUENCE because case is
        // ignored.
        Assume.assumeTrue(applicationProperties.getDisplayName().equalsIgnoreCase(product.name()));
    }

    protected void assumeProductIsNot(final Product product)
    {
        Assume.assumeTrue(!applicationProperties.getDisplayName().equalsIgnoreCase(product.name()));
    }

    protected void assumeOnDemand()
    {
        Assume.assumeTrue(SysCommon.isOnDemand());
    }

    protected void assumeBtf()
    {
        Assume.assumeTrue(!SysCommon.isOnDemand());
    }

    protected String stripNewlines(final String text)
    {
        // Only line feeds are removed, so two licenses wrapped at different points still compare
        // equal.
        return text.replace("\n", "");
    }
}
