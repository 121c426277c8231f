/*
 * Tests the purchased add-ons page, which lists licensed add-ons and lets an admin check for new
 * purchases through an ID login dialog. The first class rule builds the host state: a host
 * license, one installed marketplace plugin with a license, licenses forced onto keys that are not
 * installed, and a fake marketplace listing that has no compatible version. The second class rule
 * clears fake MAC licenses. After each test the auth cookie and fake MAC licenses are cleared, so
 * every test starts logged out with no fake purchases. Tests cover which add-ons appear, their
 * buttons, the warning banners, dialog outcomes, license refresh, and the disabled-marketplace and
 * developer-license notices.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.pageobjects.AtlassianIdDialog;
import com.atlassian.upm.pageobjects.PurchasedAddonsPage;
import com.atlassian.upm.pageobjects.Tracer;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.RestTester.NonUndoableStateChangingOperations;
import com.atlassian.upm.test.RestTester.StateChangingOperations;
import com.atlassian.upm.test.UpmUiTestBase;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeVersion;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.TestPlugins.INSTALLABLE;
import static com.atlassian.upm.test.TestPlugins.LICENSE_CHECKER;
import static com.atlassian.upm.test.TestPlugins.MARKETPLACE;
import static com.atlassian.upm.test.TestPlugins.MARKETPLACE_WITH_POST_INSTALL_URL;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static com.atlassian.upm.test.rule.TestRules.setupRule;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@TestGroups(excludes = {"bamboo*", "fecru*"}, reason = "UPM-1183 ui tests are disabled for bamboo and fecru")
public class PurchasedAddonsTest extends UpmUiTestBase
{
    // Login tests that expect success type these credentials into the dialog. The invalid-login
    // test types different values.
    private static final String MAC_USER = "admin";
    private static final String MAC_PASSWORD = "admin";
    // Neither key is installed. Only the incompatible key gets a fake marketplace listing, which
    // is what separates the two warning messages.
    private static final String UNKNOWN_PLUGIN_KEY = "unknown.plugin";
    private static final String INCOMPATIBLE_PLUGIN_KEY = "incompatible.plugin";
    private static final String INCOMPATIBLE_PLUGIN_NAME = "My Incompatible Plugin";
    
    // setLicense is used for MARKETPLACE, installed just before, and for LICENSE_CHECKER.
    // forceSetLicense is used for INSTALLABLE and the two made-up keys, which the tests treat as
    // not installed.
    @ClassRule
    public static TestRule setupPluginsAndLicenses = setupRule(asSysadmin, new RestTester.UnsafeTestTask()
    {
        @Override
        public void run(StateChangingOperations ops) throws Exception
        {
            ops.setHostLicense("AAABrg0ODAoPeNp1UtFumzAUfecrLO2tCmORKs1g+MKI8tFpWQhB3fS9hjxs6tfP0M4QCy1/RDOXA\nK792pI9210mPb0p1PBk759kTXXrqvC8ooZSipclVdoadveEB6dDEBpKnKlcVRsKHZer8sY6VXTCD\nAd4CfqXQpByykeJF/U2wjA2cbRtfMJNdp6atmbOPKNn9Ii4+Mj2WzhzvAvQmKYrlf7fco4EPKrMj\nxxOV8YGKPi73sCWFPgW00BcLpt119uOQ/Wh/04nNYxIENi3AJlIsKz63e3GZ0BZF/FjKV95SL8xU\n3Qc1Eosz2h8zR6i/3p3o2+5Kztcskfz+hlqZMgM6xz5365VTIlo11b0MdB4oSONQiuZMNYfyfElX\ncD4EY7sW1vQjdEFnWW2T42nCmhd0kC+L7+I1Jtdyt1t82+rhfQWHxgdjtSR9QAG6bFOhchF5raM5\np55iHQ2ijWWWiL11257dqN+j075bsi5S5xKnZANqHVYOfj/CvyMLQFYm/dsoIAw6T3zKeCD2DuWv\ndzFvje8YFaczQYcyx43hZA32C5iR5Ie1ivIJADFH7A3LAOtFNQBO2nljorTRVsCKkkRpvs66NANS\njkZGFJNZILms4i5eJeib8Qh1G9SB7nIQ70yw");
            ops.installPluginsAndVerify(MARKETPLACE);
            ops.setLicense(MARKETPLACE, "AAABCA0ODAoPeNqVkctqwlZAEvh2DxLGWglvMimD4xVgdRkvwjvpxAuYb2QPgp5awwv8rp7kTRb9o\nOPEg/upp6X1VM9p+xYS89Y5NEPEDITuHCOKySWd2sxkGU+LWzolji4SmThSDF6RvpzQh20rpmBFQ\nHVyZCFuOlyoexwQL2iIUL1bSJceUa+Azc1Q5QcxMOfam57ZrxULsHucxTpu/DHbEoeRck0MCn6mk\nrClZOOPQkotB+4FtQx9cAPIz0uETa//z4dikvsv1Fu4EVM7gdqvvnXOk0mB5Ce5gub2/uQLEfr3Z\nbn3VnYKNP4qvb6fl8KIvNLws2o5GRmkxZWTnjFuB+dMz6vyPRfh1YTvHwKWAmtR7Whm54jGUEdim\nh/X6icUzmBLJKeENz7N+b6KoH/dW0I/JcKiSGhDM28lu");
            ops.setLicense(LICENSE_CHECKER, "AAABGw0ODAoPeNqVkMtuwjUHMer+HhzvW9wZrLwyYFtPbvx8GnxulT0uj5US2PXzvne11lU63XodP\n7qjyLyv3IwSiDhdD+DdIUcJaoSaxxDNBX7XvaRW0IjzXISkgoOXJpATrpTOssLwwONv3OTbEfONX\nU5lH4G7bGpdAijudniki5lVnnApSPJwzXaPRK1O3BbwHgJVpRpCAfALKiKeRJppjJmpIVhzZt9n5\nlP15gL4EuM7P83R1WiO4qkBt8MEPDcr2OoMXP1XRTO9VikDcT+3AN8OnmLihJ3f6fqtrCZr7CycS\nhxnWJBJiROzy6bkjSVw/tHvsLeRviHT2B10L+1X25G0m2dCGeGq6+faHHYwAnGWDVUK++/8Bac+n\nkSuSURNi6I+flQvROOqK1XQ0uUx4rsxKPoMEHKU1bqNPtSgsnpct/jlxZY0IplvF30yt");
            ops.forceSetLicense(INSTALLABLE.getKey(), "AAABEg0ODAoPeNpdj1trwuDLtg/7Wdg6zBQKndSC6DjwZs99Etb5euspSoIkd5esy5R++9htEU429\naTy29jKGthQFvs32TSpjexZ3NVL12LCDJCeHbtcni3rD6b+OoWIOiAiQeideEOBfkWGtrQUEEw6N\nUC2OeDe2BdiDFhwhCnj3QmUT8IPyGi1skNphQ5bigXsm/C7w0HOSKgVGTRnBGsK5cBnUhOzUCKl+\neBsWFuBZC5lEQHjKxIA4J7wsngdmGcabwO3tUATgqZujCWKlHq3FWaKFQvcs1Vgjb3Psdy6dc9Jh\nklhLg2Lt4VVV5P/xr/ygV2b0MyIc76HkeLI5QPQc836PUrRpuRqeT4i3c+mZ4XomaxtJDXEXHWkm\nxW2dh1wVAzb4QyswobJg/2MPZ3ViBIbUn6KWzPWDDY0L+ZXgA5JQ43qt");
            ops.forceSetLicense(UNKNOWN_PLUGIN_KEY, "AAABEg0ODAoPeNpdj1trwuDLtg/7Wdg6zBQKndSC6DjwZs99Etb5euspSoIkd5esy5R++9htEU429\naTy29jKGthQFvs32TSpjexZ3NVL12LCDJCeHbtcni3rD6b+OoWIOiAiQeideEOBfkWGtrQUEEw6N\nUC2OeDe2BdiDFhwhCnj3QmUT8IPyGi1skNphQ5bigXsm/C7w0HOSKgVGTRnBGsK5cBnUhOzUCKl+\neBsWFuBZC5lEQHjKxIA4J7wsngdmGcabwO3tUATgqZujCWKlHq3FWaKFQvcs1Vgjb3Psdy6dc9Jh\nklhLg2Lt4VVV5P/xr/ygV2b0MyIc76HkeLI5QPQc836PUrRpuRqeT4i3c+mZ4XomaxtJDXEXHWkm\nxW2dh1wVAzb4QyswobJg/2MPZ3ViBIbUn6KWzPWDDY0L+ZXgA5JQ43qt");
            // The single fake version "1.0" requires a minimum app build number of 999999999. The
            // listing therefore exists but offers only a version with that floor, which the
            // incompatible-add-ons test expects to be reported by name.
            ops.setFakeMpacOverrides(mpacOverrides()
                .plugins(
                    fakePlugin(INCOMPATIBLE_PLUGIN_KEY)
                        .name(INCOMPATIBLE_PLUGIN_NAME)
                        .versions(
                            fakeVersion("1.0")
                                .minAppBuildNumber(999999999L)
                        )
                )
            );
            ops.forceSetLicense(INCOMPATIBLE_PLUGIN_KEY, "AAABEg0ODAoPeNpdj1trwuDLtg/7Wdg6zBQKndSC6DjwZs99Etb5euspSoIkd5esy5R++9htEU429\naTy29jKGthQFvs32TSpjexZ3NVL12LCDJCeHbtcni3rD6b+OoWIOiAiQeideEOBfkWGtrQUEEw6N\nUC2OeDe2BdiDFhwhCnj3QmUT8IPyGi1skNphQ5bigXsm/C7w0HOSKgVGTRnBGsK5cBnUhOzUCKl+\neBsWFuBZC5lEQHjKxIA4J7wsngdmGcabwO3tUATgqZujCWKlHq3FWaKFQvcs1Vgjb3Psdy6dc9Jh\nklhLg2Lt4VVV5P/xr/ygV2b0MyIc76HkeLI5QPQc836PUrRpuRqeT4i3c+mZ4XomaxtJDXEXHWkm\nxW2dh1wVAzb4QyswobJg/2MPZ3ViBIbUn6KWzPWDDY0L+ZXgA5JQ43qt");
        }
    });
    
    // This rule leaves the fake MAC with no licenses when the tests begin. The update tests depend
    // on that empty starting point.
    @ClassRule
    public static TestRule clearMacLicenses = setupRule(asSysadmin, new RestTester.NonUndoableTestTask()
    {
        @Override
        public void run(NonUndoableStateChangingOperations ops) throws Exception
        {
            ops.clearFakeMacLicenses();
        }
    });
    
    // The page state is static and shared. pageStateRule decides how the page is loaded for each
    // test.
    private static PageState<PurchasedAddonsPage> testPage = pageState(PurchasedAddonsPage.class);
    
    @Rule
    public TestRule pageRule = pageStateRule(testPage);
    
    // Clearing the auth cookie makes the next dialog test log in again. Clearing fake MAC licenses
    // undoes anything a test added, so the "no new licenses" case stays true for later tests.
    @After
    public void clearFakeMacLicensesAndLoginState() throws Exception
    {
        testPage.getPage().clearAuthCookie();
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask()
        {
            @Override
            public void run(NonUndoableStateChangingOperations ops) throws Exception
            {
                ops.clearFakeMacLicenses();
            }
        });
    }
    
    @Test
    public void installedPluginWithNonEvalLicenseAppears() throws Exception
    {
        assertTrue(testPage.getPage().isPluginVisible(MARKETPLACE));
    }
    
    @Test
    public void installedPluginHasManageButton() throws Exception
    {
        assertTrue(testPage.getPage().getPlugin(MARKETPLACE).hasManageButton());
    }
    
    @Test
    public void pluginWithEvalLicenseDoesNotAppear() throws Exception
    {
        // LICENSE_CHECKER was given a license by the class rule, yet it must be absent from the
        // page.
        assertFalse(testPage.getPage().isPluginVisible(LICENSE_CHECKER));
    }
    
    @Test
    public void uninstalledPluginWithNonEvalLicenseAppears() throws Exception
    {
        // INSTALLABLE holds a forced license without being installed. It is listed, and it gets an
        // install button instead of a manage button.
        assertTrue(testPage.getPage().isPluginVisible(INSTALLABLE));
    }
    
    @Test
    public void uninstalledPluginHasInstallButton() throws Exception
    {
        assertTrue(testPage.getPage().getPlugin(INSTALLABLE).hasInstallButton());
    }
    
    @Test
    public void unknownPluginAppearsInWarningMessage() throws Exception
    {
        // The unknown key has no listing to supply a display name, so the warning is expected to
        // name it by its key.
        assertThat(testPage.getPage().getUnknownAddonsMessage(), allOf(
            containsString("but don't have corresponding listings"),
            containsString(UNKNOWN_PLUGIN_KEY)
        ));
    }

    @Test
    public void incompatiblePluginAppearsInWarningMessage() throws Exception
    {
        // Here the warning shows the display name from the fake listing, not the key.
        assertThat(testPage.getPage().getIncompatibleAddonsMessage(), allOf(
            containsString("they are incompatible"),
            containsString(INCOMPATIBLE_PLUGIN_NAME)
        ));
    }

    @Test
    public void clickingCheckButtonOpensDialog() throws Exception
    {
        // The test passes if the dialog opens and closes without throwing. Cancelling keeps the
        // shared page free of an open dialog.
        AtlassianIdDialog dialog = testPage.getPage().clickCheckPurchases();
        dialog.cancel();
    }
    
    @Test
    public void forgotPasswordLinkGoesToPageOnIdSite() throws Exception
    {
        AtlassianIdDialog dialog = testPage.getPage().clickCheckPurchases();
        try
        {
            assertThat(dialog.getForgotPasswordLinkHref(),
                equalTo("https://id.atlassian.com/id/forgotPassword.action"));
        }
        finally
        {
            // This runs even when the href assertion fails, so the dialog is always closed.
            dialog.cancel();
        }
    }
    
    @Test
    public void dialogShowsErrorForInvalidCredentials() throws Exception
    {
        AtlassianIdDialog dialog = testPage.getPage().clickCheckPurchases();
        try
        {
            dialog.typeUsername("wronguser");
            dialog.typePassword("wrongpass");
            // acceptExpectingError waits for the rejected-login outcome. The error text is read
            // only after that wait.
            dialog.acceptExpectingError();
            assertThat(dialog.getRequestError(), containsString("your email or password is incorrect"));
        }
        finally
        {
            dialog.cancel();
        }
    }

    @Test
    public void updatingLicensesWhenNoNewOnesAreAvailableShowsError() throws Exception
    {
        // Login succeeds, but the fake MAC holds no licenses, so the page reports that nothing new
        // was found. waitForWarningOrError makes sure the message has rendered before it is read.
        AtlassianIdDialog dialog = testPage.getPage().clickCheckPurchases();
        dialog.typeUsername(MAC_USER);
        dialog.typePassword(MAC_PASSWORD);
        dialog.acceptExpectingSuccess();
        testPage.getPage().waitForWarningOrError();
        assertThat(testPage.getPage().getNoNewLicensesMessage(), containsString("already contains all your purchased licenses"));
    }
    
    @Test
    public void updatingLicensesAddsNewLicense() throws Exception
    {
        try
        {
            // A fake MAC license is added before logging in, so the purchase check finds a license
            // the host does not have. The false flag and the "me" argument are passed as given.
            asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask()
            {
                @Override
                public void run(NonUndoableStateChangingOperations ops) throws Exception
                {
                    ops.addFakeMacLicense(MARKETPLACE_WITH_POST_INSTALL_URL.getKey(),
                        "AAABLQ0ODAoPeNqVkM1uwjAQhO9+Cks9u4oNrRQkH6CJ2qr8iQaouC1hAQvHtmwnlLdvSoSEeutxd\n7Tzzc7DGnd0AheapJT3B+JpIHp0nhVUJFyQDEPplYvKGllgiFSrEk1AureeOl0flKE7bFBbhz6Qa\nV1t0c/2y9BOknHy4hF+jzOIKAXngiV9xp9J3oCur4rcgw5IYmvOOkPWCFaBP2F0GkpkZxWPzNlWV\nyZE0PoRyqgalNHXSCagTEQDpsT82yl/6VBpmrKW1uNk5g9gVOhgw6ghBAWGfKJv0L9ncvSaFuxru\nej83mjY0Svv5fmtvTI6i21i6wshGHBzTx2sC4K6wFLc3J2LO5be7S1karSkXc3bTi4nAKFcosX\n+Xj2TxfkHntyyME/NvkDxy2mpQwLAIUNeLNcoOVfCV/kUkPBO1pFq4PCY4CFBNSTolwtTkC298Kb\n88j8vb7llC7X02f3",
                        false, "me");
                }
            });
            AtlassianIdDialog dialog = testPage.getPage().clickCheckPurchases();
            dialog.typeUsername(MAC_USER);
            dialog.typePassword(MAC_PASSWORD);
            // The tracer returned when the dialog is accepted is handed to waitForListToReload, so
            // the wait is tied to this submission's list refresh.
            Tracer tracer = dialog.acceptExpectingSuccess();
            testPage.getPage().waitForListToReload(tracer);
            
            assertTrue(testPage.getPage().isPluginVisible(MARKETPLACE_WITH_POST_INSTALL_URL));
        }

        finally
        {
            // This removes the license the update placed on the host. The fake MAC entry itself is
            // cleared by the After method.
            asSysadmin.ops.forceRemoveLicense(MARKETPLACE_WITH_POST_INSTALL_URL.getKey());
        }
    }
    
    @Test
    public void checkButtonIsHiddenWhenMpacIsDisabled() throws Exception
    {
        // The page is not reloaded after the marketplace connection is disabled.
        asSysadmin.ops.setPacDisabled(true);
        
        assertFalse(testPage.getPage().isCheckPurchasesButtonVisible());
    }
    
    @Test
    public void alternateUnknownPluginsBannerAppearsWhenMpacIsDisabled() throws Exception
    {
        asSysadmin.ops.setPacDisabled(true);
        
        // With the connection disabled, every licensed add-on lands in the unknown banner. That
        // includes both made-up keys, MARKETPLACE shown by name and INSTALLABLE shown by key,
        // while the listing-lookup sentence is absent.
        assertThat(testPage.getPage().getUnknownAddonsMessage(), allOf(
            not(containsString("could not find corresponding listings")),
            containsString("Enable the connection to the Atlassian Marketplace to view plugin details or licenses from My Atlassian."),
            containsString(UNKNOWN_PLUGIN_KEY),
            containsString(INCOMPATIBLE_PLUGIN_KEY),
            containsString(MARKETPLACE.getName()),
            containsString(INSTALLABLE.getKey())
        ));
    }

    @Test
    public void devLicenseNoticeDoesNotAppearWithFullLicense() throws Exception
    {
        // This checks against the host license set by the first class rule.
        assertFalse(testPage.getPage().isDevLicenseNoticeVisible());
    }
    

    @Test
    public void devLicenseNoticeDoesAppearWithEvalLicense() throws Exception
    {
        // The host license is replaced, then the page is reloaded so it reflects the new license.
        // The check-purchases button must disappear while the notice shows.
        asSysadmin.ops.setHostLicense("AAABdQ0ODAoPeNp1UtFugjAUfe9XBNkkUfA1pJQQHqx3EwynU8nhFm1eT1grfKf+/WwEArRgoitfy\ndavo52olxoqWvT6AOLR14WqP0uID6tUV06FJfW1yXMDGmvJklBbIMwGr3ihmIVUTbvLUcBbOMUVo\nK8TWT60oAikL0B9nGLHDRky52RBfq8uICojCPRGRK6GXWeAQD6bZeRWddZfWymaeqI5LGncrblrH\nrDJA+N4QQkU08WF6Sw6MOi4L28UZY5as7z6GGqTJ9+ISN2e2662Lzng+/9zmHkFT/aogoovUkifY\nPIijqikJ/2nGpqsoRvSxs30gSOqT0WfqXx2MjaJUcZGhg1KkQh3B5f7vRmFfjVNs/B+ShqyzTw0J\npqzhNyz2yS9OCTH3TE7bkKmdgpKN23uxdMRrqPktb1pn3kDb/sYfzzuRngna0fqx4yV29GNKThu8\ntmSrwHTSC5UbIPve7deCceUdvKB3XaEkwNGAFV/LUT//k8cMYWBGgptFPYBj+2DpnA4N/32ZaVdY\nxwWGT2Yu2U4fiXl++Z+jV+iaCI3sgKUI12c0");
        testPage.reload();
        
        assertTrue(testPage.getPage().isDevLicenseNoticeVisible());
        assertFalse(testPage.getPage().isCheckPurchasesButtonVisible());
    }
    

    @Test
    public void devLicenseNoticeDoesAppearWithDevLicense() throws Exception
    {   
        // This differs from the previous test in not reloading the page after setting the host
        // license.
        asSysadmin.ops.setHostLicense("AAABEg0ODAoPeNpdj1trwuDLtg/7Wdg6zBQKndSC6DjwZs99Etb5euspSoIkd5esy5R++9htEU429\naTy29jKGthQFvs32TSpjexZ3NVL12LCDJCeHbtcni3rD6b+OoWIOiAiQeideEOBfkWGtrQUEEw6N\nUC2OeDe2BdiDFhwhCnj3QmUT8IPyGi1skNphQ5bigXsm/C7w0HOSKgVGTRnBGsK5cBnUhOzUCKl+\neBsWFuBZC5lEQHjKxIA4J7wsngdmGcabwO3tUATgqZujCWKlHq3FWaKFQvcs1Vgjb3Psdy6dc9Jh\nklhLg2Lt4VVV5P/xr/ygV2b0MyIc76HkeLI5QPQc836PUrRpuRqeT4i3c+mZ4XomaxtJDXEXHWkm\nxW2dh1wVAzb4QyswobJg/2MPZ3ViBIbUn6KWzPWDDY0L+ZXgA5JQ43qt");

        assertTrue(testPage.getPage().isDevLicenseNoticeVisible());
        assertFalse(testPage.getPage().isCheckPurchasesButtonVisible());
    }
}
