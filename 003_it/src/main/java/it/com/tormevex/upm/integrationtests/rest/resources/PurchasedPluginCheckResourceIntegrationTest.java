/*
 * Tests the purchased-plugin check against a fake MAC store, always for the MARKETPLACE test
 * plugin. Each test may first set a local license. It then seeds the fake MAC with a license
 * string through addFakeMacLicense and calls updatePurchasedPlugins with a user name and password.
 * Finally it checks the returned error or updated plugin keys, and sometimes the raw license the
 * plugin then holds. Class-level hooks install the plugin and strip its license once, and the
 * per-test hooks empty the fake MAC before and after every test, so seeded licenses never carry
 * from one test to the next.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.rest.representations.PurchasedPluginUpdateResultCollectionRepresentation;
import com.atlassian.upm.test.LicenseUtils;
import com.atlassian.upm.test.RestTester.NonUndoableStateChangingOperations;
import com.atlassian.upm.test.RestTester.NonUndoableTestTask;
import com.atlassian.upm.test.RestTester.StateChangingOperations;
import com.atlassian.upm.test.RestTester.UnsafeTestTask;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmResourceTestBase;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.emptyIterable;
import static org.hamcrest.Matchers.equalTo;

/**
 * The whole class is skipped in any test group whose name matches refapp*, so none of these tests
 * run there.
 */
@TestGroups(excludes = {"refapp*"})
public class PurchasedPluginCheckResourceIntegrationTest
    extends UpmResourceTestBase
{
    // Credentials passed to updatePurchasedPlugins; MAC_USER is paired with MAC_PASSWORD in every
    // test except authErrorForBadCredentials, which pairs it with WRONG_PASSWORD.
    private static final String MAC_USER = "admin";
    private static final String MAC_PASSWORD = "admin";
    // Only has to differ from MAC_PASSWORD so that the credential check fails.
    private static final String WRONG_PASSWORD = "wrongpass";

    // Runs once before any test: the plugin must be installed before its license can be
    // force-removed, so the tests that expect no local license start from none.
    @BeforeClass
    public static void installPluginAndClearLicenses() throws Exception
    {
        asSysadmin.tester.runWithChanges(new UnsafeTestTask()
        {
            @Override
            public void run(StateChangingOperations ops) throws Exception
            {
                ops.installPluginsAndVerify(TestPlugins.MARKETPLACE);
                ops.forceRemoveLicense(TestPlugins.MARKETPLACE.getKey());
                // Called last, after both state changes, so it applies to the install and the
                // license removal alike.
                ops.clearUndoState();
            }
        });
    }

    // Runs once after all tests and mirrors the class setup: it uninstalls the plugin, then
    // force-removes any license still stored under its key, with the undo state cleared last.
    @AfterClass
    public static void uninstallPluginAndClearLicenses() throws Exception
    {
        asSysadmin.tester.runWithChanges(new UnsafeTestTask()
        {
            @Override
            public void run(StateChangingOperations ops) throws Exception
            {
                ops.uninstallPlugin(TestPlugins.MARKETPLACE);
                ops.forceRemoveLicense(TestPlugins.MARKETPLACE.getKey());
                ops.clearUndoState();
            }
        });
    }

    // Runs before each test and empties every license seeded into the fake MAC, so a test that
    // seeds nothing, such as nothingReturnedIfMacHasNoLicenses, sees an empty store.
    @Before
    public void resetFakeMac() throws Exception
    {
        asSysadmin.tester.runUnsafely(new NonUndoableTestTask()
        {
            @Override
            public void run(NonUndoableStateChangingOperations ops) throws Exception
            {
                ops.clearFakeMacLicenses();
            }
        });
    }

    // Repeats the reset after each test, so licenses seeded by a failed test are removed as well
    // as by the next test's setup.
    @After
    public void resetFakeMacAfter() throws Exception
    {
        resetFakeMac();
    }

    @Test
    public void authErrorForBadCredentials() throws Exception
    {
        asSysadmin.tester.runUnsafely(new NonUndoableTestTask()
        {
            @Override
            public void run(NonUndoableStateChangingOperations ops) throws Exception
            {
                // With the wrong password the result carries a message key in its error field
                // instead of a key list, and the test compares that exact string.
                PurchasedPluginUpdateResultCollectionRepresentation rep = ops.updatePurchasedPlugins(MAC_USER, WRONG_PASSWORD);
                assertThat(rep.getError(), equalTo("upm.purchased.addons.check.error.auth"));
            }
        });
    }

    @Test
    public void nothingReturnedIfMacHasNoLicenses() throws Exception
    {
        asSysadmin.tester.runUnsafely(new NonUndoableTestTask()
        {
            @Override
            public void run(NonUndoableStateChangingOperations ops) throws Exception
            {
                PurchasedPluginUpdateResultCollectionRepresentation rep = ops.updatePurchasedPlugins(MAC_USER, MAC_PASSWORD);
                // Nothing has been seeded since the reset, so the collection of updated plugin
                // keys must be empty.
                assertThat(rep.getUpdatedLicensePluginKeys(), emptyIterable());
            }
        });
    }

    @Test
    public void evalLicenseIsNotReturned() throws Exception
    {
        asSysadmin.tester.runUnsafely(new NonUndoableTestTask()
        {
            @Override
            public void run(NonUndoableStateChangingOperations ops) throws Exception
            {
                // The only seeding call with true as the third argument; the same license string
                // is set locally in licenseAddedIfMacHasUpgradedPluginLicense, where it is passed
                // with false.
                ops.addFakeMacLicense(TestPlugins.MARKETPLACE.getKey(),
                        "AAABCQ0ODAoPeNpdj0FPg0AQhe/7KzbxZkLDUki0yR6KEGtsC6lQTW9TnOJGmCW7C9p/by02MT3O9\n" +
                                "/K+vLkpeuQrOHL/jotoNhWz0Od5UvDAFwHrmr5WZCe3k3Xf7tFkhxjavdYbbLXDeY3krAwilqCtj\n" +
                                "Oqc0iQLtI43qkKyyA/a8FHC33HARndoLLvISnu6ZMQeDMJvNwGHMhAi8PzQExFLB2j6cyKd6fHfH\n" +
                                "KicGnCkK1DkkIAqTL87ZY5nTT5dsMzUQMqOhrlrwFoFxF7QDGieEhk/3hfeW7kNvefdbuHFvnhly\n" +
                                "3H5KS3pk/QXXciV+48Wxw7X0KJM0m26zPJ0w/LeVB9g8fqbHyijeqQwLQIVAIU1AUhunO+zLocHK\n" +
                                "3v/8lDYmhL+AhQlYNyfR2aWOjziOdBlliugV+EOTw==X02dl",
                        true, "me");
                PurchasedPluginUpdateResultCollectionRepresentation rep = ops.updatePurchasedPlugins(MAC_USER, MAC_PASSWORD);
                // Even though the fake MAC now holds a license for the plugin, the result must
                // list no keys.
                assertThat(rep.getUpdatedLicensePluginKeys(), emptyIterable());
            }
        });
    }

    @Test
    public void nothingReturnedIfMacHasSameLicenseWeHave() throws Exception
    {
        // Sets a local license before seeding, and the string is identical to the one seeded at
        // the next step, so both sides hold the same license.
        asSysadmin.ops.setLicense(TestPlugins.MARKETPLACE,
                "AAABHQ0ODAoPeNpdj1trwkAQhd/3Vyz0rRBJooIV9qGapZZaDRpt8W2Moy7dG3tJ9d83KoIUZh7mf\n" +
                "MM5nKfqGGmBNc0G7Qy76bCX03JZ0TzNeqRAXzthgzCaVegDlaJG7ZHujaNWxoPQdIcNSmPReTKLa\n" +
                "otuvl/59mJZSm4vvvPcuaMRqK0xC1Qm4OsBdfAs75OxQ7iEFBCQXZKTLE+yAeENyHglbA/S44Mh1\n" +
                "EE0yIKLSD5B6IAadI38ZIU7X33K7oTM3QG08DcLfgJlJdKxURb0mSz5jLWb9NOULNE16N4LNnp7q\n" +
                "ZLv1bqXfGw2k2SUZl9kemvd0pX+0eZX35WHtKilUCLg7s6qs8UZKGQFX/PpvOQLUkZXH8Hj/5p/x\n" +
                "saDFzAsAhQYDMFHgF4TybGxlKiwVLDfr+OO0wIUMmiwZH00W8V5iHHLP/Hdk7gegyw=X02ee");
        asSysadmin.tester.runUnsafely(new NonUndoableTestTask()
        {
            @Override
            public void run(NonUndoableStateChangingOperations ops) throws Exception
            {
                // Seeded with false, matching the local license set above character for character.
                ops.addFakeMacLicense(TestPlugins.MARKETPLACE.getKey(),
                        "AAABHQ0ODAoPeNpdj1trwkAQhd/3Vyz0rRBJooIV9qGapZZaDRpt8W2Moy7dG3tJ9d83KoIUZh7mf\n" +
                                "MM5nKfqGGmBNc0G7Qy76bCX03JZ0TzNeqRAXzthgzCaVegDlaJG7ZHujaNWxoPQdIcNSmPReTKLa\n" +
                                "otuvl/59mJZSm4vvvPcuaMRqK0xC1Qm4OsBdfAs75OxQ7iEFBCQXZKTLE+yAeENyHglbA/S44Mh1\n" +
                                "EE0yIKLSD5B6IAadI38ZIU7X33K7oTM3QG08DcLfgJlJdKxURb0mSz5jLWb9NOULNE16N4LNnp7q\n" +
                                "ZLv1bqXfGw2k2SUZl9kemvd0pX+0eZX35WHtKilUCLg7s6qs8UZKGQFX/PpvOQLUkZXH8Hj/5p/x\n" +
                                "saDFzAsAhQYDMFHgF4TybGxlKiwVLDfr+OO0wIUMmiwZH00W8V5iHHLP/Hdk7gegyw=X02ee",
                        false, "me");
                PurchasedPluginUpdateResultCollectionRepresentation rep = ops.updatePurchasedPlugins(MAC_USER, MAC_PASSWORD);
                // Because the seeded license equals the local one, the check must report no
                // updated keys.
                assertThat(rep.getUpdatedLicensePluginKeys(), emptyIterable());
            }
        });
    }

    @Test
    public void licenseAddedIfMacHasNewLicense() throws Exception
    {
        asSysadmin.tester.runUnsafely(new NonUndoableTestTask()
        {
            @Override
            public void run(NonUndoableStateChangingOperations ops) throws Exception
            {
                // Seeds the same string as the previous test, but this test sets no local license
                // first.
                ops.addFakeMacLicense(TestPlugins.MARKETPLACE.getKey(),
                        "AAABHQ0ODAoPeNpdj1trwkAQhd/3Vyz0rRBJooIV9qGapZZaDRpt8W2Moy7dG3tJ9d83KoIUZh7mf\n" +
                                "MM5nKfqGGmBNc0G7Qy76bCX03JZ0TzNeqRAXzthgzCaVegDlaJG7ZHujaNWxoPQdIcNSmPReTKLa\n" +
                                "otuvl/59mJZSm4vvvPcuaMRqK0xC1Qm4OsBdfAs75OxQ7iEFBCQXZKTLE+yAeENyHglbA/S44Mh1\n" +
                                "EE0yIKLSD5B6IAadI38ZIU7X33K7oTM3QG08DcLfgJlJdKxURb0mSz5jLWb9NOULNE16N4LNnp7q\n" +
                                "ZLv1bqXfGw2k2SUZl9kemvd0pX+0eZX35WHtKilUCLg7s6qs8UZKGQFX/PpvOQLUkZXH8Hj/5p/x\n" +
                                "saDFzAsAhQYDMFHgF4TybGxlKiwVLDfr+OO0wIUMmiwZH00W8V5iHHLP/Hdk7gegyw=X02ee",
                        false, "me");
                PurchasedPluginUpdateResultCollectionRepresentation rep = ops.updatePurchasedPlugins(MAC_USER, MAC_PASSWORD);
                // contains requires exactly one element, so the result must list the MARKETPLACE
                // key and nothing else.
                assertThat(rep.getUpdatedLicensePluginKeys(), contains(TestPlugins.MARKETPLACE.getKey()));
                // The license the plugin now stores must be the seeded string, compared through
                // LicenseUtils.equalsLicense instead of plain string equality.
                assertThat(asSysadmin.tester.getPluginLicense(TestPlugins.MARKETPLACE).getRawLicense(),
                        LicenseUtils.equalsLicense("AAABHQ0ODAoPeNpdj1trwkAQhd/3Vyz0rRBJooIV9qGapZZaDRpt8W2Moy7dG3tJ9d83KoIUZh7mf\n" +
                                "MM5nKfqGGmBNc0G7Qy76bCX03JZ0TzNeqRAXzthgzCaVegDlaJG7ZHujaNWxoPQdIcNSmPReTKLa\n" +
                                "otuvl/59mJZSm4vvvPcuaMRqK0xC1Qm4OsBdfAs75OxQ7iEFBCQXZKTLE+yAeENyHglbA/S44Mh1\n" +
                                "EE0yIKLSD5B6IAadI38ZIU7X33K7oTM3QG08DcLfgJlJdKxURb0mSz5jLWb9NOULNE16N4LNnp7q\n" +
                                "ZLv1bqXfGw2k2SUZl9kemvd0pX+0eZX35WHtKilUCLg7s6qs8UZKGQFX/PpvOQLUkZXH8Hj/5p/x\n" +
                                "saDFzAsAhQYDMFHgF4TybGxlKiwVLDfr+OO0wIUMmiwZH00W8V5iHHLP/Hdk7gegyw=X02ee"));
            }
        });
    }

    @Test
    public void licenseAddedIfMacHasUpgradedPluginLicense() throws Exception
    {
        // The local license set here is removed in the finally block, so it is cleared even when
        // an assertion or call below throws.
        try {
            asSysadmin.ops.setLicense(TestPlugins.MARKETPLACE,
                    "AAABCQ0ODAoPeNpdj0FPg0AQhe/7KzbxZkLDUki0yR6KEGtsC6lQTW9TnOJGmCW7C9p/by02MT3O9\n" +
                            "/K+vLkpeuQrOHL/jotoNhWz0Od5UvDAFwHrmr5WZCe3k3Xf7tFkhxjavdYbbLXDeY3krAwilqCtj\n" +
                            "Oqc0iQLtI43qkKyyA/a8FHC33HARndoLLvISnu6ZMQeDMJvNwGHMhAi8PzQExFLB2j6cyKd6fHfH\n" +
                            "KicGnCkK1DkkIAqTL87ZY5nTT5dsMzUQMqOhrlrwFoFxF7QDGieEhk/3hfeW7kNvefdbuHFvnhly\n" +
                            "3H5KS3pk/QXXciV+48Wxw7X0KJM0m26zPJ0w/LeVB9g8fqbHyijeqQwLQIVAIU1AUhunO+zLocHK\n" +
                            "3v/8lDYmhL+AhQlYNyfR2aWOjziOdBlliugV+EOTw==X02dl");

            asSysadmin.tester.runUnsafely(new NonUndoableTestTask() {
                @Override
                public void run(NonUndoableStateChangingOperations ops) throws Exception {
                    // The seeded string differs from the local license set above; after the check,
                    // the plugin must hold this seeded one and its key must be the only one
                    // reported.
                    ops.addFakeMacLicense(TestPlugins.MARKETPLACE.getKey(),
                            "AAABCQ0ODAoPeNpdj09Lw0AUxO/7KRa8CVuysYUq7KExwYptE2pSpbfX+BoXk92wf6L59qaNBSm8y\n" +
                                    "5thfszc5B7pGnoazCmfPYTDzWkW5zQMeEja2ldS2cntZOObA5r0GEFz0HqLjXa4qFA5KxgnMdrSy\n" +
                                    "NZJrUSO1tFalqgs0qM2dITQD+yw1i0aSy6wwg7fKf9oEE7hGByKkPOQBVPGZyTpoPZnRzjj8V8fK\n" +
                                    "J3scFTXIJVDBarE5KeVpj9jsrslSU0FStqRsHA1WCtBkVc0HZrnWERP9zl7L3ZT9rLfL1kU8DeyG\n" +
                                    "qsPbqG+lP5WF+WK/afmfYsbaFDEyS5ZpVmyJZk35SdYvF7zC3xIes0wLAIUbZ6XOq2BCd5aqLy56\n" +
                                    "2E61QYLhkcCFEuJF9IE0XhGNHTQ9DmEsB8trQS3X02dh",
                            false, "me");
                    PurchasedPluginUpdateResultCollectionRepresentation rep = ops.updatePurchasedPlugins(MAC_USER, MAC_PASSWORD);
                    assertThat(rep.getUpdatedLicensePluginKeys(), contains(TestPlugins.MARKETPLACE.getKey()));
                    assertThat(asSysadmin.tester.getPluginLicense(TestPlugins.MARKETPLACE).getRawLicense(),
                            LicenseUtils.equalsLicense("AAABCQ0ODAoPeNpdj09Lw0AUxO/7KRa8CVuysYUq7KExwYptE2pSpbfX+BoXk92wf6L59qaNBSm8y\n" +
                                    "5thfszc5B7pGnoazCmfPYTDzWkW5zQMeEja2ldS2cntZOObA5r0GEFz0HqLjXa4qFA5KxgnMdrSy\n" +
                                    "NZJrUSO1tFalqgs0qM2dITQD+yw1i0aSy6wwg7fKf9oEE7hGByKkPOQBVPGZyTpoPZnRzjj8V8fK\n" +
                                    "J3scFTXIJVDBarE5KeVpj9jsrslSU0FStqRsHA1WCtBkVc0HZrnWERP9zl7L3ZT9rLfL1kU8DeyG\n" +
                                    "qsPbqG+lP5WF+WK/afmfYsbaFDEyS5ZpVmyJZk35SdYvF7zC3xIes0wLAIUbZ6XOq2BCd5aqLy56\n" +
                                    "2E61QYLhkcCFEuJF9IE0XhGNHTQ9DmEsB8trQS3X02dh"));
                }
            });
        }
        finally
        {
            // Force-removes the license whether the test passed or failed, leaving the plugin
            // without a license for later tests.
            asSysadmin.ops.forceRemoveLicense(TestPlugins.MARKETPLACE.getKey());
        }
    }

    @Test
    public void licenseNotAddedIfMacHasDowngradedPluginLicense() throws Exception
    {
        // Same try/finally shape as the previous test, with the local and seeded strings set up
        // the other way round.
        try {
            asSysadmin.ops.setLicense(TestPlugins.MARKETPLACE,
                    "AAABHQ0ODAoPeNpdj1trwkAQhd/3Vyz0rRBJooIV9qGapZZaDRpt8W2Moy7dG3tJ9d83KoIUZh7mf\n" +
                            "MM5nKfqGGmBNc0G7Qy76bCX03JZ0TzNeqRAXzthgzCaVegDlaJG7ZHujaNWxoPQdIcNSmPReTKLa\n" +
                            "otuvl/59mJZSm4vvvPcuaMRqK0xC1Qm4OsBdfAs75OxQ7iEFBCQXZKTLE+yAeENyHglbA/S44Mh1\n" +
                            "EE0yIKLSD5B6IAadI38ZIU7X33K7oTM3QG08DcLfgJlJdKxURb0mSz5jLWb9NOULNE16N4LNnp7q\n" +
                            "ZLv1bqXfGw2k2SUZl9kemvd0pX+0eZX35WHtKilUCLg7s6qs8UZKGQFX/PpvOQLUkZXH8Hj/5p/x\n" +
                            "saDFzAsAhQYDMFHgF4TybGxlKiwVLDfr+OO0wIUMmiwZH00W8V5iHHLP/Hdk7gegyw=X02ee");

            asSysadmin.tester.runUnsafely(new NonUndoableTestTask() {
                @Override
                public void run(NonUndoableStateChangingOperations ops) throws Exception {
                    // This seeded string differs from the local license, yet the result must list
                    // no keys.
                    ops.addFakeMacLicense(TestPlugins.MARKETPLACE.getKey(),
                            "AAABCA0ODAoPeNqVkctqwzAQRff5CkPXCpbjPggI2sSitLixnbihdDcVk0RUlo0exvn7us5eJPt7m\n" +
                                    "MOZu/rko0K4KE4j+rCM02X6GJVZHSUxTWYOrSOd8kepSZ+QBswvuk6BwPkHSO1QgxbIh06acwYOW\n" +
                                    "UIpJTQhCxpicylQW6zPHW6gQZbxPc+Lkm9D0NogONnqy53RjtCYxPchhPeg/ASxAyiLoe3GNz9oi\n" +
                                    "sOnRWMZCfqvW+1AuMl9uGLIx1iKDc//y7lomyva3Ny0BOM0mslptkPTo3nL2Oq9qsh3/lWRXfm6I\n" +
                                    "ov9UzBYYY6gpb0ke3EKrJWgg2e9ESeweMNXxiCyR+aMx9kfOQjf6TAtAhQILyvO1Gdy73gGRQeit\n" +
                                    "y/B7byLigIVAItBJj7E+g1RpL/nD2T/XrEcKOoHX02dh",
                            false, "me");
                    PurchasedPluginUpdateResultCollectionRepresentation rep = ops.updatePurchasedPlugins(MAC_USER, MAC_PASSWORD);
                    assertThat(rep.getUpdatedLicensePluginKeys(), emptyIterable());
                    // The stored license must still equal the string set locally at the start of
                    // the test, so the seeded one was not applied.
                    assertThat(asSysadmin.tester.getPluginLicense(TestPlugins.MARKETPLACE).getRawLicense(),
                            LicenseUtils.equalsLicense("AAABHQ0ODAoPeNpdj1trwkAQhd/3Vyz0rRBJooIV9qGapZZaDRpt8W2Moy7dG3tJ9d83KoIUZh7mf\n" +
                                    "MM5nKfqGGmBNc0G7Qy76bCX03JZ0TzNeqRAXzthgzCaVegDlaJG7ZHujaNWxoPQdIcNSmPReTKLa\n" +
                                    "otuvl/59mJZSm4vvvPcuaMRqK0xC1Qm4OsBdfAs75OxQ7iEFBCQXZKTLE+yAeENyHglbA/S44Mh1\n" +
                                    "EE0yIKLSD5B6IAadI38ZIU7X33K7oTM3QG08DcLfgJlJdKxURb0mSz5jLWb9NOULNE16N4LNnp7q\n" +
                                    "ZLv1bqXfGw2k2SUZl9kemvd0pX+0eZX35WHtKilUCLg7s6qs8UZKGQFX/PpvOQLUkZXH8Hj/5p/x\n" +
                                    "saDFzAsAhQYDMFHgF4TybGxlKiwVLDfr+OO0wIUMmiwZH00W8V5iHHLP/Hdk7gegyw=X02ee"));
                }
            });
        }
        finally
        {
            asSysadmin.ops.forceRemoveLicense(TestPlugins.MARKETPLACE.getKey());
        }
    }
}
