/*
 * UI tests for the marketplace page as it lists add-ons that are installed remotely. The class
 * rule runs once as sysadmin: it installs a plugin, sets a baseline host license, turns off
 * automatic remote install and marks the instance as on-demand. Each test then works through the
 * shared static testPage, which is wired in by pageRule. Many tests first call setHostLicense with
 * one of several license strings to put REMOTABLE_MARKETPLACE into the licensing state named in
 * the comment beside it, then check the header buttons or run a trial or subscribe flow and check
 * the text of the status dialog. Private helpers hold the flows that the sysadmin and admin
 * variants share, and their finally blocks remove what the flow installed.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.pageobjects.AvailablePluginDetails;
import com.atlassian.upm.pageobjects.ConfirmDialog;
import com.atlassian.upm.pageobjects.PluginMarketplace;
import com.atlassian.upm.pageobjects.PluginMarketplace.Filter;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester.StateChangingOperations;
import com.atlassian.upm.test.RestTester.UnsafeTestTask;
import com.atlassian.upm.test.TestUser;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.pageobjects.PluginStatusDialog.dialogLinks;
import static com.atlassian.upm.pageobjects.PluginStatusDialog.dialogText;
import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.TestPlugins.BUNDLED;
import static com.atlassian.upm.test.TestPlugins.MARKETPLACE_WITH_POST_INSTALL_URL;
import static com.atlassian.upm.test.TestPlugins.REMOTABLE_FREE;
import static com.atlassian.upm.test.TestPlugins.REMOTABLE_MARKETPLACE;
import static com.atlassian.upm.test.TestPlugins.REMOTABLE_SCOPES;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The runner skips this whole class for test groups matching any of the three wildcard patterns;
 * every other group runs it.
 */
@TestGroups(excludes = { "bamboo*", "fecru*", "stash*" }, reason = "UPM-1183 ui tests are disabled for bamboo and fecru, stash isn't OD")
public class RemotePluginMarketplaceTest extends UpmUiTestBase
{
    // The expected dialog texts are matched with containsString, so the status dialog may carry
    // more text around them. This one is expected after a trial flow that starts from an
    // unlicensed state.
    private static final String TRIAL_LICENSE_ADDED = "This add-on has been licensed with a trial license.";
    // Expected after subscribing from a cancelled or inactive subscription state.
    private static final String SUBSCRIPTION_LICENSE_ADDED = "This add-on has been licensed with a purchased license.";
    // Expected when the trial or subscribe action meets a license the host already has for the
    // add-on, that is, in the currently-trialed and subscribed states.
    private static final String LICENSE_FOUND = "This add-on has been installed and a license was detected in your application.";
    // The label that every status-dialog check requires among the dialog's links.
    private static final String CLOSE_LINK = "Close";

    // Read from the add-on details panel after an install in which every anti-XSRF token is
    // rejected.
    private static final String INVALID_XSRF_TOKEN_MESSAGE = "Invalid anti-XSRF token provided.";

    // A class rule, so this setup runs once before all tests in the class, not before each one.
    // Anything set here stays in place unless a test changes it.
    @ClassRule
    public static TestRule setupData = TestRules.setupRule(
        asSysadmin,
        new UnsafeTestTask()
        {
            // The steps run in order as sysadmin, so the plugin is installed before the license
            // and the flags are set.
            @Override
            public void run(StateChangingOperations ops) throws Exception
            {
                // Installs this plugin once for the whole class and verifies the install. No test
                // here removes it.
                ops.installPluginsAndVerify(MARKETPLACE_WITH_POST_INSTALL_URL);

                // Baseline host license. It is the same string literal that the untrialed trial
                // helper sets, whose comment says REMOTABLE_MARKETPLACE can then be trialed. Tests
                // that need another state replace it themselves.
                ops.setHostLicense("AAAB3Q0ODAoPeNqFU0tvm0AQvvMrVuqZaImCtfV5I0bR7B0XfGSxCaGrkIIff+prxXug5wbEPDJse\npaAJLWhE+xs83EitOSyPGEVj3jk7vX+J9EivOpadNeS8R7LutrXq8+R+6JjoFw+z4zCa7Mr/ORIN\nATjMtdjCHoNSPdjPOK+MpGPulJb9nQ6AmKe0fspQ0jdF6/IhYcdxXaOugZnrqobMvSDZwPSEkhoU\nOKrJU0pvxqRwbwaYob2af8mwnWiktMfoce5HHhahb7uQTWfrgLJU3XLuOUmFxpAaZgHHJUKJQGyi\nXpuFWfJTs81KTF4TYHcUCc7tA67N2MiFQzRDVFe6yz+Y4alFcaEaW1VpzU3uN5vsauAMIit1t/e/\nDIoaBelFLKhT50bu2LaeTAJSmI5vtZzoFIYncx0V0HTFmWw4/T0cQ6CxQIEMwEhlA86tS1hsgGRm\n8L2+Fgoy6hYNYXsCFUV7Oek/k5VmTB9dCYKLBnorEiZ78Wjyk1XcECQIe1PvFN5ryOpT78GEtGyo\no7L40z/ksN71Uj3JV6nXGXjlLDxSulxZaTrpHvGqHBqr20R5w930+6llO6y08S925nziHCqw6tfg\n7wf1j4jiar38xAtt/+duUI9yC0dp2lXsVZcEhNSKsgGIVhYr65Jj+bJcMwnSDgJnJDJJByLIZ5rZ\naO81XH1LG+5PNeTpq6=N01gj");
                // Don't have automatic install enabled
                ops.setAutoInstallRemotePlugins(false);

                // The last test in the class checks that the filter form is visible while this
                // flag is set.
                ops.setIsOnDemand(true);
            }
        });

    // Static so that the static setup context and the per-instance rule share one page state.
    // Tests reach the marketplace page only through getPage() and switch the browsing user with
    // changeUser.
    private static PageState<PluginMarketplace> testPage = pageState(PluginMarketplace.class);

    // Built from the shared testPage for each test instance.
    @Rule
    public TestRule pageRule = pageStateRule(testPage);

    @Test
    public void descriptorLinkExistsForRemotablePluginWhenPrivateListingsAreEnabled() throws Exception
    {
        // The private-listings setting is not reset after the test. Each of the three descriptor
        // tests therefore sets it explicitly, so their results don't depend on the order they run
        // in.
        asSysadmin.ops.setPrivateListingsEnabled(true);

        // Finds the add-on's entry on the page, opens its details panel and checks that the panel
        // shows a descriptor link.
        assertTrue(testPage.getPage().getPlugin(REMOTABLE_FREE).openPluginDetails().hasPluginDescriptorLink());
    }

    @Test
    public void descriptorLinkDoesNotExistForRemotablePluginWhenPrivateListingsAreDisabled() throws Exception
    {
        asSysadmin.ops.setPrivateListingsEnabled(false);

        // Same chain as the enabled case, with the setting turned off, so the link must be absent.
        assertFalse(testPage.getPage().getPlugin(REMOTABLE_FREE).openPluginDetails().hasPluginDescriptorLink());
    }

    @Test
    public void descriptorLinkDoesNotExistForNonRemotablePluginEvenWhenPrivateListingsAreEnabled() throws Exception
    {
        asSysadmin.ops.setPrivateListingsEnabled(true);

        // BUNDLED stands for the non-remotable case. Even with private listings on, its details
        // must show no descriptor link.
        assertFalse(testPage.getPage().getPlugin(BUNDLED).openPluginDetails().hasPluginDescriptorLink());
    }

    @Test
    public void remotableMarketplaceCurrentlyTrialedHasFreeTrialButton() throws Exception
    {
        // This makes sure REMOTABLE_MARKETPLACE is currently being trialed
        asSysadmin.ops.setHostLicense("AAACGw0ODAoPeNqNVEuP2jAQvudXWOo5KNl0qxYkRg9pqFeqXXGwxsVQDStRLvvB/ILz8paoJJBNG\nPbIMQ/K0/GCzx4uIZUaN8ZXkgVvzrySDVcLFyfLjhkrr0pMOQ/x/hI6jT0V/Vjr/4t1Vws3XZe4Q\nlJHksBmULAEUyFEe1If9ezOmFCSO/5+KLamzk6YcWQtvw2al3vBoGKpEnYgQjwhQ0GWYxQrhnRhP\noifJpRHwsp8N9Simtd7nOh5+oP9TVxiwRiynsdOOnVyI3Z0VUXoRgSHqaAJqwnQwLAgNYDRW7KpZ\nYRNnUWtbDRsXoPNEOkBVTjRO6OMbvVJlUQCrjJDeq3p8/c6dPnDIiYPEsfLHdb3MlCpMPU+bV4JW\n69/Lj4MIyVAJnHPHOwbcFy3RRDjCIifFYo5ucwQNp3VLue55Iar/nifIEIUzzxkcsClRMWWLQ0tg\ndBpSqr3eocYlyFDT2I+39ZsheC3d+A7xvnT0iQejFfOLKCMe+XAmpd3LFQ4WmRJKHwi3LGn5DGZv\nDC4pp9Jo7ec40fpbTEYDbaCJbkjeETM7ryPKtk4wmg6fX+nM5fUdwJr1rjX4FM/MuqrC7lh1o6tU\nTD7x47ICGKSR+//FUyWG6ZZk5jCSIvF6r5O7rTF3dpy/4Yw+HkXY722+cyrBPxaa++iATWgHd/Dy\n727/Lp0c+Ne4sgtrxmrOswgFZrb3zYzbfZ3uroNGInWNVhmrL5bn3J/gZ8wN8bbYaRycemWUiGaM\nSFfUZcsKd3I/msPS+wLbLTn2p==C34tz");

        // The license set above is not restored by this test. The assertion looks for the free
        // subscription trial button on the plugin entry while the add-on is being trialed.
        assertTrue(testPage.getPage().getPlugin(REMOTABLE_MARKETPLACE).hasFreeSubscriptionTrialButton());
    }

    @Test
    public void remotableMarketplaceCurrentlyTrialedHasOnlyOnePrimaryButton() throws Exception
    {
        // This makes sure REMOTABLE_MARKETPLACE is currently being trialed
        asSysadmin.ops.setHostLicense("AAACGw0ODAoPeNqNVEuP2jAQvudXWOo5KNl0qxYkRg9pqFeqXXGwxsVQDStRLvvB/ILz8paoJJBNG\nPbIMQ/K0/GCzx4uIZUaN8ZXkgVvzrySDVcLFyfLjhkrr0pMOQ/x/hI6jT0V/Vjr/4t1Vws3XZe4Q\nlJHksBmULAEUyFEe1If9ezOmFCSO/5+KLamzk6YcWQtvw2al3vBoGKpEnYgQjwhQ0GWYxQrhnRhP\noifJpRHwsp8N9Simtd7nOh5+oP9TVxiwRiynsdOOnVyI3Z0VUXoRgSHqaAJqwnQwLAgNYDRW7KpZ\nYRNnUWtbDRsXoPNEOkBVTjRO6OMbvVJlUQCrjJDeq3p8/c6dPnDIiYPEsfLHdb3MlCpMPU+bV4JW\n69/Lj4MIyVAJnHPHOwbcFy3RRDjCIifFYo5ucwQNp3VLue55Iar/nifIEIUzzxkcsClRMWWLQ0tg\ndBpSqr3eocYlyFDT2I+39ZsheC3d+A7xvnT0iQejFfOLKCMe+XAmpd3LFQ4WmRJKHwi3LGn5DGZv\nDC4pp9Jo7ec40fpbTEYDbaCJbkjeETM7ryPKtk4wmg6fX+nM5fUdwJr1rjX4FM/MuqrC7lh1o6tU\nTD7x47ICGKSR+//FUyWG6ZZk5jCSIvF6r5O7rTF3dpy/4Yw+HkXY722+cyrBPxaa++iATWgHd/Dy\n727/Lp0c+Ne4sgtrxmrOswgFZrb3zYzbfZ3uroNGInWNVhmrL5bn3J/gZ8wN8bbYaRycemWUiGaM\nSFfUZcsKd3I/msPS+wLbLTn2p==C34tz");

        // Same license as the previous test. This checks that the header does not show more than
        // one primary button in the trialed state.
        assertFalse(testPage.getPage().getPlugin(REMOTABLE_MARKETPLACE).hasMultiplePrimaryButtonsInHeader());
    }

    @Test
    public void remotableMarketplacePreviouslyTrialedHasPrimaryResumeTrialButton() throws Exception
    {
        // This makes sure REMOTABLE_MARKETPLACE has already been trialed but is currently unlicensed
        asSysadmin.ops.setHostLicense("AAACIA0ODAoPeNqNVEuP2jAQvudXROo5KFl2+0DytIi3eOMvQRKhTy6SwJI891Qq35Ds6ozzLNGDD\nYpNYE/U9/ZECk1lwBonc2zPE/o37LMb/bHhcrN0ty+2jxIlYiAjFVHEQcOe0/V6buxc9SCnWvtlo\naKxEVUCwe9NDZovUbgQPvOFwyoqFl+8I462Omj2FzuIDZP95CxDTiJQdIgJSuqlcPiATUaMwNtmo\nniNviEhOW6pvv8yjjiWmDRol/pYfZyC8QL7IVEDA+YCef5pOiZezkIX49veSLtgCt9JYAxnpppwH\nBRlNKkc7VpNk2MKwsY6F6McU7lMo7TDWlGumTdxW36xqj/2stIVPZKoiuIFVdR425zTgfFbfq3W4\n790/Vu5Z6ScpXUZIBouK0GUcyVwljSMUZcDWgRkRQUbSsHfvFoKu9iujvVMvbIXyObBfoNlPcEA1\nDjqoLWijiIXFQidFNCMgTaLnhzbXRT672u9J3NNp0prODj5vHys6R2/wW3aJC9LmyAIDWPh4j6JT\n9iHKgFILN/up6EkBtBe9ZAFJuMGFyF566hcLPaQrUJU/F0zM5ybnRMeho7dl3jTN+q940lYAUAOH\n0ff102tPOJ2mT5RQQcYosD6czmjUWkF4ZqPSvNrtkSwkZ8U+78l/9Dlh+Cnt02+I641A7h692P0B\n5fP6Oxk7g+8LJmbwxxbIHg8Zd3eDLBPhPJ3Od51T6DL00HfFSVBRHqs4ji8w5+D5i7VHinReqVM5\nrZdOjX6mwD5GVWpH7FCwCK6FV3F2PWHHb==L37yk");

        // In the previously-trialed, unlicensed state, the primary action expected is resuming the
        // trial rather than starting a new one.
        assertTrue(testPage.getPage().getPlugin(REMOTABLE_MARKETPLACE).hasPrimaryResumeTrialButton());
    }

    @Test
    public void remotableMarketplacePreviouslyTrialedHasOnlyOnePrimaryButton() throws Exception
    {
        // This makes sure REMOTABLE_MARKETPLACE has already been trialed but is currently unlicensed
        asSysadmin.ops.setHostLicense("AAACIA0ODAoPeNqNVEuP2jAQvudXROo5KFl2+0DytIi3eOMvQRKhTy6SwJI891Qq35Ds6ozzLNGDD\nYpNYE/U9/ZECk1lwBonc2zPE/o37LMb/bHhcrN0ty+2jxIlYiAjFVHEQcOe0/V6buxc9SCnWvtlo\naKxEVUCwe9NDZovUbgQPvOFwyoqFl+8I462Omj2FzuIDZP95CxDTiJQdIgJSuqlcPiATUaMwNtmo\nniNviEhOW6pvv8yjjiWmDRol/pYfZyC8QL7IVEDA+YCef5pOiZezkIX49veSLtgCt9JYAxnpppwH\nBRlNKkc7VpNk2MKwsY6F6McU7lMo7TDWlGumTdxW36xqj/2stIVPZKoiuIFVdR425zTgfFbfq3W4\n790/Vu5Z6ScpXUZIBouK0GUcyVwljSMUZcDWgRkRQUbSsHfvFoKu9iujvVMvbIXyObBfoNlPcEA1\nDjqoLWijiIXFQidFNCMgTaLnhzbXRT672u9J3NNp0prODj5vHys6R2/wW3aJC9LmyAIDWPh4j6JT\n9iHKgFILN/up6EkBtBe9ZAFJuMGFyF566hcLPaQrUJU/F0zM5ybnRMeho7dl3jTN+q940lYAUAOH\n0ff102tPOJ2mT5RQQcYosD6czmjUWkF4ZqPSvNrtkSwkZ8U+78l/9Dlh+Cnt02+I641A7h692P0B\n5fP6Oxk7g+8LJmbwxxbIHg8Zd3eDLBPhPJ3Od51T6DL00HfFSVBRHqs4ji8w5+D5i7VHinReqVM5\nrZdOjX6mwD5GVWpH7FCwCK6FV3F2PWHHb==L37yk");

        // Guards the same previously-trialed state against a header with more than one primary
        // button.
        assertFalse(testPage.getPage().getPlugin(REMOTABLE_MARKETPLACE).hasMultiplePrimaryButtonsInHeader());
    }

    @Test
    public void remotableMarketplaceSubscribedHasPrimarySubscribeButton() throws Exception
    {
        // This makes sure REMOTABLE_MARKETPLACE is currently subscribed and active
        asSysadmin.ops.setHostLicense("AAACEQ0ODAoPeNqNVEtv4jAQvudXWNqzUdK0UhykWn4dQVwLUIEgYn2JLKL38rFiS2E53k1irIHGA\nAviImqiqprN+kRsITeTLGlPDCcg3Y0m9aG1pHDoKaw3TvaCkVJt8f5+u/Qh0epj/ucwYfV1B/aoI\nZcNCLZ1jpWhIMFLWC/IymM8y1NhurKi38g2RCgl06MJz46kIvfVPDPWTEB8OFUJg+BtbsXP5wKsQ\nLR3NASQPhFdqeVNgeCOYOMo2CJrCisli/XGBgROUV0ZA3eYpLPPQ0XMy9KLkGTtpWVQjtPDaiVEG\nEfCiNBWXrESpuwenvQgwCEAecjvjCS0FQSAtZUKjX9xad/o6D7DsJYs1TfdTYpmZO57HNOz/g901\n4n/LNfIhJZbZ2GPoenyDeYbelHdJWVF0e01jGlfWK+fIO75gFO99nSBNal3zFZQMILttTaIbly2j\nUPd4KA6NBkHPpZ3RWv0hfSHF0YaY3iYSbyPA+SX6HMQH9KfSe+29poUKZ4PfOWrrkGbVdLNkRSPd\ngxjatPhECjdmHx2zAPOXioCWiagvWVFEAyDOvl8eyb2lJ+wBlaOvzUu5LiU2ZL/LyqiE7fo8u2cZ\nZD1f18CHZQST+o/ZMsTJ7JUs1pDMSdR6s3J9pNVeS2w/HfL1Hvqhprv33MWE4wwc52VonMJnu7Ne\n8vL9thhcI3/nKvuhuQ1S3Ab66smSMLVGRJTWF1D1m5eeIruyX5HigIXS5sWYTBSIfjm2GS0NSO6O\nd+cTnvwltYwB10wp");

        // With an active subscription, the primary button expected is subscribe.
        assertTrue(testPage.getPage().getPlugin(REMOTABLE_MARKETPLACE).hasPrimarySubscribeButton());
    }

    @Test
    public void remotableMarketplaceSubscribedHasOnlyOnePrimaryButton() throws Exception
    {
        // This makes sure REMOTABLE_MARKETPLACE is currently subscribed and active
        asSysadmin.ops.setHostLicense("AAACEQ0ODAoPeNqNVEtv4jAQvudXWNqzUdK0UhykWn4dQVwLUIEgYn2JLKL38rFiS2E53k1irIHGA\nAviImqiqprN+kRsITeTLGlPDCcg3Y0m9aG1pHDoKaw3TvaCkVJt8f5+u/Qh0epj/ucwYfV1B/aoI\nZcNCLZ1jpWhIMFLWC/IymM8y1NhurKi38g2RCgl06MJz46kIvfVPDPWTEB8OFUJg+BtbsXP5wKsQ\nLR3NASQPhFdqeVNgeCOYOMo2CJrCisli/XGBgROUV0ZA3eYpLPPQ0XMy9KLkGTtpWVQjtPDaiVEG\nEfCiNBWXrESpuwenvQgwCEAecjvjCS0FQSAtZUKjX9xad/o6D7DsJYs1TfdTYpmZO57HNOz/g901\n4n/LNfIhJZbZ2GPoenyDeYbelHdJWVF0e01jGlfWK+fIO75gFO99nSBNal3zFZQMILttTaIbly2j\nUPd4KA6NBkHPpZ3RWv0hfSHF0YaY3iYSbyPA+SX6HMQH9KfSe+29poUKZ4PfOWrrkGbVdLNkRSPd\ngxjatPhECjdmHx2zAPOXioCWiagvWVFEAyDOvl8eyb2lJ+wBlaOvzUu5LiU2ZL/LyqiE7fo8u2cZ\nZD1f18CHZQST+o/ZMsTJ7JUs1pDMSdR6s3J9pNVeS2w/HfL1Hvqhprv33MWE4wwc52VonMJnu7Ne\n8vL9thhcI3/nKvuhuQ1S3Ab66smSMLVGRJTWF1D1m5eeIruyX5HigIXS5sWYTBSIfjm2GS0NSO6O\nd+cTnvwltYwB10wp");

        // Same active-subscription license. The header must still have only one primary button.
        assertFalse(testPage.getPage().getPlugin(REMOTABLE_MARKETPLACE).hasMultiplePrimaryButtonsInHeader());
    }

    @Test
    public void remotableMarketplaceSubscriptionCancelledButActiveHasSubscribeButton() throws Exception
    {
        // This makes sure the REMOTABLE_MARKETPLACE subscription is cancelled but still active
        asSysadmin.ops.setHostLicense("AAACFA0ODAoPeNqNVFtv2jAUfvevsLTnoKQUaUXfK6a2fEJiGxifab9eSfQrDFlsUyj/l1zlkOvNJ\nHOgB09405IF+mPjOJ1GOr7ASAD4cNQ/zzojzPHs/ZHMfhT2kWOeYfw8NGpnws/36vmHo0k49YUhb\nYNFVAhAaKgVPYVz4KAXKf4rIGlnzycb49OOjK0BzKSX8DY82fhe2ZLZEOtSTsN1dLkCMyfGHicpt\n5I5R5q0bOQ+YXdpo6xMXhwjr6EZxpl6AT+Cms9E9Pf7zX0UuTbcArFcdsGbKriDcEJllfXJGTMF2\nLiadxkcPsIR1j0NQTePeVPvJwm5Pqn2a5jEOFGZggo22YpZCCA3wWcbOT9jgOaJaKpY7BP2nij/f\nweSvqbbtmLbpsft4gJA9INeX8PcaEtyP2GOKDGMUT2aY/erYx3bdumfCPLfNAZqJrXevDJNIZkLy\n+BILUbJFteBlZyFVhxTxdN9GaNb5GABNZZQgqNVY7netAbdUio715g52ASKHrq8MCvEbk94ZCOL8\ncuROOiZ9KJ8DMmVLYm93GvpNgjWp0D0QKfPkjhbIengb04xCvHEjXkIr1D/CUL4vG9cPhauLn5i+\nO2MO55qvHdGeKeL0xn/pc3XSNh5GkLgma3wCQn7/bgI9lqj/NqO1l5ApKjB+spiKew1/04PauA5a\nl0jJxdN9hxcnI5/tFnd3kF0UxIz43tuHEACYFIxYArdvnT2EDoSYz8zqmEJsem+IyIywtsAPJe+f\nnQtEklzBOauv5P0sr==T38h5");

        // A subscription that is cancelled but still active is expected to offer subscribe as the
        // primary button.
        assertTrue(testPage.getPage().getPlugin(REMOTABLE_MARKETPLACE).hasPrimarySubscribeButton());
    }

    @Test
    public void remotableMarketplaceSubscriptionCancelledButActiveHasOnlyOnePrimaryButton() throws Exception
    {
        // This makes sure the REMOTABLE_MARKETPLACE subscription is cancelled but still active
        asSysadmin.ops.setHostLicense("AAACFA0ODAoPeNqNVFtv2jAUfvevsLTnoKQUaUXfK6a2fEJiGxifab9eSfQrDFlsUyj/l1zlkOvNJ\nHOgB09405IF+mPjOJ1GOr7ASAD4cNQ/zzojzPHs/ZHMfhT2kWOeYfw8NGpnws/36vmHo0k49YUhb\nYNFVAhAaKgVPYVz4KAXKf4rIGlnzycb49OOjK0BzKSX8DY82fhe2ZLZEOtSTsN1dLkCMyfGHicpt\n5I5R5q0bOQ+YXdpo6xMXhwjr6EZxpl6AT+Cms9E9Pf7zX0UuTbcArFcdsGbKriDcEJllfXJGTMF2\nLiadxkcPsIR1j0NQTePeVPvJwm5Pqn2a5jEOFGZggo22YpZCCA3wWcbOT9jgOaJaKpY7BP2nij/f\nweSvqbbtmLbpsft4gJA9INeX8PcaEtyP2GOKDGMUT2aY/erYx3bdumfCPLfNAZqJrXevDJNIZkLy\n+BILUbJFteBlZyFVhxTxdN9GaNb5GABNZZQgqNVY7netAbdUio715g52ASKHrq8MCvEbk94ZCOL8\ncuROOiZ9KJ8DMmVLYm93GvpNgjWp0D0QKfPkjhbIengb04xCvHEjXkIr1D/CUL4vG9cPhauLn5i+\nO2MO55qvHdGeKeL0xn/pc3XSNh5GkLgma3wCQn7/bgI9lqj/NqO1l5ApKjB+spiKew1/04PauA5a\nl0jJxdN9hxcnI5/tFnd3kF0UxIz43tuHEACYFIxYArdvnT2EDoSYz8zqmEJsem+IyIywtsAPJe+f\nnQtEklzBOauv5P0sr==T38h5");

        // Checks the cancelled-but-active state for a single primary header button.
        assertFalse(testPage.getPage().getPlugin(REMOTABLE_MARKETPLACE).hasMultiplePrimaryButtonsInHeader());
    }

    @Test
    public void remotableMarketplaceSubscriptionInactiveHasSubscribeButton() throws Exception
    {
        // This makes sure the REMOTABLE_MARKETPLACE subscription is inactive
        asSysadmin.ops.setHostLicense("AAACFQ0ODAoPeNqNVE2P2jAQvedXWOo5yFm6UhfAUtGBmFsaJXM8IuGaQZTEXbdVfHhKp49LZVzfM\nXWwaHTr3hnd+PNbAApFboF01kHV8sCrqTJ+EX4t48ySlFnrhe0eNR7F0l/K12/hk6iNxWeg9f3kc\nbOTRyP2zEKseBFeDQ/FV9aQtJd4rGeZPavHd0PYLdEzclOnLGjvfjWAqpoJDwkGWdmAfoXbNv6vm\nrmQT0XurCUUahAzZ0kg3o0+zX0Mcrit+o29sNIFoR2k8TptDZIz8A/AjsI9hAHvA99lkUO6kduHI\n1llwLppLVpZnbIOwGzn0hAdCEPG5KewCxeujEUSM+6U3x0tWVJFXYT6kvba41h7339o4I6461GqY\nv8A8xnCbrHXNSqPOAcYfz3IaiZSTIcfbPObiOcm1djslR+48s9w+80MJLauDdZw4G3kKpFO0mzwI\nRjIgNZNMTLFOpH4Fn+Rt/zrBIAahtlSzh4enIWoEoUBlsQY1aNwU4n4ysBdqSFNvdjb98emANA9r\nwPW26IVWcxGfIeQs6R1rctuyOyrfeBVMdgaybldUn4csSxHO5WfAKgDK+5oksiDLzj2t2ZnerqHv\nqy5owaojI3bV6HFISk3OI64QlI5lVFZhQFtSTlbEj4/ymo3p8S/a5f+AzULnG5toaPJs/njPpOLj\nDpw17PdaZRiM78q/PQNO/Gd7P+m6ZcrHFiOWZEbhJkL19ilV45KHO4JZM0x3JnAOiUYPN82RvjNy\nje0EycAVyLjt5SZ5m==W41p6");

        // An inactive subscription is also expected to show subscribe as the primary button.
        assertTrue(testPage.getPage().getPlugin(REMOTABLE_MARKETPLACE).hasPrimarySubscribeButton());
    }

    @Test
    public void remotableMarketplaceSubscriptionInactiveHasOnlyOnePrimaryButton() throws Exception
    {
        // This makes sure the REMOTABLE_MARKETPLACE subscription is inactive
        asSysadmin.ops.setHostLicense("AAACFQ0ODAoPeNqNVE2P2jAQvedXWOo5yFm6UhfAUtGBmFsaJXM8IuGaQZTEXbdVfHhKp49LZVzfM\nXWwaHTr3hnd+PNbAApFboF01kHV8sCrqTJ+EX4t48ySlFnrhe0eNR7F0l/K12/hk6iNxWeg9f3kc\nbOTRyP2zEKseBFeDQ/FV9aQtJd4rGeZPavHd0PYLdEzclOnLGjvfjWAqpoJDwkGWdmAfoXbNv6vm\nrmQT0XurCUUahAzZ0kg3o0+zX0Mcrit+o29sNIFoR2k8TptDZIz8A/AjsI9hAHvA99lkUO6kduHI\n1llwLppLVpZnbIOwGzn0hAdCEPG5KewCxeujEUSM+6U3x0tWVJFXYT6kvba41h7339o4I6461GqY\nv8A8xnCbrHXNSqPOAcYfz3IaiZSTIcfbPObiOcm1djslR+48s9w+80MJLauDdZw4G3kKpFO0mzwI\nRjIgNZNMTLFOpH4Fn+Rt/zrBIAahtlSzh4enIWoEoUBlsQY1aNwU4n4ysBdqSFNvdjb98emANA9r\nwPW26IVWcxGfIeQs6R1rctuyOyrfeBVMdgaybldUn4csSxHO5WfAKgDK+5oksiDLzj2t2ZnerqHv\nqy5owaojI3bV6HFISk3OI64QlI5lVFZhQFtSTlbEj4/ymo3p8S/a5f+AzULnG5toaPJs/njPpOLj\nDpw17PdaZRiM78q/PQNO/Gd7P+m6ZcrHFiOWZEbhJkL19ilV45KHO4JZM0x3JnAOiUYPN82RvjNy\nje0EycAVyLjt5SZ5m==W41p6");

        // Checks the inactive state for a single primary header button.
        assertFalse(testPage.getPage().getPlugin(REMOTABLE_MARKETPLACE).hasMultiplePrimaryButtonsInHeader());
    }

    @Test
    public void remotableFreeAlreadyInstalledHasManageButton() throws Exception
    {
        // Installs through the operations API rather than the UI and waits for it to finish, so
        // the page shows the installed state. This test does not uninstall the plugin afterward.
        asSysadmin.ops.installPluginAndWaitForCompletion(REMOTABLE_FREE);

        // Once the add-on is installed, its entry is expected to offer a manage button instead of
        // an install action.
        assertTrue(testPage.getPage().getPlugin(REMOTABLE_FREE).hasManageButton());
    }

    @Test
    public void remotableMarketplaceAlreadyInstalledHasManageButton() throws Exception
    {
        // Same setup for the paid marketplace add-on. Here too nothing uninstalls it afterward.
        asSysadmin.ops.installPluginAndWaitForCompletion(REMOTABLE_MARKETPLACE);

        assertTrue(testPage.getPage().getPlugin(REMOTABLE_MARKETPLACE).hasManageButton());
    }

    @Test
    public void confirmationDialogIsShownWhenInstallingPlugin() throws Exception
    {
        // installRemotablePlugin only opens the confirmation dialog. Nothing is installed until
        // confirm() is called, so this test checks only that confirming is possible.
        ConfirmDialog confirmDialog = testPage.getPage().getPlugin(REMOTABLE_FREE).installRemotablePlugin();

        assertTrue(confirmDialog.canConfirm());
    }

    @Test
    public void cancellingConfirmationDialogDoesNotInstallRemotablePlugin() throws Exception
    {
        ConfirmDialog confirmDialog = testPage.getPage().getPlugin(REMOTABLE_FREE).installRemotablePlugin();

        // Cancels the dialog instead of confirming it.
        confirmDialog.cancel();

        // Checks the server through the REST tester rather than the page, so the result doesn't
        // depend on how the page redraws after the dialog closes.
        asSysadmin.tester.checkNotInstalled(REMOTABLE_FREE);
    }

    @Test
    public void remotableFreePluginCanBeInstalledAsSysadmin() throws Exception
    {
        // Runs the shared install flow as the page's current user.
        remotableFreePluginCanBeInstalled();
    }

    @Test
    public void remotableFreePluginCanBeInstalledAsAdmin() throws Exception
    {
        // Switches the browsing user to REGULAR_ADMIN before the shared flow. Setup and cleanup
        // still go through asSysadmin, so only the UI steps run with the lower role.
        testPage.changeUser(TestUser.REGULAR_ADMIN);
        remotableFreePluginCanBeInstalled();
    }

    // Shared by the sysadmin, admin and XSRF-retry tests. It confirms the install in the UI,
    // checks the status dialog and always uninstalls REMOTABLE_FREE.
    private void remotableFreePluginCanBeInstalled() throws Exception
    {
        try
        {
            // Opens the confirmation dialog and confirms it at once, which starts the install.
            testPage.getPage().getPlugin(REMOTABLE_FREE).installRemotablePlugin().confirm();

            // Waits for the status dialog. allOf requires both text fragments and a Close link, so
            // one missing piece fails the test.
            assertThat(
                testPage.getPage().waitForPluginStatusDialog(),
                allOf(
                    dialogText().is(containsString("This add-on has been installed.")),
                    dialogText().is(containsString("If you need help getting started, click the link to the add-on documentation from the Manage add-ons screen.")),
                    dialogLinks().is(hasItems("Close"))
                ));
        }
        finally
        {
            // Runs whether or not the assertion passed, so REMOTABLE_FREE is not installed for
            // later tests. It uses sysadmin operations even when the UI user was the regular
            // admin.
            asSysadmin.ops.uninstallPlugin(REMOTABLE_FREE);
        }
    }

    @Test
    public void remotableScopesAreMentionedInInstallationWarningWhenPresent() throws Exception
    {
        // The listing is switched to the highest-rated filter before REMOTABLE_SCOPES is looked
        // up. The next test looks up REMOTABLE_FREE in the default listing.
        String modalText = testPage.getPage()
            .show(Filter.HIGHESTRATED)
            .getPlugin(REMOTABLE_SCOPES)
            .installRemotablePlugin()
            .getMessageText();

        // All four fragments must be present. The data-storage phrase and the scope phrase both
        // appear, and "Read" and "Write" are matched case-sensitively as substrings.
        assertThat(modalText, allOf(
            containsString("may store your data on"),
            containsString("As needed for integration, this add-on can"),
            containsString("Read"),
            containsString("Write")
        ));
    }

    @Test
    public void remotableScopesAreNotMentionedInInstallationWarningWhenNotPresent() throws Exception
    {
        // Reads the message of the confirmation dialog without confirming it, so nothing is
        // installed and no cleanup is needed.
        String modalText = testPage.getPage()
            .getPlugin(REMOTABLE_FREE)
            .installRemotablePlugin()
            .getMessageText();

        // The data-storage warning appears whether or not the add-on has scopes. Only the scope
        // sentence and the Read and Write words must be absent here. Because the check is a
        // substring test, any "Read" or "Write" anywhere in the text fails it.
        assertThat(modalText, allOf(
            containsString("may store your data on"),
            not(containsString("As needed for integration, this add-on can")),
            not(containsString("Read")),
            not(containsString("Write"))
        ));
    }

    @Test
    public void remotableInstallSucceedsIfFirstXsrfTokenIsRejectedButNextTokenIsValid() throws Exception
    {
        // Takes the page's current anti-XSRF token and has the tester validate and consume it. The
        // token the page holds is then already used when the install submits it. The flow below
        // must still succeed, so one rejected token followed by a valid one ends in a normal
        // install.
        asSysadmin.tester.validateAndConsumeXsrfToken(testPage.getPage().getXsrfToken());
        // Reuses the shared flow, so the same dialog checks and the uninstall in finally apply
        // here too.
        remotableFreePluginCanBeInstalled();
    }

    @Test
    public void remotableInstallFailsIfXsrfTokensAreRejectedMoreThanOnce() throws Exception
    {
        // Makes the server reject every anti-XSRF token, so any retry during the install fails as
        // well.
        asSysadmin.tester.setXsrfTokensAlwaysRejected(true);

        try
        {
            // Keeps a reference to the details panel because the error message is read from that
            // panel after confirming.
            AvailablePluginDetails details = testPage.getPage().getPlugin(REMOTABLE_FREE).openPluginDetails();
            // Installing from the details panel instead of the list entry, then confirming the
            // dialog.
            details.installRemotablePlugin().confirm();
            // The install must fail, showing the invalid-token message inside the details panel.
            assertThat(details.getMessageText().getText(), containsString(INVALID_XSRF_TOKEN_MESSAGE));
        }
        finally
        {
            // Turns normal token checking back on even if the assertion failed. Otherwise, with
            // the flag left set, every later install in the class would fail.
            asSysadmin.tester.setXsrfTokensAlwaysRejected(false);
        }
    }

    @Test
    public void remotableMarketplaceUntrialedPluginCanBeTrialedAndLicensedAsSysadmin() throws Exception
    {
        // Runs the untrialed flow as the page's current user.
        remotableMarketplaceUntrialedPluginCanBeTrialedAndLicensed();
    }

    @Test
    public void remotableMarketplaceUntrialedPluginCanBeTrialedAndLicensedAsAdmin() throws Exception
    {
        // The admin variant of the untrialed flow. Only the UI user changes.
        testPage.changeUser(TestUser.REGULAR_ADMIN);
        remotableMarketplaceUntrialedPluginCanBeTrialedAndLicensed();
    }

    // Sets the untrialed license, starts a trial from the page and expects a new trial license. It
    // always cleans up through uninstallMarketplacePlugin.
    private void remotableMarketplaceUntrialedPluginCanBeTrialedAndLicensed() throws Exception
    {
        try
        {
            // Make sure REMOTABLE_MARKETPLACE is canTrial
            asSysadmin.ops.setHostLicense("AAAB3Q0ODAoPeNqFU0tvm0AQvvMrVuqZaImCtfV5I0bR7B0XfGSxCaGrkIIff+prxXug5wbEPDJse\npaAJLWhE+xs83EitOSyPGEVj3jk7vX+J9EivOpadNeS8R7LutrXq8+R+6JjoFw+z4zCa7Mr/ORIN\nATjMtdjCHoNSPdjPOK+MpGPulJb9nQ6AmKe0fspQ0jdF6/IhYcdxXaOugZnrqobMvSDZwPSEkhoU\nOKrJU0pvxqRwbwaYob2af8mwnWiktMfoce5HHhahb7uQTWfrgLJU3XLuOUmFxpAaZgHHJUKJQGyi\nXpuFWfJTs81KTF4TYHcUCc7tA67N2MiFQzRDVFe6yz+Y4alFcaEaW1VpzU3uN5vsauAMIit1t/e/\nDIoaBelFLKhT50bu2LaeTAJSmI5vtZzoFIYncx0V0HTFmWw4/T0cQ6CxQIEMwEhlA86tS1hsgGRm\n8L2+Fgoy6hYNYXsCFUV7Oek/k5VmTB9dCYKLBnorEiZ78Wjyk1XcECQIe1PvFN5ryOpT78GEtGyo\no7L40z/ksN71Uj3JV6nXGXjlLDxSulxZaTrpHvGqHBqr20R5w930+6llO6y08S925nziHCqw6tfg\n7wf1j4jiar38xAtt/+duUI9yC0dp2lXsVZcEhNSKsgGIVhYr65Jj+bJcMwnSDgJnJDJJByLIZ5rZ\naO81XH1LG+5PNeTpq6=N01gj");

            // From the untrialed state, the trial action should install the add-on and license it
            // with a trial.
            testPage.getPage().getPlugin(REMOTABLE_MARKETPLACE).startRemotableFreeTrial();

            // Waits for the status dialog and expects the trial-license text and a Close link.
            assertThatTrialLicenseIsAdded();
        }
        finally
        {
            // Cleanup runs even when the trial or the assertion fails.
            uninstallMarketplacePlugin();
        }
    }

    @Test
    public void remotableMarketplaceCurrentlyTrialedPluginCanBeTrialedAndWillFindLicenseAsSysadmin() throws Exception
    {
        // Runs the currently-trialed flow as the page's current user.
        remotableMarketplaceCurrentlyTrialedPluginCanBeTrialedAndWillFindLicense();
    }

    @Test
    public void remotableMarketplaceCurrentlyTrialedPluginCanBeTrialedAndWillFindLicenseAsAdmin() throws Exception
    {
        // The admin variant of the currently-trialed flow.
        testPage.changeUser(TestUser.REGULAR_ADMIN);
        remotableMarketplaceCurrentlyTrialedPluginCanBeTrialedAndWillFindLicense();
    }

    // Starts a trial while the host license already marks the add-on as being trialed, then
    // expects the dialog to report a detected license instead of a new trial.
    private void remotableMarketplaceCurrentlyTrialedPluginCanBeTrialedAndWillFindLicense() throws Exception
    {
        try
        {
            // This makes sure REMOTABLE_MARKETPLACE is currently being trialed
            asSysadmin.ops.setHostLicense("AAACGw0ODAoPeNqNVEuP2jAQvudXWOo5KNl0qxYkRg9pqFeqXXGwxsVQDStRLvvB/ILz8paoJJBNG\nPbIMQ/K0/GCzx4uIZUaN8ZXkgVvzrySDVcLFyfLjhkrr0pMOQ/x/hI6jT0V/Vjr/4t1Vws3XZe4Q\nlJHksBmULAEUyFEe1If9ezOmFCSO/5+KLamzk6YcWQtvw2al3vBoGKpEnYgQjwhQ0GWYxQrhnRhP\noifJpRHwsp8N9Simtd7nOh5+oP9TVxiwRiynsdOOnVyI3Z0VUXoRgSHqaAJqwnQwLAgNYDRW7KpZ\nYRNnUWtbDRsXoPNEOkBVTjRO6OMbvVJlUQCrjJDeq3p8/c6dPnDIiYPEsfLHdb3MlCpMPU+bV4JW\n69/Lj4MIyVAJnHPHOwbcFy3RRDjCIifFYo5ucwQNp3VLue55Iar/nifIEIUzzxkcsClRMWWLQ0tg\ndBpSqr3eocYlyFDT2I+39ZsheC3d+A7xvnT0iQejFfOLKCMe+XAmpd3LFQ4WmRJKHwi3LGn5DGZv\nDC4pp9Jo7ec40fpbTEYDbaCJbkjeETM7ryPKtk4wmg6fX+nM5fUdwJr1rjX4FM/MuqrC7lh1o6tU\nTD7x47ICGKSR+//FUyWG6ZZk5jCSIvF6r5O7rTF3dpy/4Yw+HkXY722+cyrBPxaa++iATWgHd/Dy\n727/Lp0c+Ne4sgtrxmrOswgFZrb3zYzbfZ3uroNGInWNVhmrL5bn3J/gZ8wN8bbYaRycemWUiGaM\nSFfUZcsKd3I/msPS+wLbLTn2p==C34tz");

            // The same trial action as in the untrialed flow. The outcome differs only because of
            // the license set above.
            testPage.getPage().getPlugin(REMOTABLE_MARKETPLACE).startRemotableFreeTrial();

            // Expects LICENSE_FOUND, not TRIAL_LICENSE_ADDED, because the trial already exists.
            assertThatLicenseIsAlreadyFound();
        }
        finally
        {
            // Cleanup runs whether or not the assertion passed.
            uninstallMarketplacePlugin();
        }
    }

    @Test
    public void remotableMarketplacePreviouslyTrialedCanBeTrialedAndLicensedAsSysadmin() throws Exception
    {
        // Runs the previously-trialed flow as the page's current user.
        remotableMarketplacePreviouslyTrialedCanBeTrialedAndLicensed();
    }

    @Test
    public void remotableMarketplacePreviouslyTrialedCanBeTrialedAndLicensedAsAdmin() throws Exception
    {
        // The admin variant of the previously-trialed flow.
        testPage.changeUser(TestUser.REGULAR_ADMIN);
        remotableMarketplacePreviouslyTrialedCanBeTrialedAndLicensed();
    }

    // Resumes a trial that ended earlier and expects a trial license to be added again.
    private void remotableMarketplacePreviouslyTrialedCanBeTrialedAndLicensed() throws Exception
    {
        try
        {
            // This makes sure REMOTABLE_MARKETPLACE has already been trialed but is currently unlicensed
            asSysadmin.ops.setHostLicense("AAACIA0ODAoPeNqNVEuP2jAQvudXROo5KFl2+0DytIi3eOMvQRKhTy6SwJI891Qq35Ds6ozzLNGDD\nYpNYE/U9/ZECk1lwBonc2zPE/o37LMb/bHhcrN0ty+2jxIlYiAjFVHEQcOe0/V6buxc9SCnWvtlo\naKxEVUCwe9NDZovUbgQPvOFwyoqFl+8I462Omj2FzuIDZP95CxDTiJQdIgJSuqlcPiATUaMwNtmo\nniNviEhOW6pvv8yjjiWmDRol/pYfZyC8QL7IVEDA+YCef5pOiZezkIX49veSLtgCt9JYAxnpppwH\nBRlNKkc7VpNk2MKwsY6F6McU7lMo7TDWlGumTdxW36xqj/2stIVPZKoiuIFVdR425zTgfFbfq3W4\n790/Vu5Z6ScpXUZIBouK0GUcyVwljSMUZcDWgRkRQUbSsHfvFoKu9iujvVMvbIXyObBfoNlPcEA1\nDjqoLWijiIXFQidFNCMgTaLnhzbXRT672u9J3NNp0prODj5vHys6R2/wW3aJC9LmyAIDWPh4j6JT\n9iHKgFILN/up6EkBtBe9ZAFJuMGFyF566hcLPaQrUJU/F0zM5ybnRMeho7dl3jTN+q940lYAUAOH\n0ff102tPOJ2mT5RQQcYosD6czmjUWkF4ZqPSvNrtkSwkZ8U+78l/9Dlh+Cnt02+I641A7h692P0B\n5fP6Oxk7g+8LJmbwxxbIHg8Zd3eDLBPhPJ3Od51T6DL00HfFSVBRHqs4ji8w5+D5i7VHinReqVM5\nrZdOjX6mwD5GVWpH7FCwCK6FV3F2PWHHb==L37yk");

            // In this state the page offers resume rather than start, which matches the button the
            // header test above expects.
            testPage.getPage().getPlugin(REMOTABLE_MARKETPLACE).resumeRemotableTrial();

            // A resumed trial shows the same trial-license text as a fresh trial.
            assertThatTrialLicenseIsAdded();
        }
        finally
        {
            // Cleanup runs whether or not the assertion passed.
            uninstallMarketplacePlugin();
        }
    }

    @Test
    public void remotableMarketplaceSubscribedPluginCanBeSubscribedAndWillFindLicenseAsSysadmin() throws Exception
    {
        // Runs the subscribed flow as the page's current user.
        remotableMarketplaceSubscribedPluginCanBeSubscribedAndWillFindLicense();
    }

    @Test
    public void remotableMarketplaceSubscribedPluginCanBeSubscribedAndWillFindLicenseAsAdmin() throws Exception
    {
        // The admin variant of the subscribed flow.
        testPage.changeUser(TestUser.REGULAR_ADMIN);
        remotableMarketplaceSubscribedPluginCanBeSubscribedAndWillFindLicense();
    }

    // Subscribes while the host license already has an active subscription, then expects the
    // detected-license message.
    private void remotableMarketplaceSubscribedPluginCanBeSubscribedAndWillFindLicense() throws Exception
    {
        try
        {
            // This makes sure REMOTABLE_MARKETPLACE is currently subscribed and active
            asSysadmin.ops.setHostLicense("AAACEQ0ODAoPeNqNVEtv4jAQvudXWNqzUdK0UhykWn4dQVwLUIEgYn2JLKL38rFiS2E53k1irIHGA\nAviImqiqprN+kRsITeTLGlPDCcg3Y0m9aG1pHDoKaw3TvaCkVJt8f5+u/Qh0epj/ucwYfV1B/aoI\nZcNCLZ1jpWhIMFLWC/IymM8y1NhurKi38g2RCgl06MJz46kIvfVPDPWTEB8OFUJg+BtbsXP5wKsQ\nLR3NASQPhFdqeVNgeCOYOMo2CJrCisli/XGBgROUV0ZA3eYpLPPQ0XMy9KLkGTtpWVQjtPDaiVEG\nEfCiNBWXrESpuwenvQgwCEAecjvjCS0FQSAtZUKjX9xad/o6D7DsJYs1TfdTYpmZO57HNOz/g901\n4n/LNfIhJZbZ2GPoenyDeYbelHdJWVF0e01jGlfWK+fIO75gFO99nSBNal3zFZQMILttTaIbly2j\nUPd4KA6NBkHPpZ3RWv0hfSHF0YaY3iYSbyPA+SX6HMQH9KfSe+29poUKZ4PfOWrrkGbVdLNkRSPd\ngxjatPhECjdmHx2zAPOXioCWiagvWVFEAyDOvl8eyb2lJ+wBlaOvzUu5LiU2ZL/LyqiE7fo8u2cZ\nZD1f18CHZQST+o/ZMsTJ7JUs1pDMSdR6s3J9pNVeS2w/HfL1Hvqhprv33MWE4wwc52VonMJnu7Ne\n8vL9thhcI3/nKvuhuQ1S3Ab66smSMLVGRJTWF1D1m5eeIruyX5HigIXS5sWYTBSIfjm2GS0NSO6O\nd+cTnvwltYwB10wp");

            // With an active subscription already in the host license, subscribing is expected to
            // find that license rather than add a new one.
            testPage.getPage().getPlugin(REMOTABLE_MARKETPLACE).subscribeRemotablePlugin();

            // Expects LICENSE_FOUND, the same outcome as the currently-trialed flow.
            assertThatLicenseIsAlreadyFound();
        }
        finally
        {
            // Cleanup runs whether or not the assertion passed.
            uninstallMarketplacePlugin();
        }
    }

    @Test
    public void remotableMarketplaceSubscriptionCancelledPluginCanBeSubscribedAndLicensedAsSysadmin() throws Exception
    {
        // Runs the cancelled-subscription flow as the page's current user.
        remotableMarketplaceSubscriptionCancelledPluginCanBeSubscribedAndLicensed();
    }

    @Test
    public void remotableMarketplaceSubscriptionCancelledPluginCanBeSubscribedAndLicensedAsAdmin() throws Exception
    {
        // The admin variant of the cancelled-subscription flow.
        testPage.changeUser(TestUser.REGULAR_ADMIN);
        remotableMarketplaceSubscriptionCancelledPluginCanBeSubscribedAndLicensed();
    }

    // Subscribes while the subscription is cancelled but still active, then expects a purchased
    // license to be added.
    private void remotableMarketplaceSubscriptionCancelledPluginCanBeSubscribedAndLicensed() throws Exception
    {
        try
        {
            // This makes sure the REMOTABLE_MARKETPLACE subscription is cancelled but still active
            asSysadmin.ops.setHostLicense("AAACFA0ODAoPeNqNVFtv2jAUfvevsLTnoKQUaUXfK6a2fEJiGxifab9eSfQrDFlsUyj/l1zlkOvNJ\nHOgB09405IF+mPjOJ1GOr7ASAD4cNQ/zzojzPHs/ZHMfhT2kWOeYfw8NGpnws/36vmHo0k49YUhb\nYNFVAhAaKgVPYVz4KAXKf4rIGlnzycb49OOjK0BzKSX8DY82fhe2ZLZEOtSTsN1dLkCMyfGHicpt\n5I5R5q0bOQ+YXdpo6xMXhwjr6EZxpl6AT+Cms9E9Pf7zX0UuTbcArFcdsGbKriDcEJllfXJGTMF2\nLiadxkcPsIR1j0NQTePeVPvJwm5Pqn2a5jEOFGZggo22YpZCCA3wWcbOT9jgOaJaKpY7BP2nij/f\nweSvqbbtmLbpsft4gJA9INeX8PcaEtyP2GOKDGMUT2aY/erYx3bdumfCPLfNAZqJrXevDJNIZkLy\n+BILUbJFteBlZyFVhxTxdN9GaNb5GABNZZQgqNVY7netAbdUio715g52ASKHrq8MCvEbk94ZCOL8\ncuROOiZ9KJ8DMmVLYm93GvpNgjWp0D0QKfPkjhbIengb04xCvHEjXkIr1D/CUL4vG9cPhauLn5i+\nO2MO55qvHdGeKeL0xn/pc3XSNh5GkLgma3wCQn7/bgI9lqj/NqO1l5ApKjB+spiKew1/04PauA5a\nl0jJxdN9hxcnI5/tFnd3kF0UxIz43tuHEACYFIxYArdvnT2EDoSYz8zqmEJsem+IyIywtsAPJe+f\nnQtEklzBOauv5P0sr==T38h5");

            // Unlike the active case, this subscribe is expected to produce a new purchased
            // license.
            testPage.getPage().getPlugin(REMOTABLE_MARKETPLACE).subscribeRemotablePlugin();

            // Expects SUBSCRIPTION_LICENSE_ADDED and a Close link.
            assertThatSubscriptionLicenseIsAdded();
        }
        finally
        {
            // Cleanup runs whether or not the assertion passed.
            uninstallMarketplacePlugin();
        }
    }

    @Test
    public void remotableMarketplaceSubscriptionInactivePluginCanBeSubscribedAndLicensedAsSysadmin() throws Exception
    {
        // Runs the inactive-subscription flow as the page's current user.
        remotableMarketplaceSubscriptionInactivePluginCanBeSubscribedAndLicensed();
    }

    @Test
    public void remotableMarketplaceSubscriptionInactivePluginCanBeSubscribedAndLicensedAsAdmin() throws Exception
    {
        // The admin variant of the inactive-subscription flow.
        testPage.changeUser(TestUser.REGULAR_ADMIN);
        remotableMarketplaceSubscriptionInactivePluginCanBeSubscribedAndLicensed();
    }

    // Subscribes from an inactive subscription and expects the same purchased-license result as
    // the cancelled case.
    private void remotableMarketplaceSubscriptionInactivePluginCanBeSubscribedAndLicensed() throws Exception
    {
        try
        {
            // This makes sure the REMOTABLE_MARKETPLACE subscription is inactive
            asSysadmin.ops.setHostLicense("AAACFQ0ODAoPeNqNVE2P2jAQvedXWOo5yFm6UhfAUtGBmFsaJXM8IuGaQZTEXbdVfHhKp49LZVzfM\nXWwaHTr3hnd+PNbAApFboF01kHV8sCrqTJ+EX4t48ySlFnrhe0eNR7F0l/K12/hk6iNxWeg9f3kc\nbOTRyP2zEKseBFeDQ/FV9aQtJd4rGeZPavHd0PYLdEzclOnLGjvfjWAqpoJDwkGWdmAfoXbNv6vm\nrmQT0XurCUUahAzZ0kg3o0+zX0Mcrit+o29sNIFoR2k8TptDZIz8A/AjsI9hAHvA99lkUO6kduHI\n1llwLppLVpZnbIOwGzn0hAdCEPG5KewCxeujEUSM+6U3x0tWVJFXYT6kvba41h7339o4I6461GqY\nv8A8xnCbrHXNSqPOAcYfz3IaiZSTIcfbPObiOcm1djslR+48s9w+80MJLauDdZw4G3kKpFO0mzwI\nRjIgNZNMTLFOpH4Fn+Rt/zrBIAahtlSzh4enIWoEoUBlsQY1aNwU4n4ysBdqSFNvdjb98emANA9r\nwPW26IVWcxGfIeQs6R1rctuyOyrfeBVMdgaybldUn4csSxHO5WfAKgDK+5oksiDLzj2t2ZnerqHv\nqy5owaojI3bV6HFISk3OI64QlI5lVFZhQFtSTlbEj4/ymo3p8S/a5f+AzULnG5toaPJs/njPpOLj\nDpw17PdaZRiM78q/PQNO/Gd7P+m6ZcrHFiOWZEbhJkL19ilV45KHO4JZM0x3JnAOiUYPN82RvjNy\nje0EycAVyLjt5SZ5m==W41p6");

            // The same UI action as the cancelled flow. Only the license set above differs.
            testPage.getPage().getPlugin(REMOTABLE_MARKETPLACE).subscribeRemotablePlugin();

            // Expects SUBSCRIPTION_LICENSE_ADDED and a Close link.
            assertThatSubscriptionLicenseIsAdded();
        }
        finally
        {
            // Cleanup runs whether or not the assertion passed.
            uninstallMarketplacePlugin();
        }
    }

    @Test
    public void onDemandMarketplaceHasVisibleFilterForm() throws Exception
    {
        // Checks that the filter form is visible while the class setup has the on-demand flag set.
        assertTrue(testPage.getPage().filterFormIsVisible());
    }

    // The three assertion helpers differ only in the text constant they match. Each one blocks in
    // waitForPluginStatusDialog until the dialog appears, then requires its text and the Close
    // link together.
    private void assertThatTrialLicenseIsAdded()
    {
        assertThat(
            testPage.getPage().waitForPluginStatusDialog(),
            allOf(
                dialogText().is(containsString(TRIAL_LICENSE_ADDED)),
                dialogLinks().is(hasItems(CLOSE_LINK))
            ));
    }

    // Used after subscribing from a cancelled or inactive subscription.
    private void assertThatSubscriptionLicenseIsAdded()
    {
        assertThat(
            testPage.getPage().waitForPluginStatusDialog(),
            allOf(
                dialogText().is(containsString(SUBSCRIPTION_LICENSE_ADDED)),
                dialogLinks().is(hasItems(CLOSE_LINK))
            ));
    }

    // Used when the action finds a license the host already has, in the currently-trialed and
    // subscribed flows.
    private void assertThatLicenseIsAlreadyFound()
    {
        assertThat(
            testPage.getPage().waitForPluginStatusDialog(),
            allOf(
                dialogText().is(containsString(LICENSE_FOUND)),
                dialogLinks().is(hasItems(CLOSE_LINK))
            ));
    }

    // Called from the finally block of every trial and subscribe flow. restoreState runs before
    // the uninstall, so if restoreState throws, REMOTABLE_MARKETPLACE is not uninstalled.
    private void uninstallMarketplacePlugin()
    {
        asSysadmin.ops.restoreState();
        // Always removes the paid add-on through sysadmin operations, whichever user drove the UI.
        asSysadmin.ops.uninstallPlugin(REMOTABLE_MARKETPLACE);
    }
}
