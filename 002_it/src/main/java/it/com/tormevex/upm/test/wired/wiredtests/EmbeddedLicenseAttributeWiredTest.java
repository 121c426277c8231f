/*
 * Checks how the plugin license repository reports plugin licenses embedded in a host license.
 * Before the tests it records the current host license, skips on Fisheye and Stash, and installs a
 * host license that carries embedded plugin licenses. Afterwards it restores the recorded license.
 * The tests then read licenses from the repository by test-plugin key: one plugin's embedded
 * license is valid and active, another's is expired, and a third has no license at all.
 */
package it.com.tormevex.upm.test.wired.wiredtests;

import com.atlassian.plugins.osgi.test.AtlassianPluginsTestRunner;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.license.internal.PluginLicenseRepository;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.wired.license.WiredTestHostLicenseManager;
import com.google.common.base.Preconditions;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The runner builds the test class with its constructor arguments supplied, which is how the
 * repository and license manager arrive.
 */
@RunWith(AtlassianPluginsTestRunner.class)
public class EmbeddedLicenseAttributeWiredTest extends AbstractWiredTest
{
    private final PluginLicenseRepository licenseRepository;
    /**
     * Holds the license in place before setup so the after-class step can put it back.
     */
    private String originalHostLicense;

    public EmbeddedLicenseAttributeWiredTest(final ApplicationProperties applicationProperties,
                                             final WiredTestHostLicenseManager hostLicenseManager,
                                             final PluginLicenseRepository licenseRepository)
    {
        super(applicationProperties, hostLicenseManager);
        this.licenseRepository = Preconditions.checkNotNull(licenseRepository, "licenseRepository");
    }

    /**
     * The original license is read before the product assumptions, so it is recorded even when the
     * assumptions skip setup. On Fisheye or Stash the assumptions stop setup before the host
     * license is replaced.
     */
    @BeforeClass
    public void getOriginalHostLicense()
    {
        originalHostLicense = getHostLicense();
        assumeProductIsNot(Product.FISHEYE);
        assumeProductIsNot(Product.STASH);

        // Setup license with embedded licenses
        setHostLicense("AAACUw0ODAoPeNqVVMtymzAU3fMVzHQNA37EqWdY+IFjh8tqCnvnKYeFtLTSY5mCeH9/cBWbIUPDt\nUkpFcla5vsm1yqXN51Ylx9g0AL11YQDxGA+5qq4O9livOL+WH9DRxYHb09cn/TdY8f/qVzkV5e+a\nUZyUQOsZMrTfWsqnVspUUVGRk4y4FA1QPbzlJOnCzcRUTewXDDnZHJTsM5ksdp1KnheCLSV79n+Q\nseurj4QNF/Kkbhj0KkIakEPL/MD+A3Qb8ICpoEfIf7ZrrfQGgI9wHoNVOkxUFO6WMk6KZVKEQSmy\nqnF+YMQ0Xsvc37iRUC0SK0eKNZtU4MjgMMIcUKnbXHhTzb9igBl3njZ02RKHVRF6nf3xdmYEAdl7\nzmz1Zf1HMoj8tdb5Y72ScngUYjyqeZNDWCsEmup00skwghXTkDuP1N3gGYtVFaQIKpu0XpRpNS3X\nAFt6awCpS4vY+uo4U9COxrC3sVT149n2/GntlrhaxQlFcKpiqVvo4wLMtlfv2sc9c7r8DsVInPKx\nitTbub7qwLpUCRCALvzKhVMG+PJ9Iv569+/es1L+cuIdKQAdiQEBIa3+W8qgpxPjOHfYlkVkFQoe\n7PGDunlbpWFlliR3k67SGz0Zysm8ZrzsrYDzgmysInlZ1e/cdjb3Guc5t4u+oO7MHEVD+4aTLL5C\nX16S9t4NKnZPI/pFsINQUQC9LubXmxkpVyYAfLs6poRSiIm0GqD0asBCfJpadpiWWwPRmWwLnn6P\ny6etm52idotn/TjuxmtJfu1VuYgQ061vqFoGv8sEKZEJTBQujrmpiidqUbhC6ahB7HmONgjNcYqd\nM4q0ld5JG3frerC8sCiBfRpFY==T09mc");
    }

    @AfterClass
    public void setOriginalHostLicense()
    {
        // Uses the same polling setter, so restoring also waits for the stored value to match.
        setHostLicense(originalHostLicense);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // LICENSE CHECKER TESTS
    ////////////////////////////////////////////////////////////////////////////////////////////

    @Test
    public void licenseCheckerLicenseIsDefined()
    {
        // Embedded valid license
        Assert.assertTrue(licenseRepository.getPluginLicense(TestPlugins.LICENSE_CHECKER.getKey()).isDefined());
    }

    /**
     * Calls get() on the option, so it relies on the license being defined, as the defined-license
     * test above checks.
     */
    @Test
    public void licenseCheckerLicenseIsEmbeddedWithinHostLicense()
    {
        Assert.assertTrue(licenseRepository.getPluginLicense(TestPlugins.LICENSE_CHECKER.getKey()).get().isEmbeddedWithinHostLicense());
    }

    @Test
    public void licenseCheckerLicenseIsValid()
    {
        // A valid result here comes from the license embedded in the host license set during
        // setup, not from a separately stored plugin license.
        Assert.assertTrue(licenseRepository.getPluginLicense(TestPlugins.LICENSE_CHECKER.getKey()).get().isValid());
    }

    @Test
    public void licenseCheckerLicenseIsActive()
    {
        Assert.assertTrue(licenseRepository.getPluginLicense(TestPlugins.LICENSE_CHECKER.getKey()).get().isActive());
    }

    @Test
    public void licenseCheckerLicenseHasNoErrors()
    {
        // An empty error option typed to LicenseError means no error was recorded for this
        // license.
        Assert.assertEquals(Option.none(LicenseError.class), licenseRepository.getPluginLicense(TestPlugins.LICENSE_CHECKER.getKey()).get().getError());
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // MARKETPLACE TESTS
    ////////////////////////////////////////////////////////////////////////////////////////////

    @Test
    public void marketplaceLicenseIsDefined()
    {
        // Embedded expired license
        Assert.assertTrue(licenseRepository.getPluginLicense(TestPlugins.MARKETPLACE.getKey()).isDefined());
    }

    /**
     * The expired license is still reported as embedded, so being embedded does not depend on
     * being valid.
     */
    @Test
    public void marketplaceLicenseIsEmbeddedWithinHostLicense()
    {
        Assert.assertTrue(licenseRepository.getPluginLicense(TestPlugins.MARKETPLACE.getKey()).get().isEmbeddedWithinHostLicense());
    }

    @Test
    public void marketplaceLicenseIsInvalid()
    {
        // Expiry makes the embedded license invalid even though it is present in the host license.
        Assert.assertFalse(licenseRepository.getPluginLicense(TestPlugins.MARKETPLACE.getKey()).get().isValid());
    }

    @Test
    public void marketplaceLicenseIsInactive()
    {
        // An expired license is also reported as inactive, the opposite of the license-checker
        // plugin's result.
        Assert.assertFalse(licenseRepository.getPluginLicense(TestPlugins.MARKETPLACE.getKey()).get().isActive());
    }

    @Test
    public void marketplaceLicenseHasExpiredError()
    {
        // The error must be exactly EXPIRED. Any other error, or none, fails the test.
        Assert.assertEquals(Option.some(LicenseError.EXPIRED), licenseRepository.getPluginLicense(TestPlugins.MARKETPLACE.getKey()).get().getError());
    }

    @Test
    public void marketplaceWithPostInstallLicenseIsNotDefined()
    {
        // No license is embedded for this plugin
        Assert.assertFalse(licenseRepository.getPluginLicense(TestPlugins.MARKETPLACE_WITH_POST_INSTALL_URL.getKey()).isDefined());
    }
}
