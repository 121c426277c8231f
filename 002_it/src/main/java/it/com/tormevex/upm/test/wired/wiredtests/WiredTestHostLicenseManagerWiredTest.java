/*
 * Checks that the wired-test host license manager returns the license it was given. Setup records
 * the current host license and installs a known one. The single test compares the stored value
 * with the same literal, and the class restores the recorded license when it finishes. Setting
 * goes through the base class's polling setter, which waits up to about three seconds for the
 * value to appear.
 */
package it.com.tormevex.upm.test.wired.wiredtests;

import com.atlassian.plugins.osgi.test.AtlassianPluginsTestRunner;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.test.wired.license.WiredTestHostLicenseManager;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The runner builds this class with the application properties and license manager passed to its
 * constructor.
 */
@RunWith(AtlassianPluginsTestRunner.class)
public class WiredTestHostLicenseManagerWiredTest extends AbstractWiredTest
{
    /**
     * Captured before the known license replaces it, so the after-class step can restore the
     * host's own license.
     */
    private String originalHostLicense;

    public WiredTestHostLicenseManagerWiredTest(final ApplicationProperties applicationProperties,
                                                final WiredTestHostLicenseManager hostLicenseManager)
    {
        super(applicationProperties, hostLicenseManager);
    }

    /**
     * No product assumptions are made here, so this setup runs for every product.
     */
    @BeforeClass
    public void getOriginalHostLicense()
    {
        originalHostLicense = getHostLicense();

        // Set a known host license
        setHostLicense("AAABlA0ODAoPeNptUsFuozAUvPMVlnefNILJkgiV2xMF1ismulSQqXWLt8EbEosGlz1V9zl8spKBb\nSt8cAgkk81sitBpyw5Sm864W/Jknk9x5Aywqap6LqwZM9kGB0tHTAAgMqN5jFaWfJaN79Iofwe9y\nCBBpNgnQA9GcRtJ44pMNFHed6PiUn6cxGTbYFGPdYrZl/RADgqspvWwuRFRyHG5ffqbAYbTWVkYA\nJuBCg9h5+Oml3+mqb5xBrVCEgZkAwDKnfjpO1h4bB6PU+75GmlGQ4GGsD6W19+0ate37xr7473s5\nodbk5+hk82kQJPj+DGDlKeMq2Y6j5zNbiaviXuE54dcEngTSTgIUgCjsltrAeFfmN6DCz+c6QYb8\naNDw9WCY+Q8t7KMAv6KabgEgYGNwAneypll55QwsOKfbW6aL4qI1XnoJxG3B2m5l1on60vN2pwlL\nQtWcsy0IQICbKY8Pex5pGUo6sn+A+s+s/f8zCfFHtkvvkoKSymCnuK4l9o6jCgtedQfNk+6uMKHy\nual9u9lfVdlCJuACCKRMn/D3o5oL5bTw4tFpKLLwTiWOhRtmv30Q3iNhoUlDBWriCOZmxrB3g==U\n08ma");
    }

    /**
     * Restoring waits through the same polling loop, so later test classes see the original
     * license.
     */
    @AfterClass
    public void setOriginalHostLicense()
    {
        setHostLicense(originalHostLicense);
    }

    @Test
    public void testLicenseSetAndGet()
    {
        // Line feeds are removed on both sides, so the test still passes if the stored license is
        // wrapped differently. The literal must stay identical to the one set in setup, or the
        // test fails.
        Assert.assertEquals(stripNewlines("AAABlA0ODAoPeNptUsFuozAUvPMVlnefNILJkgiV2xMF1ismulSQqXWLt8EbEosGlz1V9zl8spKBb\nSt8cAgkk81sitBpyw5Sm864W/Jknk9x5Aywqap6LqwZM9kGB0tHTAAgMqN5jFaWfJaN79Iofwe9y\nCBBpNgnQA9GcRtJ44pMNFHed6PiUn6cxGTbYFGPdYrZl/RADgqspvWwuRFRyHG5ffqbAYbTWVkYA\nJuBCg9h5+Oml3+mqb5xBrVCEgZkAwDKnfjpO1h4bB6PU+75GmlGQ4GGsD6W19+0ate37xr7473s5\nodbk5+hk82kQJPj+DGDlKeMq2Y6j5zNbiaviXuE54dcEngTSTgIUgCjsltrAeFfmN6DCz+c6QYb8\naNDw9WCY+Q8t7KMAv6KabgEgYGNwAneypll55QwsOKfbW6aL4qI1XnoJxG3B2m5l1on60vN2pwlL\nQtWcsy0IQICbKY8Pex5pGUo6sn+A+s+s/f8zCfFHtkvvkoKSymCnuK4l9o6jCgtedQfNk+6uMKHy\nual9u9lfVdlCJuACCKRMn/D3o5oL5bTw4tFpKLLwTiWOhRtmv30Q3iNhoUlDBWriCOZmxrB3g==U\n08ma"),
                      stripNewlines(getHostLicense()));
    }
}
