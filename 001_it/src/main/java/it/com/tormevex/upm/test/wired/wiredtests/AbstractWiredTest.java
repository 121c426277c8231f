/*
 * Base for wired tests that holds the host's application properties and a host license manager.
 * Subclasses use it to replace the host license and wait until the new value reads back. They can
 * also skip tests according to the running product, matched by display name.
 */
package it.com.tormevex.upm.test.wired.wiredtests;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.test.wired.license.WiredTestHostLicenseManager;

import org.junit.Assert;
import org.junit.Assume;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class AbstractWiredTest {
    private final ApplicationProperties applicationProperties;
    private final WiredTestHostLicenseManager hostLicenseManager;

    public AbstractWiredTest(ApplicationProperties applicationProperties, WiredTestHostLicenseManager hostLicenseManager) {
        this.applicationProperties = checkNotNull(applicationProperties, "applicationProperties");
        this.hostLicenseManager = checkNotNull(hostLicenseManager, "hostLicenseManager");
    }

    /**
     * Sets the host license, then waits up to three seconds until the host reports the new license back
     * (ignoring newlines).
     *
     * @param newLicense the license to set
     * @see WiredTestHostLicenseManager
     */
    protected void setHostLicense(final String newLicense) {
        hostLicenseManager.setHostLicense(newLicense);
        // There are at most three checks, each followed by a one-second sleep when it does not
        // match. If the license never matches, the method returns after about three seconds
        // without an error.
        for (int i = 0; i < 3; i++) {
            // Newlines are ignored in the comparison, so a license read back with different line
            // breaks still counts as applied.
            if (stripNewlines(hostLicenseManager.getHostLicense()).equals(stripNewlines(newLicense))) {
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt during the wait becomes a test failure instead of being swallowed.
                Assert.fail();
            }
        }
    }

    protected String getHostLicense() {
        return hostLicenseManager.getHostLicense();
    }

    protected void assumeProductIs(Product product) {
        // The display name is compared case-insensitively with the enum name, so "Confluence"
        // matches CONFLUENCE. A failed assumption skips the test rather than failing it.
        Assume.assumeTrue(applicationProperties.getDisplayName().equalsIgnoreCase(product.name()));
    }

    protected void assumeProductIsNot(Product product) {
        Assume.assumeTrue(!isProduct(product));
    }

    protected boolean isProduct(Product product) {
        return applicationProperties.getDisplayName().equalsIgnoreCase(product.name());
    }

    public enum Product {
        JIRA,
        CONFLUENCE,
        BAMBOO,
        FISHEYE,
        BITBUCKET
    }

    protected String stripNewlines(String str) {
        // Only "\n" characters are removed, so any "\r" left in a value still affects comparisons.
        return str.replace("\n", "");
    }

}
