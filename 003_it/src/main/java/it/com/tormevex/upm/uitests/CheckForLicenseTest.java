/*
 * UI integration tests for the plugin details view and its check-for-purchased-license action, run
 * against the MARKETPLACE test plugin. A class-level setup rule sets a host license, installs the
 * plugin and turns on two feature flags, while a second class rule empties the fake license
 * records. Each test opens the plugin details through the shared page state. Some tests only check
 * whether the action is offered. Others first install a plugin license with setLicense and/or add
 * a fake license with addFakeMacLicense, run the check and compare the complete set of messages
 * shown. The @After hook clears login, fake licenses and the plugin license so tests do not lean
 * on each other's leftovers.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.pageobjects.InstalledPluginDetails;
import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * Test runs are skipped for host groups matching these wildcard patterns, and the reason string
 * records why.
 */
@TestGroups(excludes = {"bamboo*", "fecru*", "confluence*", "refapp*"},
        reason = "UPM-1183 ui tests are disabled for bamboo, fecru and refapp; Test does not work for confluence with DC license")
public class CheckForLicenseTest extends UpmUiTestBase {

    // Every message below is matched verbatim against page text, so any change to the UI wording
    // must be copied here or the matching tests fail.
    private static final String NO_LICENSE_FOUND =
            "We couldn't find any licenses. Use the buttons below to get a valid license.";
    // Expected alone when the found license ranks below the one already installed.
    private static final String DOWNGRADE_LICENSE_FOUND =
            "We found a license from MyAtlassian, but didn't install it because it's a downgrade from your current license.";
    // Expected together with the forged-license warning when the found license equals the
    // installed one.
    private static final String SAME_LICENSE_FOUND =
            "We found a license from MyAtlassian, but it's already installed. You're all up to date!";
    // Expected together with the forged-license warning when the check installs the found license.
    private static final String LICENSE_UPDATED =
            "License successfully updated.";
    // Public, unlike the other messages, so it can be referenced from outside this class.
    public static final String FORGED_LICENSE_WARNING = "It seems that the license you've used is not legitimate. Contact your license issuer.";

    // Runs once around the whole class as system administrator, so every test starts with the host
    // license, plugin and flags set here.
    @ClassRule
    public static TestRule setupPluginsAndLicenses = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask() {
        @Override
        public void run(RestTester.StateChangingOperations ops) throws Exception {
            // The license text is opaque test data, used unchanged; the developer-license test
            // shows that the button depends on which host license is set.
            ops.setHostLicense("AAACRA0ODAoPeNp9VF1vmzAUffevsLS3SFDI2nWLxEMSnDbbAhEh3dp1D8bcJO6IjWyTjn8/B8IWq\n" +
                    "nYPSPhyz/0455h3M8XxDDLsf8Te9ejyeuRf4ZtFiofecIhWoA6g5mEwufmUOt/Xd5fOl4eHW2fi+\n" +
                    "d/QV85AaEjrEiK6h2AaLxbraJ7eoxWJAvs4V56HmJLPuXuWG0yPkccRDuEAhSxBISbFxqXM8AMER\n" +
                    "lVgQRXjWQG94KkG+V1yVYfUQLD0h97tv+R+kzbY6/PEFe2VjKp9BirerDUoHfgeCkEzxUvDpQhS0\n" +
                    "AYXbU28kQqXRbXlAuddPY1OX+/s+xExRORAi4o28A0tNKAF5cKAoIK9Mvhx7d7QNlBUYHN7Y08VN\n" +
                    "CUbqNXFc7wPjve+xXcrTItKG1CRzEEHHhoMBtOEjFMSOpN7ewiEpnUNOcroPpPyL2zSHL9KRovxF\n" +
                    "oTRgeN3OeejtXmY2GVUqbjuT9gyo91Bj91+GZLzhhcSpSRZJvMVQXZfYwHEklT8f8AE9tLAaUL/Z\n" +
                    "KrzXo20b3facL2Duu8ny0oUp84sTpxlEofraTqPI2e9Ike6Gs4hx1mNzQ7wqbLdn1mCrRWUfAJm8\n" +
                    "I+dMeXj6OJiK11qCqo1p8Jlcn9xsoYDLeKni0OJhTQ459oonlUGbGWusZGYWenk3prIfX37ZUFFI\n" +
                    "0ystlRw3Rps3PXrboa9p2vxS8hngbSheveaGOehZaXYjmp46atzLhvxP8+T8VvSd8ye589sjNQvT\n" +
                    "Nxq3fwpOqn/ANHFk8cwKwIUfBr3ka1/nFPmXYgFwt9BVHQxSrsCE0T8sixv9rBAv/w4vTfUi0c7g\n" +
                    "lQ=X02r3");
            // installPluginsAndVerify installs the plugin the tests look up by
            // TestPlugins.MARKETPLACE, so getPlugin can find it on the page.
            ops.installPluginsAndVerify(TestPlugins.MARKETPLACE);
            // The dark-feature test switches this flag off and restores it to true in its finally
            // block, keeping this class-wide value intact.
            ops.setCheckLicenseFeature(true);
            ops.setPurchasedAddonsFeature(true);
        }
    });

    // Empties the fake license records at class level, so the first test does not see any that are
    // already stored on the server.
    @ClassRule
    public static TestRule clearMacLicenses = TestRules.setupRule(asSysadmin, new RestTester.NonUndoableTestTask() {
        @Override
        public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception {
            ops.clearFakeMacLicenses();
        }
    });

    // Static so one page state is shared by the whole class; pageRule ties it to each test so
    // getPage() returns the PluginManager page.
    private static PageState<PluginManager> testPage = PageState.pageState(PluginManager.class);

    // Instance rule, so the page state is handled per test rather than once per class.
    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage);

    // Cleanup after every test, including failed ones, so the next test sees no fake licenses and
    // no plugin license.
    @After
    public void clearFakeMacLicensesAndLoginState() throws Exception {
        // Drops the browser login before the REST cleanup, so the next test's page starts without
        // this test's session.
        testPage.getPage().clearAuthCookie();
        // The fake-license cleanup goes through runUnsafely with a NonUndoableTestTask, the same
        // way the tests add fake licenses.
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask() {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception {
                ops.clearFakeMacLicenses();
            }
        });

        // Removes any license that setLicense or a successful check installed; without it, the
        // no-license test could find a license left by an earlier test.
        asSysadmin.ops.forceRemoveLicense(TestPlugins.MARKETPLACE.getKey());
    }

    // Relies on the class setup alone: flag on, host license from setup, no plugin license.
    @Test
    public void checkLicenseButtonIsAvailable() throws Exception {
        final InstalledPluginDetails details =
                testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).openPluginDetails();
        // True only while the class-level check-license flag is on and the setup host license is
        // in place.
        Assert.assertTrue(details.canCheckForPurchasedLicense());
    }

    @Test
    public void checkLicenseButtonIsNotAvailableWithDarkFeatureDisabled() throws Exception {
        // The try/finally puts the flag back even if the assertion fails; otherwise later tests
        // would run with the action hidden.
        try {
            asSysadmin.ops.setCheckLicenseFeature(false);

            final InstalledPluginDetails details =
                    testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).openPluginDetails();
            Assert.assertFalse(details.canCheckForPurchasedLicense());
        } finally {
            // Restores the value from the class setup before clearUndoState is called on the same
            // ops.
            asSysadmin.ops.setCheckLicenseFeature(true);
            asSysadmin.ops.clearUndoState();
        }
    }

    // Swaps the setup host license for another one, with no fake or plugin license involved, so
    // only the host license differs from the passing button test.
    @Test
    public void checkLicenseButtonIsNotAvailableWithDeveloperHostLicense() throws Exception {
        // Developer host license
        asSysadmin.ops.setHostLicense("AAACFw0ODAoPeNp1k1Fv2jAQx9/zKSztDSk0oE1rkSINiGnZ2gSFwLaue3CcA9wFO7Id2nz7XQOZE\n" +
                "soUXnK+u0ZEWhzGjm0DCWSXb0VGkh5Y2lqtMbv4IDhEQOUTR3CnplM/tiYj+SWCJxB9Y3wRoQZxE\n" +
                "XU2wuyggiYjqQrwZxijFTyNSAAHyFUB2gnLfQo62qwMaOMPPGeqpGXchmwP/l7lYL4wmzNjBJN9r\n" +
                "vYOV3LTxwRxAN/qEpxFqfmOGQiYBR/Nea43wJ/TUq6bBXRN76MFjZsX+loIXdVli8HQu2uk6QMT+\n" +
                "UXtJegD6HngT25vEvfHav3R/fb4eOdOvMH3Bknb2rPQrEPg6zweEyot6EIL0yVRD9ZORjubvATJL\n" +
                "+Q12KZ5abBbqDIwvne2lrrLpA79T7Tt8MIWuS65SPPuGqenYKdRr9cLo8SdRbG7iKNgNU3mUeiul\n" +
                "hQfsAKQckbSitgdkFMz9MTRtyaFVs/ALfm1s7Z4Gl1dbRFjG/xVfqxw4Vjxu08CRaSyJBPGapGWF\n" +
                "rCzMMQqwpGI2uM19R1cJI4tGSJ8t2z0NY3pOKGBO/n5ZlIaVlWQOcYys+uskWv1kp0hwEhn/tMr3\n" +
                "sZK/pHqRTqR3jIpDKuZjptxnJoFhs7P9R/q98rtSPO/asdOdNY485vW0AnAcC2KWjkBY8kpg2wU0\n" +
                "s7LrZAka6yb4xG0G9IDy8uj8fr7L1WUbJUwLAIUH/JFPvY0tY8fNwDtQutU8o22OWACFC6Lpk+8v\n" +
                "VWtNJfHEKAQ9M7XKgzFX02p5");

        // Opened after the host license change, so the page reflects the new license.
        final InstalledPluginDetails details =
                testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).openPluginDetails();
        Assert.assertFalse(details.canCheckForPurchasedLicense());
    }

    // Needs a clean start: @After and the class rule leave no fake license, so the check finds
    // nothing.
    @Test
    public void checkLicenseDoesNotInstallALicenseIfNoneIsFound() throws Exception {
        final InstalledPluginDetails details =
                testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).openPluginDetails();
        // Triggers the check in the UI; its outcome is read only through the messages shown
        // afterwards.
        details.checkForPurchasedLicense();
        // containsInAnyOrder with one item requires exactly one message; any extra warning would
        // fail the test.
        MatcherAssert.assertThat(details.getAllMessages(),
                Matchers.containsInAnyOrder(NO_LICENSE_FOUND));
    }

    // No plugin license is set first, so whatever the fake record holds is new to the plugin.
    @Test
    public void checkLicenseInstallsALicenseIfALicenseIsFound() throws Exception {
        // The fake license is added and the UI steps run inside one task body, so the check always
        // runs after the record exists.
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask() {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception {
                // Arguments are the plugin key, the license text, and a boolean and a string kept
                // the same in every test here.
                ops.addFakeMacLicense(TestPlugins.MARKETPLACE.getKey(),
                        "AAABCQ0ODAoPeNpdj0FPg0AQhe/7KzbxZkLDUki0yR6KEGtsC6lQTW9TnOJGmCW7C9p/by02MT3O9\n" +
                        "/K+vLkpeuQrOHL/jotoNhWz0Od5UvDAFwHrmr5WZCe3k3Xf7tFkhxjavdYbbLXDeY3krAwilqCtj\n" +
                        "Oqc0iQLtI43qkKyyA/a8FHC33HARndoLLvISnu6ZMQeDMJvNwGHMhAi8PzQExFLB2j6cyKd6fHfH\n" +
                        "KicGnCkK1DkkIAqTL87ZY5nTT5dsMzUQMqOhrlrwFoFxF7QDGieEhk/3hfeW7kNvefdbuHFvnhly\n" +
                        "3H5KS3pk/QXXciV+48Wxw7X0KJM0m26zPJ0w/LeVB9g8fqbHyijeqQwLQIVAIU1AUhunO+zLocHK\n" +
                        "3v/8lDYmhL+AhQlYNyfR2aWOjziOdBlliugV+EOTw==X02dl", false, "me");

                // The details view is opened only after the fake record exists, then the check is
                // run on it.
                final InstalledPluginDetails details =
                        testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).openPluginDetails();
                details.checkForPurchasedLicense();
                // Both messages must appear and nothing else; order does not matter.
                MatcherAssert.assertThat(details.getAllMessages(),
                        Matchers.containsInAnyOrder(FORGED_LICENSE_WARNING, LICENSE_UPDATED));
            }
        });
    }

    // An installed plugin license plus a different fake license, with the expected result that the
    // fake one gets installed.
    @Test
    public void checkLicenseInstallsALicenseIfAnUpgradeIsFound() throws Exception {
        // Same license text the previous test adds as a fake record, here installed directly as
        // the current plugin license.
        asSysadmin.ops.setLicense(TestPlugins.MARKETPLACE,
                "AAABCQ0ODAoPeNpdj0FPg0AQhe/7KzbxZkLDUki0yR6KEGtsC6lQTW9TnOJGmCW7C9p/by02MT3O9\n" +
                        "/K+vLkpeuQrOHL/jotoNhWz0Od5UvDAFwHrmr5WZCe3k3Xf7tFkhxjavdYbbLXDeY3krAwilqCtj\n" +
                        "Oqc0iQLtI43qkKyyA/a8FHC33HARndoLLvISnu6ZMQeDMJvNwGHMhAi8PzQExFLB2j6cyKd6fHfH\n" +
                        "KicGnCkK1DkkIAqTL87ZY5nTT5dsMzUQMqOhrlrwFoFxF7QDGieEhk/3hfeW7kNvefdbuHFvnhly\n" +
                        "3H5KS3pk/QXXciV+48Wxw7X0KJM0m26zPJ0w/LeVB9g8fqbHyijeqQwLQIVAIU1AUhunO+zLocHK\n" +
                        "3v/8lDYmhL+AhQlYNyfR2aWOjziOdBlliugV+EOTw==X02dl");

        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask() {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception {
                // Differs from the license set above; the test expects the check to treat it as an
                // upgrade and install it.
                ops.addFakeMacLicense(TestPlugins.MARKETPLACE.getKey(),
                        "AAABCQ0ODAoPeNpdj09Lw0AUxO/7KRa8CVuysYUq7KExwYptE2pSpbfX+BoXk92wf6L59qaNBSm8y\n" +
                                "5thfszc5B7pGnoazCmfPYTDzWkW5zQMeEja2ldS2cntZOObA5r0GEFz0HqLjXa4qFA5KxgnMdrSy\n" +
                                "NZJrUSO1tFalqgs0qM2dITQD+yw1i0aSy6wwg7fKf9oEE7hGByKkPOQBVPGZyTpoPZnRzjj8V8fK\n" +
                                "J3scFTXIJVDBarE5KeVpj9jsrslSU0FStqRsHA1WCtBkVc0HZrnWERP9zl7L3ZT9rLfL1kU8DeyG\n" +
                                "qsPbqG+lP5WF+WK/afmfYsbaFDEyS5ZpVmyJZk35SdYvF7zC3xIes0wLAIUbZ6XOq2BCd5aqLy56\n" +
                                "2E61QYLhkcCFEuJF9IE0XhGNHTQ9DmEsB8trQS3X02dh",
                        false, "me");

                final InstalledPluginDetails details =
                        testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).openPluginDetails();
                details.checkForPurchasedLicense();
                // Same pair as when no license was installed: the forged-license warning plus the
                // update message.
                MatcherAssert.assertThat(details.getAllMessages(),
                        Matchers.containsInAnyOrder(FORGED_LICENSE_WARNING, LICENSE_UPDATED));
            }
        });
    }

    // Mirror of the upgrade test, but with the expectation that nothing is installed.
    @Test
    public void checkLicenseDoesNotInstallALicenseIfADowngradeIsFound() throws Exception {
        // A license text used by no other test, installed before the check runs.
        asSysadmin.ops.setLicense(TestPlugins.MARKETPLACE,
                "AAABHQ0ODAoPeNpdj1trwkAQhd/3Vyz0rRBJooIV9qGapZZaDRpt8W2Moy7dG3tJ9d83KoIUZh7mf\n" +
                        "MM5nKfqGGmBNc0G7Qy76bCX03JZ0TzNeqRAXzthgzCaVegDlaJG7ZHujaNWxoPQdIcNSmPReTKLa\n" +
                        "otuvl/59mJZSm4vvvPcuaMRqK0xC1Qm4OsBdfAs75OxQ7iEFBCQXZKTLE+yAeENyHglbA/S44Mh1\n" +
                        "EE0yIKLSD5B6IAadI38ZIU7X33K7oTM3QG08DcLfgJlJdKxURb0mSz5jLWb9NOULNE16N4LNnp7q\n" +
                        "ZLv1bqXfGw2k2SUZl9kemvd0pX+0eZX35WHtKilUCLg7s6qs8UZKGQFX/PpvOQLUkZXH8Hj/5p/x\n" +
                        "saDFzAsAhQYDMFHgF4TybGxlKiwVLDfr+OO0wIUMmiwZH00W8V5iHHLP/Hdk7gegyw=X02ee");

        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask() {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception {
                // Differs from the installed license; the expected result is that the check finds
                // it but leaves the installed license in place.
                ops.addFakeMacLicense(TestPlugins.MARKETPLACE.getKey(),
                        "AAABCA0ODAoPeNqVkctqwzAQRff5CkPXCpbjPggI2sSitLixnbihdDcVk0RUlo0exvn7us5eJPt7m\n" +
                                "cOZu/rko0K4KE4j+rCM02X6GJVZHSUxTWYOrSOd8kepSZ+QBswvuk6BwPkHSO1QgxbIh06acwYOW\n" +
                                "UIpJTQhCxpicylQW6zPHW6gQZbxPc+Lkm9D0NogONnqy53RjtCYxPchhPeg/ASxAyiLoe3GNz9oi\n" +
                                "sOnRWMZCfqvW+1AuMl9uGLIx1iKDc//y7lomyva3Ny0BOM0mslptkPTo3nL2Oq9qsh3/lWRXfm6I\n" +
                                "ov9UzBYYY6gpb0ke3EKrJWgg2e9ESeweMNXxiCyR+aMx9kfOQjf6TAtAhQILyvO1Gdy73gGRQeit\n" +
                                "y/B7byLigIVAItBJj7E+g1RpL/nD2T/XrEcKOoHX02dh",
                        false, "me");

                final InstalledPluginDetails details =
                        testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).openPluginDetails();
                details.checkForPurchasedLicense();
                // Only the downgrade message may appear; unlike the install cases, no
                // forged-license warning is expected.
                MatcherAssert.assertThat(details.getAllMessages(),
                        Matchers.containsInAnyOrder(DOWNGRADE_LICENSE_FOUND));
            }
        });
    }

    // The installed license and the fake record are the same string, which is the case this test
    // covers.
    @Test
    public void checkLicenseDoesNotInstallALicenseIfSameLicenseIsFound() throws Exception {
        // Same text as the fake record added below, so the check finds a copy of what is
        // installed.
        asSysadmin.ops.setLicense(TestPlugins.MARKETPLACE,
                "AAABCQ0ODAoPeNpdj0FPg0AQhe/7KzbxZkLDUki0yR6KEGtsC6lQTW9TnOJGmCW7C9p/by02MT3O9\n" +
                        "/K+vLkpeuQrOHL/jotoNhWz0Od5UvDAFwHrmr5WZCe3k3Xf7tFkhxjavdYbbLXDeY3krAwilqCtj\n" +
                        "Oqc0iQLtI43qkKyyA/a8FHC33HARndoLLvISnu6ZMQeDMJvNwGHMhAi8PzQExFLB2j6cyKd6fHfH\n" +
                        "KicGnCkK1DkkIAqTL87ZY5nTT5dsMzUQMqOhrlrwFoFxF7QDGieEhk/3hfeW7kNvefdbuHFvnhly\n" +
                        "3H5KS3pk/QXXciV+48Wxw7X0KJM0m26zPJ0w/LeVB9g8fqbHyijeqQwLQIVAIU1AUhunO+zLocHK\n" +
                        "3v/8lDYmhL+AhQlYNyfR2aWOjziOdBlliugV+EOTw==X02dl");

        // Attempts to install the same license again
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask() {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception {
                // Identical to the setLicense text above, character for character.
                ops.addFakeMacLicense(TestPlugins.MARKETPLACE.getKey(),
                        "AAABCQ0ODAoPeNpdj0FPg0AQhe/7KzbxZkLDUki0yR6KEGtsC6lQTW9TnOJGmCW7C9p/by02MT3O9\n" +
                                "/K+vLkpeuQrOHL/jotoNhWz0Od5UvDAFwHrmr5WZCe3k3Xf7tFkhxjavdYbbLXDeY3krAwilqCtj\n" +
                                "Oqc0iQLtI43qkKyyA/a8FHC33HARndoLLvISnu6ZMQeDMJvNwGHMhAi8PzQExFLB2j6cyKd6fHfH\n" +
                                "KicGnCkK1DkkIAqTL87ZY5nTT5dsMzUQMqOhrlrwFoFxF7QDGieEhk/3hfeW7kNvefdbuHFvnhly\n" +
                                "3H5KS3pk/QXXciV+48Wxw7X0KJM0m26zPJ0w/LeVB9g8fqbHyijeqQwLQIVAIU1AUhunO+zLocHK\n" +
                                "3v/8lDYmhL+AhQlYNyfR2aWOjziOdBlliugV+EOTw==X02dl",
                        false, "me");

                final InstalledPluginDetails details =
                        testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).openPluginDetails();
                details.checkForPurchasedLicense();
                // Expects the forged-license warning plus the same-license message, with no update
                // message.
                MatcherAssert.assertThat(details.getAllMessages(),
                        Matchers.containsInAnyOrder(FORGED_LICENSE_WARNING, SAME_LICENSE_FOUND));
            }
        });
    }
}
