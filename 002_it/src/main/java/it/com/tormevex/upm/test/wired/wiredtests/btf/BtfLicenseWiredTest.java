/*
 * Wired integration tests that check what PluginLicenseRepository reports for several test
 * plugins' keys after a license string is stored for them or the host license is swapped. Each
 * @Test passes a TestPlugins value and a Product, or an optional one, to one of six private
 * helpers. Each helper first calls assumeProductIs, then writes a license, reads it back through
 * getPluginLicense and asserts one property: presence, evaluation flag, edition, license expiry,
 * maintenance expiry or validity. Cleanup in finally blocks removes the stored plugin license or
 * restores the saved host license, so one test's license does not carry into the next. The host
 * license is captured and replaced once before the class runs and put back afterwards through
 * originalHostLicense.
 */
package it.com.tormevex.upm.test.wired.wiredtests.btf;

import com.atlassian.plugins.osgi.test.AtlassianPluginsTestRunner;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.license.internal.PluginLicenseRepository;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.wired.license.WiredTestHostLicenseManager;

import it.com.tormevex.upm.test.wired.wiredtests.AbstractWiredTest;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.upm.api.util.Option.none;
import static com.atlassian.upm.api.util.Option.some;
import static com.google.common.base.Preconditions.checkNotNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * getHostLicense, setHostLicense, assumeBtf, assumeProductIs and the Product type are not declared
 * here, so they come from AbstractWiredTest; the test methods only choose a helper and its
 * arguments.
 */
@RunWith(AtlassianPluginsTestRunner.class)
public class BtfLicenseWiredTest extends AbstractWiredTest
{
    /**
     * Fixed UTC instant that both the license expiry and the maintenance expiry read back from the
     * expired license string are compared against.
     */
    private static final DateTime LICENSE_EXPIRY_DATE = new DateTime(1999, 12, 31, 13, 0, 0, 0, DateTimeZone.UTC);

    /**
     * Shared by every helper; each helper writes to it under a plugin key and reads the same key
     * back.
     */
    private final PluginLicenseRepository licenseRepository;
    /**
     * Null until getOriginalHostLicense runs; read by setOriginalHostLicense, including the call
     * made from the validity helper's finally block.
     */
    private String originalHostLicense;

    public BtfLicenseWiredTest(ApplicationProperties applicationProperties,
                               WiredTestHostLicenseManager hostLicenseManager,
                               PluginLicenseRepository licenseRepository)
    {
        super(applicationProperties, hostLicenseManager);

        // Guava's checkNotNull throws NullPointerException with the message "licenseRepository" if
        // no repository is supplied, so a missing dependency fails at construction rather than
        // inside a test.
        this.licenseRepository = checkNotNull(licenseRepository, "licenseRepository");
    }

    @BeforeClass
    public void getOriginalHostLicense()
    {
        // The current host license must be saved before the next call overwrites it, otherwise
        // setOriginalHostLicense would have nothing to restore.
        originalHostLicense = getHostLicense();
        // The rest of the class runs against this host license; only the validity helper replaces
        // it again, temporarily.
        setHostLicense("AAABdQ0ODAoPeNp1UtFugjAUfe9XNNkzBsQ9aMKDQjd1DgmiW8xeCl6kG7akpWz+/QhKBsYlfentu\n"
            + "eece24fokzjJeV4OMLW48QeT2wTB5sID03LRjE9xUIMViwBroAcWMkEd4gfkTAIFxuCUqYyOEOLi\n"
            + "M4FOE91jZzhY4I9qCAXBUjk61MMcp1uFUjlWCZKBE8HNClZBU4pNaBAyySjCjxagjO0LNswrfqgD\n"
            + "rNPT+B4ZEdW64CE7Qv5KZg8N22BPW8td6k3ICuQC8+ZPY8j4327Gxkv+/3cmJnWG/pkkvbsLxfhF\n"
            + "BNegiwkU/0xGtddsFsXcg08uYNrZ3ZzrWo2XxxAOeZNpg3LrCn9J9p1eGcFidQJi/P+DtxrsUf0S\n"
            + "lmtwGnt9iY0VVKV9TK7ktWhbfkXF98creWRcqZooz8tc6oUo/xPvtvtSmhwt8tsv0sX64FKJCsa2\n"
            + "ghUifOLNE6FxEWuj4zjQzuDuqTR7ScVzfXFVXP/BZY//r4wLAIUQidqGLMKh+1AqjF9I/09RiOnW\n"
            + "woCFA0Fz4V5knIx++V+eZ+ykYO6deYVX02i6");
    }

    @AfterClass
    public void setOriginalHostLicense()
    {
        // Puts the host environment back to its pre-class state so later test classes see the
        // license they started with.
        setHostLicense(originalHostLicense);
    }

    @Before
    public void environmentPrecondition()
    {
        // Runs before every test, ahead of the per-product check each helper makes, so the
        // environment condition is applied first.
        assumeBtf();
    }

    @Test
    public void testGreenhopperRespectsUpmApiPluginLicense()
    {
        // The Product is wrapped in some(...) because this helper accepts an Option; the wrapped
        // value is handed to assumeProductIs.
        verifyPluginLicenseRespectsUpmApiPluginLicense(
                some(Product.JIRA),
                TestPlugins.GREENHOPPER);
    }

    @Test
    public void testBonfireRespectsUpmApiPluginLicense()
    {
        verifyPluginLicenseRespectsUpmApiPluginLicense(
                some(Product.JIRA),
                TestPlugins.BONFIRE);
    }

    @Test
    public void testTeamCalendarsRespectsUpmApiPluginLicense()
    {
        verifyPluginLicenseRespectsUpmApiPluginLicense(
                some(Product.CONFLUENCE),
                TestPlugins.TEAM_CALENDARS);
    }

    @Test
    public void testLicenseCheckerPluginRespectsUpmApiPluginLicense()
    {
        // Passing none() means the helper's product loop never runs, so this test adds no product
        // condition beyond assumeBtf.
        verifyPluginLicenseRespectsUpmApiPluginLicense(
                Option.<Product>none(),
                TestPlugins.LICENSE_CHECKER);
    }

    @Test
    public void testBonfireLicenseCorrectlyReturnsEvaluationStatus()
    {
        verifyPluginLicenseCorrectlyReturnsEvaluationStatus(
                some(Product.JIRA),
                TestPlugins.BONFIRE);
    }

    @Test
    public void testGreenhopperLicenseCorrectlyReturnsEvaluationStatus()
    {
        verifyPluginLicenseCorrectlyReturnsEvaluationStatus(
                some(Product.JIRA),
                TestPlugins.GREENHOPPER);
    }

    @Test
    public void testTeamCalendarsLicenseCorrectlyReturnsEvaluationStatus()
    {
        verifyPluginLicenseCorrectlyReturnsEvaluationStatus(
                some(Product.CONFLUENCE),
                TestPlugins.TEAM_CALENDARS);
    }

    @Test
    public void testLicenseCheckerCorrectlyReturnsEvaluationStatus()
    {
        verifyPluginLicenseCorrectlyReturnsEvaluationStatus(
                Option.<Product>none(),
                TestPlugins.LICENSE_CHECKER);
    }

    @Test
    public void testBonfireLicenseCorrectlyReturnsUserCount()
    {
        // This helper takes a plain Product rather than an Option, so LICENSE_CHECKER needs one
        // test per product, one for each of the five products below.
        verifyPluginLicenseCorrectlyReturnsUserCount(
                Product.JIRA,
                TestPlugins.BONFIRE,
                some(5));
    }

    @Test
    public void testGreenhopperLicenseCorrectlyReturnsUserCount()
    {
        verifyPluginLicenseCorrectlyReturnsUserCount(
                Product.JIRA,
                TestPlugins.GREENHOPPER,
                some(5));
    }

    @Test
    public void testTeamCalendarsLicenseCorrectlyReturnsUserCount()
    {
        verifyPluginLicenseCorrectlyReturnsUserCount(
                Product.CONFLUENCE,
                TestPlugins.TEAM_CALENDARS,
                some(5));
    }

    @Test
    public void testLicenseCheckerCorrectlyReturnsUserCountForJira()
    {
        // The same license string is used as in the other user-count tests; only the Product
        // passed to assumeProductIs differs.
        verifyPluginLicenseCorrectlyReturnsUserCount(
                Product.JIRA,
                TestPlugins.LICENSE_CHECKER,
                some(5));
    }
    
    @Test
    public void testLicenseCheckerCorrectlyReturnsUserCountForConfluence()
    {
        verifyPluginLicenseCorrectlyReturnsUserCount(
                Product.CONFLUENCE,
                TestPlugins.LICENSE_CHECKER,
                some(5));
    }
    
    @Test
    public void testLicenseCheckerCorrectlyReturnsUserCountForFisheye()
    {
        verifyPluginLicenseCorrectlyReturnsUserCount(
                Product.FISHEYE,
                TestPlugins.LICENSE_CHECKER,
                some(5));
    }
    
    @Test
    public void testLicenseCheckerCorrectlyReturnsUserCountForStash()
    {
        verifyPluginLicenseCorrectlyReturnsUserCount(
                Product.STASH,
                TestPlugins.LICENSE_CHECKER,
                some(5));
    }

    @Test
    public void testLicenseCheckerCorrectlyReturnsNumberOfRemoteAgentsForBamboo()
    {
        // Uses the same evaluation license string as the other user-count tests, yet the expected
        // edition here is 25 rather than 5, so the edition asserted depends on which product the
        // test runs under.
        verifyPluginLicenseCorrectlyReturnsUserCount(
                Product.BAMBOO,
                TestPlugins.LICENSE_CHECKER,
                some(25));
    }

    @Test
    public void testBonfireLicenseReturnsCorrectLicenseExpiryDateForExpiredLicense()
    {
        verifyPluginLicenseReturnsCorrectLicenseExpiryDateForExpiredLicenses(
                some(Product.JIRA),
                TestPlugins.BONFIRE);
    }

    @Test
    public void testGreenhopperLicenseReturnsCorrectLicenseExpiryDateForExpiredLicense() {
        verifyPluginLicenseReturnsCorrectLicenseExpiryDateForExpiredLicenses(
                some(Product.JIRA),
                TestPlugins.GREENHOPPER);
    }

    @Test
    public void testTeamCalendarsLicenseReturnsCorrectLicenseExpiryDateForExpiredLicense()
    {
        verifyPluginLicenseReturnsCorrectLicenseExpiryDateForExpiredLicenses(
                some(Product.CONFLUENCE),
                TestPlugins.TEAM_CALENDARS);
    }

    @Test
    public void testLicenseCheckerReturnsCorrectLicenseExpiryDateForExpiredLicense()
    {
        // none() again leaves the license checker without a product condition, unlike the plugins
        // above that are tied to JIRA or Confluence.
        verifyPluginLicenseReturnsCorrectLicenseExpiryDateForExpiredLicenses(
                Option.<Product>none(),
                TestPlugins.LICENSE_CHECKER);
    }

    @Test
    public void testBonfireLicenseReturnsCorrectMaintenanceExpiryDateForExpiredLicense()
    {
        verifyPluginLicenseReturnsCorrectMaintenanceExpiryDateForExpiredLicenses(
                some(Product.JIRA),
                TestPlugins.BONFIRE);
    }

    @Test
    public void testGreenhopperLicenseReturnsCorrectMaintenanceExpiryDateForExpiredLicense() {
        verifyPluginLicenseReturnsCorrectMaintenanceExpiryDateForExpiredLicenses(
                some(Product.JIRA),
                TestPlugins.GREENHOPPER);
    }

    @Test
    public void testTeamCalendarsLicenseReturnsCorrectMaintenanceExpiryDateForExpiredLicense()
    {
        verifyPluginLicenseReturnsCorrectMaintenanceExpiryDateForExpiredLicenses(
                some(Product.CONFLUENCE),
                TestPlugins.TEAM_CALENDARS);
    }

    @Test
    public void testLicenseCheckerReturnsCorrectMaintenanceExpiryDateForExpiredLicense()
    {
        verifyPluginLicenseReturnsCorrectMaintenanceExpiryDateForExpiredLicenses(
                Option.<Product>none(),
                TestPlugins.LICENSE_CHECKER);
    }

    @Test
    public void testBonfireLicenseReturnsCorrectValidityForMaintenanceExpiryDateInPastForEmbeddedLicense()
    {
        // Only the three product-bound plugins have a validity test; LICENSE_CHECKER is not passed
        // to this helper.
        verifyPluginLicenseReturnsCorrectValidityForMaintenanceExpirationDateInPast(
                some(Product.JIRA),
                TestPlugins.BONFIRE);
    }

    @Test
    public void testGreenhopperLicenseReturnsCorrectValidityForMaintenanceExpiryDateInPastForEmbeddedLicense() {
        verifyPluginLicenseReturnsCorrectValidityForMaintenanceExpirationDateInPast(
                some(Product.JIRA),
                TestPlugins.GREENHOPPER);
    }

    @Test
    public void testTeamCalendarsLicenseReturnsCorrectValidityForMaintenanceExpiryDateInPastForEmbeddedLicense()
    {
        verifyPluginLicenseReturnsCorrectValidityForMaintenanceExpirationDateInPast(
                some(Product.CONFLUENCE),
                TestPlugins.TEAM_CALENDARS);
    }

    private void verifyPluginLicenseRespectsUpmApiPluginLicense(Option<Product> product, TestPlugins plugin)
    {
        // Option is iterated here: some(p) runs the body once with p, none() runs it zero times.
        for (Product p : product) assumeProductIs(p);

        try
        {
            // The license is stored under the plugin's key; the same key is used for the read-back
            // and for removal in finally.
            licenseRepository.setPluginLicense(plugin.getKey(),
                    // Evaluation license
                    "AAABCQ0ODAoPeNpdj0FPg0AQhe/7KzbxZkLDUki0yR6KEGtsC6lQTW9TnOJGmCW7C9p/by02MT3O9\n"
                    + "/K+vLkpeuQrOHL/jotoNhWz0Od5UvDAFwHrmr5WZCe3k3Xf7tFkhxjavdYbbLXDeY3krAwilqCtj\n"
                    + "Oqc0iQLtI43qkKyyA/a8FHC33HARndoLLvISnu6ZMQeDMJvNwGHMhAi8PzQExFLB2j6cyKd6fHfH\n"
                    + "KicGnCkK1DkkIAqTL87ZY5nTT5dsMzUQMqOhrlrwFoFxF7QDGieEhk/3hfeW7kNvefdbuHFvnhly\n"
                    + "3H5KS3pk/QXXciV+48Wxw7X0KJM0m26zPJ0w/LeVB9g8fqbHyijeqQwLQIVAIU1AUhunO+zLocHK\n"
                    + "3v/8lDYmhL+AhQlYNyfR2aWOjziOdBlliugV+EOTw==X02dl");

            // Only checks that some license is returned for the key; none of its fields are
            // examined.
            assertTrue(licenseRepository.getPluginLicense(plugin.getKey()).isDefined());
        }
        finally
        {
            // Removal in finally runs even when the assertion fails, so the next test using the
            // same plugin key starts with no stored license.
            licenseRepository.removePluginLicense(plugin.getKey());
        }
    }

    private void verifyPluginLicenseCorrectlyReturnsEvaluationStatus(Option<Product> product, TestPlugins plugin)
    {
        for (Product p : product) assumeProductIs(p);

        try
        {
            licenseRepository.setPluginLicense(plugin.getKey(),
                    // Evaluation license
                    "AAABCQ0ODAoPeNpdj0FPg0AQhe/7KzbxZkLDUki0yR6KEGtsC6lQTW9TnOJGmCW7C9p/by02MT3O9\n"
                    + "/K+vLkpeuQrOHL/jotoNhWz0Od5UvDAFwHrmr5WZCe3k3Xf7tFkhxjavdYbbLXDeY3krAwilqCtj\n"
                    + "Oqc0iQLtI43qkKyyA/a8FHC33HARndoLLvISnu6ZMQeDMJvNwGHMhAi8PzQExFLB2j6cyKd6fHfH\n"
                    + "KicGnCkK1DkkIAqTL87ZY5nTT5dsMzUQMqOhrlrwFoFxF7QDGieEhk/3hfeW7kNvefdbuHFvnhly\n"
                    + "3H5KS3pk/QXXciV+48Wxw7X0KJM0m26zPJ0w/LeVB9g8fqbHyijeqQwLQIVAIU1AUhunO+zLocHK\n"
                    + "3v/8lDYmhL+AhQlYNyfR2aWOjziOdBlliugV+EOTw==X02dl");

            // get() is called without an isDefined check, so this helper presupposes the license
            // was stored and can be read back.
            assertTrue(licenseRepository.getPluginLicense(plugin.getKey()).get().isEvaluation());
        }
        finally
        {
            licenseRepository.removePluginLicense(plugin.getKey());
        }
    }

    private void verifyPluginLicenseCorrectlyReturnsUserCount(Product product, TestPlugins plugin, Option<Integer> edition)
    {
        // Called directly rather than in a loop because product is required here, not optional.
        assumeProductIs(product);

        try
        {
            licenseRepository.setPluginLicense(plugin.getKey(),
                    // Evaluation license
                    "AAABCQ0ODAoPeNpdj0FPg0AQhe/7KzbxZkLDUki0yR6KEGtsC6lQTW9TnOJGmCW7C9p/by02MT3O9\n"
                    + "/K+vLkpeuQrOHL/jotoNhWz0Od5UvDAFwHrmr5WZCe3k3Xf7tFkhxjavdYbbLXDeY3krAwilqCtj\n"
                    + "Oqc0iQLtI43qkKyyA/a8FHC33HARndoLLvISnu6ZMQeDMJvNwGHMhAi8PzQExFLB2j6cyKd6fHfH\n"
                    + "KicGnCkK1DkkIAqTL87ZY5nTT5dsMzUQMqOhrlrwFoFxF7QDGieEhk/3hfeW7kNvefdbuHFvnhly\n"
                    + "3H5KS3pk/QXXciV+48Wxw7X0KJM0m26zPJ0w/LeVB9g8fqbHyijeqQwLQIVAIU1AUhunO+zLocHK\n"
                    + "3v/8lDYmhL+AhQlYNyfR2aWOjziOdBlliugV+EOTw==X02dl");

            // The expected value and getEdition() are compared as whole Options, so a result of
            // none() does not equal some(5).
            assertEquals(edition, licenseRepository.getPluginLicense(plugin.getKey()).get().getEdition());
        }
        finally
        {
            licenseRepository.removePluginLicense(plugin.getKey());
        }
    }

    private void verifyPluginLicenseReturnsCorrectLicenseExpiryDateForExpiredLicenses(Option<Product> product, TestPlugins plugin)
    {
        for (Product p : product) assumeProductIs(p);

        try
        {
            licenseRepository.setPluginLicense(plugin.getKey(),
                    // Expired license
                    "AAABDg0ODAoPeNptj1FLwzAUhd/zKwK+CRlJaUUHeVhtUXFby9ZO2dtdvavBNilJWu2/d1oHIsJ9u\n"
                    + "edwv3vORdEjXcFI+TUV0VyE8/CK5klBAy4C0jV9rbSbXc7WfXtAmx1jaA/GbLA1Hhc1au9kEJEEX\n"
                    + "WVV55XRskDnaaMq1A7p0Vg6QegLDtiYDq0jZ1jpTpuMyK1F+LpNwKMMhAgYD5mISDpA03870tsef\n"
                    + "8WByqsBJ3UFSnvUoCtMPzplxwnDOWdcnIZktgat3ARa+AacU6DJFu2A9iGR8d1NwZ7LXcge9/t7F\n"
                    + "nPxRJZTgZNb6jdt3vVZ+f/Fj1mMHa6hRZmku3SZ5emG5L2tXsHh326fDB980TAsAhQPvxVPw6jIy\n"
                    + "KmrIjfGl/LkyAPlqAIUP4GP4n0+/7FIHn0jWcmAy+ZyTLo=X02dp");

            // Reads the license expiry date as an Option; the expired license string is also used
            // by the maintenance helper below.
            Option<DateTime> expiryDate = licenseRepository.getPluginLicense(plugin.getKey()).get().getExpiryDate();
            // Checked first so an absent date fails the test; the loop below would otherwise run
            // zero times and pass silently.
            assertTrue(expiryDate.isDefined());

            for (DateTime ed : expiryDate)
            {
                // withZone(UTC) converts the returned instant into the constant's zone; Joda
                // DateTime equality also compares chronology and zone, so the same instant in
                // another zone would not be equal.
                assertEquals(LICENSE_EXPIRY_DATE, ed.withZone(DateTimeZone.UTC));
            }
        }
        finally
        {
            licenseRepository.removePluginLicense(plugin.getKey());
        }
    }

    private void verifyPluginLicenseReturnsCorrectMaintenanceExpiryDateForExpiredLicenses(Option<Product> product, TestPlugins plugin)
    {
        for (Product p : product) assumeProductIs(p);

        try
        {
            licenseRepository.setPluginLicense(plugin.getKey(),
                    // Expired license
                    "AAABDg0ODAoPeNptj1FLwzAUhd/zKwK+CRlJaUUHeVhtUXFby9ZO2dtdvavBNilJWu2/d1oHIsJ9u\n"
                    + "edwv3vORdEjXcFI+TUV0VyE8/CK5klBAy4C0jV9rbSbXc7WfXtAmx1jaA/GbLA1Hhc1au9kEJEEX\n"
                    + "WVV55XRskDnaaMq1A7p0Vg6QegLDtiYDq0jZ1jpTpuMyK1F+LpNwKMMhAgYD5mISDpA03870tsef\n"
                    + "8WByqsBJ3UFSnvUoCtMPzplxwnDOWdcnIZktgat3ARa+AacU6DJFu2A9iGR8d1NwZ7LXcge9/t7F\n"
                    + "nPxRJZTgZNb6jdt3vVZ+f/Fj1mMHa6hRZmku3SZ5emG5L2tXsHh326fDB980TAsAhQPvxVPw6jIy\n"
                    + "KmrIjfGl/LkyAPlqAIUP4GP4n0+/7FIHn0jWcmAy+ZyTLo=X02dp");

            // Same flow as the license-expiry helper, but reads getMaintenanceExpiryDate from the
            // same stored license.
            Option<DateTime> maintenanceExpiryDate = licenseRepository.getPluginLicense(plugin.getKey()).get().getMaintenanceExpiryDate();
            assertTrue(maintenanceExpiryDate.isDefined());

            for (DateTime ed : maintenanceExpiryDate)
            {
                // The same constant is expected here, so license expiry and maintenance expiry
                // must be the same instant for this license string.
                assertEquals(LICENSE_EXPIRY_DATE, ed.withZone(DateTimeZone.UTC));
            }
        }
        finally
        {
            licenseRepository.removePluginLicense(plugin.getKey());
        }
    }

    private void verifyPluginLicenseReturnsCorrectValidityForMaintenanceExpirationDateInPast(Option<Product> product, TestPlugins plugin)
    {
        for (Product p : product) assumeProductIs(p);

        try
        {
            // This helper stores no plugin license; it only replaces the host license, so the
            // PluginLicense read below is whatever the repository reports for the key under that
            // host license.
            setHostLicense(
                    // host license with a maintenance expiry date in the past
                    "AAABrQ0ODAoPeNp1Uk1vozAUvPtXWNrbSkQ46UrdSBySwDbpB0UJaatqLw48Eu86NvIzafn3RRBUU\n"
                    + "6VHhvHMvHnvxzPk9IHX1GeUsemYTX9d0yRM6dhnE7Ljx53Wo3uRgUKIcmGFVkEUp9E6Wa82ESkEH\n"
                    + "qCGnpHWJQR/Giyq4e+UhnACqUswJK6OOzCPxRbBYMD8XrnH5+3nvc64nO1BWQw8RkpZ7YXC0c8Rz\n"
                    + "6w4QWBNBSTTqhgASWWyA0cIuYVgzNjE8688/5o4mWJ+hCCNNukqvunx6L0Upm4fJZNlH8gV3oA5g\n"
                    + "VmFwfzmd+q9bJ+uvLvX16U399nz5QHWcNQWzhMw8k8YPqjmdrWe0UhZMKUROKyoncslLxpAVqCyC\n"
                    + "7zediErbNRinQMG37SaSK7aPofbbD06xneR3PwXlp+ZKhM7Odz+4gwOhB64aBwUb2Zxa/eXBC3Hw\n"
                    + "3C/Rr/lXyQbZKB3/tusZqv+K/2myKPZcyWQtxlnVnJEwdVnRNdhYaDlfT2Yztll9uftYiFgZkTZG\n"
                    + "qWAlsouDC20od3J0rxPil2H7vvoxGXV5Sy4RCAfGMY/tTAtAhUAix5MwS/HWun6sVMnR1WoFKO7c\n"
                    + "a8CFHzfKlY4N7ywUpc8se7D2uUv6smjX02kk");

            // get() presupposes the repository returns a license for the key even though nothing
            // was stored for it in this helper.
            PluginLicense pluginLicense = licenseRepository.getPluginLicense(plugin.getKey()).get();

            // Even with a past maintenance expiry on the host license, the plugin license must
            // report itself as valid.
            assertTrue(pluginLicense.isValid());
            // getError must be none() as well, so validity here means both a true isValid and no
            // error present.
            assertEquals(none(), pluginLicense.getError());
        }
        finally
        {
            // Restores the host license captured in getOriginalHostLicense, replacing the one this
            // helper set.
            setOriginalHostLicense();
        }
    }
}
