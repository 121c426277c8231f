package it.com.tormevex.upm.test.wired.wiredtests;

import com.atlassian.plugins.osgi.test.AtlassianPluginsTestRunner;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.test.wired.license.WiredTestHostLicenseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;

/**
 * Tests that change the host license to a test license should restore the original value afterwards.
 * The setHostLicense method in AbstractWiredTest sets a test host license, and the getHostLicense method
 * returns the current one, so its value can be passed to setHostLicense again after the tests are complete.
 *
 * This test verifies that setHostLicense and getHostLicense work.
 *
 * @see com.atlassian.upm.test.wired.license.WiredTestHostLicenseManager
 */
@RunWith(AtlassianPluginsTestRunner.class)
public class WiredTestHostLicenseManagerWiredTest extends AbstractWiredTest {
    private static String originalHostLicense;

    public WiredTestHostLicenseManagerWiredTest(ApplicationProperties applicationProperties,
                                             WiredTestHostLicenseManager hostLicenseManager) {
        super(applicationProperties, hostLicenseManager);
    }

    @Before
    public void getOriginalHostLicense() {
        // Read before the test license is set, so the license captured is the host's own.
        originalHostLicense = getHostLicense();
        // setHostLicense returns after three checks even if the new value never appears. The
        // assertion in the test is what makes a failed change visible.
        setHostLicense("AAABlA0ODAoPeNptUsFuozAUvPMVlnehCMAWwamE6xOW6uqcrvDKgRCJf7GsLsiQwq6I6bb7fiSHv\nHr9tMedo74tauFlib6Jb556U/Hizr0k5Xdphtx7NfeAM1sFB0fEOKPhYpD9jTzFgUgU81Rmbpe5k\nZXWoPtsOE8VlFoT94yQXAJqg7TsOo5geAMoXPCLsSiQh/XJGechdnCggZBIeAQ3hwovJOyVOKjHZ\nUuGTq9n5+Gae0+lwl3sNwGLNrIrZoUKtfrrC0a8tV9KL+44FklOM5FZnX0N70+5pyk45ah3654o4\niykd9+fl46uBVJw+HQRyEkHd1Q6f6fSfdoofHkQ69baLymEKXjMCoGpbjodWtWcuN0YZu+g9XWk6\nsAMq1AKR+M3d7XOLb1XcblAbFNSbYusqrgd43RabXWjgP0zO2kV5ZnuQnO6P4y2w6te52eQ6oajJ\nPdLfgm6OMOCfVS7Zyk9dBNp2qi+N+m+g/y9nKoBFepvcpnLUejKbpF5v1f6wZefwbHhPs+7oFULv\nzln0g9csWiwQDeNKPGEDn/T4s3aB7xYr2oZkODRcSzCAfDjhe62B3qUquYgDEOyyFAFbfxD9y==E\n28vi");
    }

    @After
    public void setOriginalHostLicense() {
        // Restores the license saved earlier, which relies on the value from getHostLicense being
        // accepted again by setHostLicense.
        setHostLicense(originalHostLicense);
    }

    @Test
    public void testLicenseSetAndGet() {
        // Both sides have newlines removed, because the host may store the license with different
        // line breaks than the text that was set.
        assertEquals(
                stripNewlines("AAABlA0ODAoPeNptUsFuozAUvPMVlnehCMAWwamE6xOW6uqcrvDKgRCJf7GsLsiQwq6I6bb7fiSHv\nHr9tMedo74tauFlib6Jb556U/Hizr0k5Xdphtx7NfeAM1sFB0fEOKPhYpD9jTzFgUgU81Rmbpe5k\nZXWoPtsOE8VlFoT94yQXAJqg7TsOo5geAMoXPCLsSiQh/XJGechdnCggZBIeAQ3hwovJOyVOKjHZ\nUuGTq9n5+Gae0+lwl3sNwGLNrIrZoUKtfrrC0a8tV9KL+44FklOM5FZnX0N70+5pyk45ah3654o4\niykd9+fl46uBVJw+HQRyEkHd1Q6f6fSfdoofHkQ69baLymEKXjMCoGpbjodWtWcuN0YZu+g9XWk6\nsAMq1AKR+M3d7XOLb1XcblAbFNSbYusqrgd43RabXWjgP0zO2kV5ZnuQnO6P4y2w6te52eQ6oajJ\nPdLfgm6OMOCfVS7Zyk9dBNp2qi+N+m+g/y9nKoBFepvcpnLUejKbpF5v1f6wZefwbHhPs+7oFULv\nzln0g9csWiwQDeNKPGEDn/T4s3aB7xYr2oZkODRcSzCAfDjhe62B3qUquYgDEOyyFAFbfxD9y==E\n28vi"),
                stripNewlines(getHostLicense()));
    }
}
