/*
 * Integration tests that check how PluginLicenseRepository resolves plugin licenses after the host
 * application's license is replaced with fixed encoded strings. Each test installs a host license
 * through setHostLicense, then reads back through getPluginLicense or getPluginLicenses and
 * asserts presence, validity, evaluation flag, edition or dates. The host license is shared state
 * for the whole class: it is saved once before any test and written back once after all of them,
 * so a changed license is left in place from one test to the next. One helper also stores a plugin
 * license directly in the repository and deletes it in a finally block, so that license never
 * reaches later tests.
 */
package it.com.tormevex.upm.test.wired.wiredtests.ondemand;

import com.atlassian.plugins.osgi.test.AtlassianPluginsTestRunner;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.license.internal.PluginLicenseRepository;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.wired.license.WiredTestHostLicenseManager;

import it.com.tormevex.upm.test.wired.wiredtests.AbstractWiredTest;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.upm.test.TestPlugins.BONFIRE;
import static com.atlassian.upm.test.TestPlugins.GREENHOPPER;
import static com.atlassian.upm.test.TestPlugins.TEAM_CALENDARS;
import static com.google.common.base.Preconditions.checkNotNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Tests license-related functionality that is only applicable to OnDemand.
 */
@RunWith(AtlassianPluginsTestRunner.class)
public class OnDemandLicenseWiredTest extends AbstractWiredTest
{
    /**
     * Key that the third-party tests look up; each passes it with an expectation of true or false,
     * depending on the host license string supplied.
     */
    private static final String THIRD_PARTY_PLUGIN_KEY = "thirdpartyplugin";

    /**
     * Repository under test: every assertion reads through it, and
     * verifyPluginDoesNotUseUpmApiPluginLicense also writes to it and removes from it.
     */
    private final PluginLicenseRepository licenseRepository;
    /**
     * Host license present before the class ran; it stays null until getOriginalHostLicense runs
     * and is read back by setOriginalHostLicense.
     */
    private String originalHostLicense;

    public OnDemandLicenseWiredTest(ApplicationProperties applicationProperties,
                                    WiredTestHostLicenseManager hostLicenseManager,
                                    PluginLicenseRepository licenseRepository)
    {
        super(applicationProperties, hostLicenseManager);
        // A null repository fails here with the message "licenseRepository" when the class is
        // built, not later inside a test.
        this.licenseRepository = checkNotNull(licenseRepository, "licenseRepository");
    }

    @BeforeClass
    public void getOriginalHostLicense()
    {
        // This must run before any test calls setHostLicense, or the saved value would be a test's
        // license rather than the one to restore.
        originalHostLicense = getHostLicense();
    }

    @AfterClass
    public void setOriginalHostLicense()
    {
        // Writes the saved string back once after all tests, undoing whatever host license the
        // last test installed.
        setHostLicense(originalHostLicense);
    }

    @Before
    public void environmentPrecondition()
    {
        // Runs before every test, including the third-party tests, which add a further product
        // check of their own.
        assumeOnDemand();
    }

    @Test
    public void testGreenhopperIsLicensedWhenHostLicenseContainsGreenhopperLicense()
    {
        // Passes only if the Option returned by getPluginLicenseFromHostLicense is defined and its
        // license reports isValid; get() is called without checking first.
        verifyHostLicenseContainsPluginLicense(Product.JIRA, GREENHOPPER);
    }

    @Test
    public void testBonfireIsLicensedWhenHostLicenseContainsBonfireLicense()
    {
        verifyHostLicenseContainsPluginLicense(Product.JIRA, BONFIRE);
    }

    @Test
    public void testTeamCalendarsIsLicensedWhenHostLicenseContainsTeamCalendarsLicense()
    {
        verifyHostLicenseContainsPluginLicense(Product.CONFLUENCE, TEAM_CALENDARS);
    }

    @Test
    public void testGreenhopperIgnoresValidUpmApiPluginLicenseAndInsteadUsesMissingLicenseEmbeddedInHostLicense()
    {
        // The rule that the host license wins over a stored plugin license is checked per plugin,
        // each on its own host product.
        verifyPluginDoesNotUseUpmApiPluginLicense(Product.JIRA, GREENHOPPER);
    }

    @Test
    public void testBonfireIgnoresValidUpmApiPluginLicenseAndInsteadUsesMissingLicenseEmbeddedInHostLicense()
    {
        verifyPluginDoesNotUseUpmApiPluginLicense(Product.JIRA, BONFIRE);
    }

    @Test
    public void testTeamCalendarsIgnoresValidUpmApiPluginLicenseAndInsteadUsesMissingLicenseEmbeddedInHostLicense()
    {
        verifyPluginDoesNotUseUpmApiPluginLicense(Product.CONFLUENCE, TEAM_CALENDARS);
    }

    @Test
    public void testBonfireLicenseCorrectlyReturnsEvaluationStatus()
    {
        // All three evaluation tests read the same fixed host license installed in
        // getPluginLicenseFromHostLicense, so that one string must mark each plugin as an
        // evaluation.
        assertTrue(getPluginLicenseFromHostLicense(Product.JIRA, BONFIRE).get().isEvaluation());
    }

    @Test
    public void testGreenhopperLicenseCorrectlyReturnsEvaluationStatus()
    {
        assertTrue(getPluginLicenseFromHostLicense(Product.JIRA, GREENHOPPER).get().isEvaluation());
    }

    @Test
    public void testTeamCalendarsLicenseCorrectlyReturnsEvaluationStatus()
    {
        assertTrue(getPluginLicenseFromHostLicense(Product.CONFLUENCE, TEAM_CALENDARS).get().isEvaluation());
    }

    @Test
    public void testBonfireLicenseCorrectlyReturnsUserCount()
    {
        // getEdition is compared with Option.some(25), so the edition value is the user count the
        // test name refers to; all three plugins expect 25 from the same host license.
        assertEquals(Option.some(25), getPluginLicenseFromHostLicense(Product.JIRA, BONFIRE).get().getEdition());
    }

    @Test
    public void testGreenhopperLicenseCorrectlyReturnsUserCount()
    {
        assertEquals(Option.some(25), getPluginLicenseFromHostLicense(Product.JIRA, GREENHOPPER).get().getEdition());
    }

    @Test
    public void testTeamCalendarsLicenseCorrectlyReturnsUserCount()
    {
        assertEquals(Option.some(25), getPluginLicenseFromHostLicense(Product.CONFLUENCE, TEAM_CALENDARS).get().getEdition());
    }

    @Test
    public void testEmbeddedBonfireLicenseHasNoExpiryDate()
    {
        // The expiry date must be absent here, while the subscription-end tests below require a
        // defined end date from the same license.
        assertEquals(Option.none(DateTime.class), getPluginLicenseFromHostLicense(Product.JIRA, BONFIRE).get().getExpiryDate());
    }

    @Test
    public void testEmbeddedGreenhopperLicenseHasNoExpiryDate()
    {
        assertEquals(Option.none(DateTime.class), getPluginLicenseFromHostLicense(Product.JIRA, GREENHOPPER).get().getExpiryDate());
    }

    @Test
    public void testEmbeddedTeamCalendarsLicenseHasNoExpiryDate()
    {
        assertEquals(Option.none(DateTime.class), getPluginLicenseFromHostLicense(Product.CONFLUENCE, TEAM_CALENDARS).get().getExpiryDate());
    }

    @Test
    public void testEmbeddedBonfireLicenseHasSubscriptionEndDate()
    {
        // Only isDefined is checked, so any end date passes; the tests do not pin its value.
        assertTrue(getPluginLicenseFromHostLicense(Product.JIRA, BONFIRE).get().getSubscriptionEndDate().isDefined());
    }

    @Test
    public void testEmbeddedGreenhopperLicenseHasSubscriptionEndDate()
    {
        assertTrue(getPluginLicenseFromHostLicense(Product.JIRA, GREENHOPPER).get().getSubscriptionEndDate().isDefined());
    }

    @Test
    public void testEmbeddedTeamCalendarsLicenseHasSubscriptionEndDate()
    {
        assertTrue(getPluginLicenseFromHostLicense(Product.CONFLUENCE, TEAM_CALENDARS).get().getSubscriptionEndDate().isDefined());
    }

    @Test
    public void testEmbeddedBonfireLicenseHasNoMaintenanceExpiryDate()
    {
        // Like the expiry date, the maintenance expiry must be none for an embedded license.
        assertEquals(Option.none(DateTime.class), getPluginLicenseFromHostLicense(Product.JIRA, BONFIRE).get().getMaintenanceExpiryDate());
    }

    @Test
    public void testEmbeddedGreenhopperLicenseHasNoMaintenanceExpiryDate()
    {
        assertEquals(Option.none(DateTime.class), getPluginLicenseFromHostLicense(Product.JIRA, GREENHOPPER).get().getMaintenanceExpiryDate());
    }

    @Test
    public void testEmbeddedTeamCalendarsLicenseHasNoMaintenanceExpiryDate()
    {
        assertEquals(Option.none(DateTime.class), getPluginLicenseFromHostLicense(Product.CONFLUENCE, TEAM_CALENDARS).get().getMaintenanceExpiryDate());
    }

    @Test
    public void testThirdPartyPluginLicenseEmbeddedInHostOnDemandLicenseCanBeAccessed()
    {
        // The first argument is an encoded host license; true means the key must resolve through
        // getPluginLicense once that license is installed.
        assertEmbeddedLicenseForPluginKeyIsFoundByGetPluginLicense("AAACEQ0ODAoPeNqNVMuSmkAU3fMVXZU1U7SPxLGKhQ8cTWYYSzBJTWXTwFU7abqpfmj8+yDoSAetZ\n" +
                "MGCy7n3nHP7NB9mkqIZJKjTQdgb9vpDPEDLKEYdD3edCOQe5GLqj58eY/f7+mvP/fL2NnfHHv7mP\n" +
                "NMUuIL4WEBIcvDjIIoX4ZMTBaFfPm7f85xUikP20ED6k1PlxxBNYQ9MFCCdVPDNA0k13YOvpYGyy\n" +
                "aQ0YWAVzzOC3wWVxynR4C+78yvUpqiLFoveUZkVROpjwcyWcmv4TyqJVVgame5Iiy40eQLydbNWI\n" +
                "JXvYmcKKpW00FRwPwalEat1oI2QqCZC2UWDcoI9YYZU6IqmJSqWlLCAZ++ML4RyDZzwtGX9tDbLd\n" +
                "llgBkqkZXwioWKsGjsYd10Pu12v7r8YmjCjNMhQZKB8r62Lm3wuSkRWO8ee80yUfhEZ3VDIfNz9i\n" +
                "Pv9wSc8ePR6juAZ5IRntceE5IkQ70zj6vVZpISNtsB1tcYzps1y/tC0WQ9AQbkWWUiqbLd2Q5DRa\n" +
                "tlBGAer5WoRBfVRt4lajm29K8iFhrNgfI3dXcX/aD/dCjvyp0p72oaqHRxv8VQ+7tu8NDZJbkpbM\n" +
                "sKrM3iVW8KpqtM50owoRQl3IpNcI968ieVfYc1/cXHgdZT+Y6cjo8tVcDhYem7du7/D2nRbpeDzY\n" +
                "jW6l4GL9yZ+VtaCo437A9RpyXQwLAIUJEZ5PnXIh92gBG//5ibda5u94oECFBnjuC+2V8hlX/W5B\n" +
                "Nr0KlNjJEVeX02os" , THIRD_PARTY_PLUGIN_KEY, true);
    }

    @Test
    public void testThirdPartyPluginLicenseEmbeddedAsWildcardedLicenseInHostOnDemandLicenseCanBeAccessed()
    {
        // Same expectation as above, with a different host license string that the test name calls
        // a wildcarded embedding.
        assertEmbeddedLicenseForPluginKeyIsFoundByGetPluginLicense("AAACCg0ODAoPeNp1U8uO2jAU3ecrInVXKcjmMRqQsuDhGWiZDCKhrUbdOMkF3CZ25AcMf9+Q8IgLL\n" +
                "LLI9bnn3nN8/CXaGvcFYreNXfw8QGiAeu4ijNw2wh0nBLkDOZv4o9d+5P1a/eh63z8+pt4I4Z/On\n" +
                "CXAFUSHAgKagx+RMJoFr05IAr/8vB5CTiLFPm01kP74WPk9cCewg0wUIJ1E8HWLJprtwNfSQNlkE\n" +
                "hZnYBVPHOSzYPIwoRr8RWd6hdoj6qI15Q+T1CJcGJls6Q1jkZkN46r1tcVNPhVKQ7pSIJWPkROYP\n" +
                "Ab5vq4LHm6AI8loRnh64ZmASiQrNBPcj0BpN6s3dNdCunWfm563Uw7Z0czQCl1td2UeGi2WwGFfH\n" +
                "7xRxjVwypMbL44+Wj6UhcxAibScGEuoBlWNbYw7HsJeu1/3nyWOM1NKl4FIQfnImVOl30TK1gxSH\n" +
                "3eecLf/3EW93hN2BE8hpzyt14tpHgtxoRlVv3OR0Gy4Aa4r106YW39PB00NNYFLSs2ykEzZUq4uN\n" +
                "W/WpiEpq2wlQUSWi+UsJHUWbsdfwvRwM1vWEnKh4aQLn7JuB/lYuWVbM7WFw7051WaPFz833lFrr\n" +
                "7bIKK+8fpcbypmqkzXUGVWKUe6EJr7Gs/m+yre+4n+52PM6Dw+tuPeU/k9UU011m99my+Gjuzxra\n" +
                "+Jfyho52Lh//5qpzTAtAhUAj8L7xWFb4yfemMFIqVBg6p3ZzS8CFDVulZlFOu+THivlIbkZbjF76\n" +
                "WhHX02ok" , THIRD_PARTY_PLUGIN_KEY, true);
    }

    @Test
    public void testThirdPartyPluginLicenseNotEmbeddedInHostOnDemandLicenseCannotBeAccessed()
    {
        // False: with this string installed the key must not resolve. It is the same string that
        // verifyPluginDoesNotUseUpmApiPluginLicense installs.
        assertEmbeddedLicenseForPluginKeyIsFoundByGetPluginLicense("AAAB6A0ODAoPeNqFU01zmzAQvetXaKZnMsjYTuoZDv7AsVuHeAxOO5leBCyOWiExknDif18MpobYn\n" +
                        "h44sLx97+3u48tcMTyHCPd6mNij/mDUH+J1EOKeTRwUgNqDWs7cyePX0Pq5felb319fF9bEJj/Qi\n" +
                        "sUgNISHHHyagRt6Qbj0H1Hg+W75WAPbRrGS78ldC+lOj5VfIzyDPXCZg0KxFOkdjQ3bg2tUAWVTE\n" +
                        "bOIQ6d44vA+cqYOM2rAXTuLM7QrURc7Kr+Zoh3CdaHiN3rB6BdZBOo53WpQ2rUImoGOFcsNk8INQ\n" +
                        "RvMaymcSoVzXuyYwEkjo5G3p7ygFbqSeaJMGBBUxBfej3N3fJcFXkCJ7DifKqj4qsYeIY5lE8ux6\n" +
                        "/7G7pQX2oDyZQLatdGKavMkE5YySFziDMlg8HDfH94/OEiKBDIqktpeRLNIyn80k+p1JWPKxzsQp\n" +
                        "trACSOKbCFLkaReDbGbD+0ZagLslTOrXDF95Qj/4/ESVq3P80Nvs94sA+985pu93QE2kEkDpwnIK\n" +
                        "YXdiB0rl2wp029wuKZTWb/tsGlsi1y1tuZUVFt9VjsqmK6jMjacas2oQEERnfPWTn75F27FHyHfR\n" +
                        "X35m6u4FvLP2WlPU93t23IzvnW1ZrY2fl7WvEMX9xehfIVnMCwCFH9Yn3cs0R3pWTCBpjubj4Xvx\n" +
                        "wEEAhRz86WtuNX5zPh8CyTxW8+58ZEB0Q==X02n7" , THIRD_PARTY_PLUGIN_KEY, false);
    }

    @Test
    public void testThirdPartyPluginLicenseIsIncludedInGetPluginLicensesWhenEmbeddedInHostLicense()
    {
        // Same host license string as the single-lookup test that expects the key to be found, but
        // checked through the bulk listing.
        assertEmbeddedLicenseForPluginKeyIsFoundByGetPluginLicenses("AAACEQ0ODAoPeNqNVMuSmkAU3fMVXZU1U7SPxLGKhQ8cTWYYSzBJTWXTwFU7abqpfmj8+yDoSAetZ\n" +
                "MGCy7n3nHP7NB9mkqIZJKjTQdgb9vpDPEDLKEYdD3edCOQe5GLqj58eY/f7+mvP/fL2NnfHHv7mP\n" +
                "NMUuIL4WEBIcvDjIIoX4ZMTBaFfPm7f85xUikP20ED6k1PlxxBNYQ9MFCCdVPDNA0k13YOvpYGyy\n" +
                "aQ0YWAVzzOC3wWVxynR4C+78yvUpqiLFoveUZkVROpjwcyWcmv4TyqJVVgame5Iiy40eQLydbNWI\n" +
                "JXvYmcKKpW00FRwPwalEat1oI2QqCZC2UWDcoI9YYZU6IqmJSqWlLCAZ++ML4RyDZzwtGX9tDbLd\n" +
                "llgBkqkZXwioWKsGjsYd10Pu12v7r8YmjCjNMhQZKB8r62Lm3wuSkRWO8ee80yUfhEZ3VDIfNz9i\n" +
                "Pv9wSc8ePR6juAZ5IRntceE5IkQ70zj6vVZpISNtsB1tcYzps1y/tC0WQ9AQbkWWUiqbLd2Q5DRa\n" +
                "tlBGAer5WoRBfVRt4lajm29K8iFhrNgfI3dXcX/aD/dCjvyp0p72oaqHRxv8VQ+7tu8NDZJbkpbM\n" +
                "sKrM3iVW8KpqtM50owoRQl3IpNcI968ieVfYc1/cXHgdZT+Y6cjo8tVcDhYem7du7/D2nRbpeDzY\n" +
                "jW6l4GL9yZ+VtaCo437A9RpyXQwLAIUJEZ5PnXIh92gBG//5ibda5u94oECFBnjuC+2V8hlX/W5B\n" +
                "Nr0KlNjJEVeX02os" , THIRD_PARTY_PLUGIN_KEY, true);
    }

    @Test
    public void testThirdPartyPluginLicenseIsNotIncludedInGetPluginLicensesWhenNotEmbeddedInHostLicense()
    {
        // Same string as the single-lookup test that expects no license, now checked against the
        // bulk listing.
        assertEmbeddedLicenseForPluginKeyIsFoundByGetPluginLicenses("AAAB6A0ODAoPeNqFU01zmzAQvetXaKZnMsjYTuoZDv7AsVuHeAxOO5leBCyOWiExknDif18MpobYn\n" +
                "h44sLx97+3u48tcMTyHCPd6mNij/mDUH+J1EOKeTRwUgNqDWs7cyePX0Pq5felb319fF9bEJj/Qi\n" +
                "sUgNISHHHyagRt6Qbj0H1Hg+W75WAPbRrGS78ldC+lOj5VfIzyDPXCZg0KxFOkdjQ3bg2tUAWVTE\n" +
                "bOIQ6d44vA+cqYOM2rAXTuLM7QrURc7Kr+Zoh3CdaHiN3rB6BdZBOo53WpQ2rUImoGOFcsNk8INQ\n" +
                "RvMaymcSoVzXuyYwEkjo5G3p7ygFbqSeaJMGBBUxBfej3N3fJcFXkCJ7DifKqj4qsYeIY5lE8ux6\n" +
                "/7G7pQX2oDyZQLatdGKavMkE5YySFziDMlg8HDfH94/OEiKBDIqktpeRLNIyn80k+p1JWPKxzsQp\n" +
                "trACSOKbCFLkaReDbGbD+0ZagLslTOrXDF95Qj/4/ESVq3P80Nvs94sA+985pu93QE2kEkDpwnIK\n" +
                "YXdiB0rl2wp029wuKZTWb/tsGlsi1y1tuZUVFt9VjsqmK6jMjacas2oQEERnfPWTn75F27FHyHfR\n" +
                "X35m6u4FvLP2WlPU93t23IzvnW1ZrY2fl7WvEMX9xehfIVnMCwCFH9Yn3cs0R3pWTCBpjubj4Xvx\n" +
                "wEEAhRz86WtuNX5zPh8CyTxW8+58ZEB0Q==X02n7" , THIRD_PARTY_PLUGIN_KEY, false);
    }

    /**
     * Compares isDefined with expected instead of asserting one fixed way, so one helper covers
     * both outcomes; with expected false it passes only when getPluginLicense returns none.
     */
    private void assertEmbeddedLicenseForPluginKeyIsFoundByGetPluginLicense(String hostLicense, String pluginKey, boolean expected)
    {
        // This check comes before setHostLicense, so a run on Product.FISHEYE leaves the host
        // license untouched.
        assumeProductIsNot(Product.FISHEYE);
        setHostLicense(hostLicense);
        // A failure gives no message here; the listing variant below prints what it found.
        assertTrue(licenseRepository.getPluginLicense(pluginKey).isDefined() == expected);
    }

    private void assertEmbeddedLicenseForPluginKeyIsFoundByGetPluginLicenses(String hostLicense, String pluginKey, boolean expected)
    {
        assumeProductIsNot(Product.FISHEYE);

        setHostLicense(hostLicense);
        // Reads the listing once, after the new host license is in place; earlier results are not
        // reused.
        Iterable<PluginLicense> licenses = licenseRepository.getPluginLicenses();
        boolean found = false;
        // Linear scan that stops at the first entry whose plugin key equals the requested one; an
        // empty listing leaves found false, which passes only when expected is false.
        for(PluginLicense license : licenses)
        {
            // Calls equals on each license's key with the requested key as argument, so a null
            // pluginKey argument never matches.
            if(license.getPluginKey().equals(pluginKey))
            {
                found = true;
                break;
            }
        }
        // The message concatenates the iterable, so a failure shows the licenses that were
        // returned.
        assertTrue("Found licenses: " + licenses, found == expected);
    }

    /**
     * Checks the host product, installs one fixed host license and returns the repository's Option
     * for the plugin's key. Every per-plugin attribute test goes through here, so changing this
     * string changes the outcome of all of them; callers call get() on the result without checking
     * it.
     */
    private Option<PluginLicense> getPluginLicenseFromHostLicense(Product host, TestPlugins plugin)
    {
        // Runs before setHostLicense, so a host that fails this check never has its license
        // replaced.
        assumeProductIs(host);
        setHostLicense("AAACSQ0ODAoPeNqFVE2P2jAQvftXROo5KIZlaZFy4CMstLssIqGtVpUqJxnAbWJHtgPl39frEJoPo\n" +
                "AdcJjNv3rx54w8zQa0ZhFa3a2Fn+PA4xANr5QdW18E95IM4gFhM3fHTp8D+vvn6YH95e5vbYwd/Q\n" +
                "8+0AiYhOGWwJCm4gecHi+UT8r2lqz+77zgoEvwYdyqZ7uQ98mNoTeEACc9AoIizbYdEih7AVSIHp\n" +
                "ICkPyOSAIuJkJ1AUJJ4LJ4SBe6qN9egeUTDBO4VLfM0BPG6HZM05HwNKVcw2gFT0sUlc+9PRsXpA\n" +
                "htqHlTA/dJL7/pMRbA2VoPQKFcai8GxoPuLClLjX3ZvTbsTAGzPM43ZYXk651JBvJEgpNvto1Uuo\n" +
                "j1pzVLOUOTZGE1BRoJminLmBiCVlRT8rS0XVpbkO8qsuOQua01bjEqq1+i3GVahSuFjaoh4y8Bbr\n" +
                "9YL30PegSQ5MVGD90IoU8AIi5qjGbvU1NeBJAed2bZVqcMkyTUpseQxSNdBEwGmlwHtYtyzHWz3n\n" +
                "ObO2sM8E6leeEy3FGIX9x5xv/9xMBhg3EecxZASFp/1MOZpeOmZa+yzlfROqso07HEubxM4/6jOX\n" +
                "2BbntZLZILKugz1givKGye2G12MfpPDf+7k/fCrDikibbQtlXs4XetjmN0mXhZes+F1OeuMVwlhZ\n" +
                "g+vYkcYlYX7RiohUlLCkJ+H/27GwFQXVu165qjfyQ37zfiRFea7qdydd6v6q7ztpkuruhgHfF6sR\n" +
                "7f2X6pUzZ/pmHeq5/0FFTIrUDAsAhRyat4clL1aLcf90ONj56QyVtLefwIURvgqbl4sBreHvnyKv\n" +
                "7czf/4jUXM=X02rb");
        // Looked up by the TestPlugins constant's key, the same key the other helper uses for
        // setPluginLicense and removePluginLicense.
        return licenseRepository.getPluginLicense(plugin.getKey());
    }

    private void verifyHostLicenseContainsPluginLicense(Product host, TestPlugins plugin)
    {
        // Only validity is asserted here; the attribute tests cover the other fields of the same
        // license.
        assertTrue(getPluginLicenseFromHostLicense(host, plugin).get().isValid());
    }

    /**
     * Stores a plugin license directly in the repository for a plugin, while a host license is
     * installed under which that plugin must not resolve. The lookup must still come back empty,
     * which shows the repository's stored license is not used for this plugin.
     */
    private void verifyPluginDoesNotUseUpmApiPluginLicense(Product host, TestPlugins plugin)
    {
        // The check sits outside the try, so a mismatched host neither changes the host license
        // nor runs the cleanup in finally.
        assumeProductIs(host);
        try
        {
            // The host license string the third-party tests expect to give no license for their
            // key; here the plugin's key is also expected not to resolve under it.
            setHostLicense("AAAB6A0ODAoPeNqFU01zmzAQvetXaKZnMsjYTuoZDv7AsVuHeAxOO5leBCyOWiExknDif18MpobYn\n" +
                    "h44sLx97+3u48tcMTyHCPd6mNij/mDUH+J1EOKeTRwUgNqDWs7cyePX0Pq5felb319fF9bEJj/Qi\n" +
                    "sUgNISHHHyagRt6Qbj0H1Hg+W75WAPbRrGS78ldC+lOj5VfIzyDPXCZg0KxFOkdjQ3bg2tUAWVTE\n" +
                    "bOIQ6d44vA+cqYOM2rAXTuLM7QrURc7Kr+Zoh3CdaHiN3rB6BdZBOo53WpQ2rUImoGOFcsNk8INQ\n" +
                    "RvMaymcSoVzXuyYwEkjo5G3p7ygFbqSeaJMGBBUxBfej3N3fJcFXkCJ7DifKqj4qsYeIY5lE8ux6\n" +
                    "/7G7pQX2oDyZQLatdGKavMkE5YySFziDMlg8HDfH94/OEiKBDIqktpeRLNIyn80k+p1JWPKxzsQp\n" +
                    "trACSOKbCFLkaReDbGbD+0ZagLslTOrXDF95Qj/4/ESVq3P80Nvs94sA+985pu93QE2kEkDpwnIK\n" +
                    "YXdiB0rl2wp029wuKZTWb/tsGlsi1y1tuZUVFt9VjsqmK6jMjacas2oQEERnfPWTn75F27FHyHfR\n" +
                    "X35m6u4FvLP2WlPU93t23IzvnW1ZrY2fl7WvEMX9xehfIVnMCwCFH9Yn3cs0R3pWTCBpjubj4Xvx\n" +
                    "wEEAhRz86WtuNX5zPh8CyTxW8+58ZEB0Q==X02n7");

            // Stores a separate license for the same key through the repository; if lookup
            // honoured it, the assertion below would see a defined license.
            licenseRepository.setPluginLicense(plugin.getKey(),
                    "AAABCQ0ODAoPeNpdj0FPg0AQhe/7KzbxZkLDUki0yR6KEGtsC6lQTW9TnOJGmCW7C9p/by02MT3O9\n" +
                            "/K+vLkpeuQrOHL/jotoNhWz0Od5UvDAFwHrmr5WZCe3k3Xf7tFkhxjavdYbbLXDeY3krAwilqCtj\n" +
                            "Oqc0iQLtI43qkKyyA/a8FHC33HARndoLLvISnu6ZMQeDMJvNwGHMhAi8PzQExFLB2j6cyKd6fHfH\n" +
                            "KicGnCkK1DkkIAqTL87ZY5nTT5dsMzUQMqOhrlrwFoFxF7QDGieEhk/3hfeW7kNvefdbuHFvnhly\n" +
                            "3H5KS3pk/QXXciV+48Wxw7X0KJM0m26zPJ0w/LeVB9g8fqbHyijeqQwLQIVAIU1AUhunO+zLocHK\n" +
                            "3v/8lDYmhL+AhQlYNyfR2aWOjziOdBlliugV+EOTw==X02dl");

            // Must be none even with the stored license present, so lookup for this plugin depends
            // on the host license alone.
            assertFalse(licenseRepository.getPluginLicense(plugin.getKey()).isDefined());
        }
        finally
        {
            // Runs even when the assertion fails and removes the stored license, so the next test
            // starts without it; the host license stays as set until the class-level restore.
            licenseRepository.removePluginLicense(plugin.getKey());
        }
    }
}
