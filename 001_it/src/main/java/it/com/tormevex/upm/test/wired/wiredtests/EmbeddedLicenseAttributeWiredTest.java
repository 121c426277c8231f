/*
 * Checks what the plugin license repository reports for three test plugins when the host carries a
 * fixed test license. Before each test the current host license is recorded and the test license
 * is installed, and after each test the recorded one is put back. With that license,
 * LICENSE_CHECKER must have a license that is defined, embedded in the host license, valid, active
 * and error-free. MARKETPLACE must be embedded but invalid, inactive and expired, and
 * MARKETPLACE_WITH_POST_INSTALL_URL must have no license at all. On FishEye and Bitbucket the
 * tests are skipped, and the host license is not changed.
 */
package it.com.tormevex.upm.test.wired.wiredtests;

import com.atlassian.plugins.osgi.test.AtlassianPluginsTestRunner;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.license.internal.PluginLicenseRepository;
import com.atlassian.upm.test.wired.license.WiredTestHostLicenseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.upm.api.license.entity.LicenseError.EXPIRED;
import static com.atlassian.upm.api.util.Option.none;
import static com.atlassian.upm.api.util.Option.some;
import static com.atlassian.upm.test.TestPlugins.LICENSE_CHECKER;
import static com.atlassian.upm.test.TestPlugins.MARKETPLACE;
import static com.atlassian.upm.test.TestPlugins.MARKETPLACE_WITH_POST_INSTALL_URL;
import static com.google.common.base.Preconditions.checkNotNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AtlassianPluginsTestRunner.class)
public class EmbeddedLicenseAttributeWiredTest extends AbstractWiredTest {
    /**
     * Source of the plugin licenses under test, read after the host license change has been seen
     * by the host.
     */
    private final PluginLicenseRepository licenseRepository;
    private String originalHostLicense;

    public EmbeddedLicenseAttributeWiredTest(ApplicationProperties applicationProperties,
                                             WiredTestHostLicenseManager hostLicenseManager,
                                             PluginLicenseRepository licenseRepository) {
        super(applicationProperties, hostLicenseManager);
        this.licenseRepository = checkNotNull(licenseRepository, "licenseRepository");

    }

    @Before
    public void getOriginalHostLicense() {
        // The license is recorded before any change, so the @After method can restore it.
        originalHostLicense = getHostLicense();

        // Set the test host license unless the host is FishEye or Bitbucket.
        if (!isProduct(Product.FISHEYE) &&
            !isProduct(Product.BITBUCKET)) {
            // setHostLicense waits for the host to report this value back before the tests read
            // plugin licenses.
            setHostLicense("AAACUw0ODAoPeNqVVMtymzAU3fMVzHQNA37EqWdY+IFjh8tqCnvnKYeFtLTSY5mCeH9/cBWbIUPDt\nUkpFcla5vsm1yqXN51Ylx9g0AL11YQDxGA+5qq4O9livOL+WH9DRxYHb09cn/TdY8f/qVzkV5e+a\nUZyUQOsZMrTfWsqnVspUUVGRk4y4FA1QPbzlJOnCzcRUTewXDDnZHJTsM5ksdp1KnheCLSV79n+Q\nseurj4QNF/Kkbhj0KkIakEPL/MD+A3Qb8ICpoEfIf7ZrrfQGgI9wHoNVOkxUFO6WMk6KZVKEQSmy\nqnF+YMQ0Xsvc37iRUC0SK0eKNZtU4MjgMMIcUKnbXHhTzb9igBl3njZ02RKHVRF6nf3xdmYEAdl7\nzmz1Zf1HMoj8tdb5Y72ScngUYjyqeZNDWCsEmup00skwghXTkDuP1N3gGYtVFaQIKpu0XpRpNS3X\nAFt6awCpS4vY+uo4U9COxrC3sVT149n2/GntlrhaxQlFcKpiqVvo4wLMtlfv2sc9c7r8DsVInPKx\nitTbub7qwLpUCRCALvzKhVMG+PJ9Iv569+/es1L+cuIdKQAdiQEBIa3+W8qgpxPjOHfYlkVkFQoe\n7PGDunlbpWFlliR3k67SGz0Zysm8ZrzsrYDzgmysInlZ1e/cdjb3Guc5t4u+oO7MHEVD+4aTLL5C\nX16S9t4NKnZPI/pFsINQUQC9LubXmxkpVyYAfLs6poRSiIm0GqD0asBCfJpadpiWWwPRmWwLnn6P\ny6etm52idotn/TjuxmtJfu1VuYgQ061vqFoGv8sEKZEJTBQujrmpiidqUbhC6ahB7HmONgjNcYqd\nM4q0ld5JG3frerC8sCiBfRpFY==T09mc");
        }
    }

    @After
    public void setOriginalHostLicense() {
        // JUnit runs @After even when an assertion or an assumption in @Before ends the test
        // early, so the host license is always put back. On skipped products this rewrites the
        // unchanged license.
        setHostLicense(originalHostLicense);
    }

    @Before
    public void verifyProduct() {
        // These tests are skipped on FishEye and Bitbucket
        assumeProductIsNot(Product.FISHEYE);
        // Either assumption failing skips every test in this class on that product.
        assumeProductIsNot(Product.BITBUCKET);
    }

    @Test
    public void licenseCheckerLicenseIsDefined() {
        // getPluginLicense returns an Option, and this test checks only that a license is present.
        assertTrue(licenseRepository.getPluginLicense(LICENSE_CHECKER.getKey()).isDefined());
    }

    @Test
    public void licenseCheckerLicenseIsEmbeddedWithinHostLicense() {
        // If no license is defined, get() throws, so this test errors rather than fails.
        assertTrue(licenseRepository.getPluginLicense(LICENSE_CHECKER.getKey()).get().isEmbeddedWithinHostLicense());
    }

    @Test
    public void licenseCheckerLicenseIsValid() {
        assertTrue(licenseRepository.getPluginLicense(LICENSE_CHECKER.getKey()).get().isValid());
    }

    @Test
    public void licenseCheckerLicenseIsActive() {
        assertTrue(licenseRepository.getPluginLicense(LICENSE_CHECKER.getKey()).get().isActive());
    }

    @Test
    public void licenseCheckerLicenseHasNoErrors() {
        // The error is an Option, and an empty Option of LicenseError means the license has no
        // error.
        assertEquals(none(LicenseError.class), licenseRepository.getPluginLicense(LICENSE_CHECKER.getKey()).get().getError());
    }

    @Test
    public void marketplaceLicenseIsDefined() {
        assertTrue(licenseRepository.getPluginLicense(MARKETPLACE.getKey()).isDefined());
    }

    @Test
    public void marketplaceLicenseIsEmbeddedWithinHostLicense() {
        assertTrue(licenseRepository.getPluginLicense(MARKETPLACE.getKey()).get().isEmbeddedWithinHostLicense());
    }

    @Test
    public void marketplaceLicenseIsInvalid() {
        // The embedded MARKETPLACE license exists but does not count as valid under this host
        // license.
        assertFalse(licenseRepository.getPluginLicense(MARKETPLACE.getKey()).get().isValid());
    }

    @Test
    public void marketplaceLicenseIsInactive() {
        assertFalse(licenseRepository.getPluginLicense(MARKETPLACE.getKey()).get().isActive());
    }

    @Test
    public void marketplaceLicenseHasExpiredError() {
        // The expected error is exactly EXPIRED, wrapped in an Option.
        assertEquals(some(EXPIRED), licenseRepository.getPluginLicense(MARKETPLACE.getKey()).get().getError());
    }

    @Test
    public void marketplaceWithPostInstallLicenseIsNotDefined() {
        // No license exists for this plugin key, even though the test host license is installed.
        assertFalse(licenseRepository.getPluginLicense(MARKETPLACE_WITH_POST_INSTALL_URL.getKey()).isDefined());
    }
}
