/*
 * Checks how the marketplace page shows remotable, bundled and invalid add-ons when the instance
 * is set up as OnDemand. A class rule runs once as sysadmin before any test: it sets a host
 * license, turns off automatic remote plugin installs and switches on OnDemand mode. Each test
 * then reads buttons, details or messages from one shared marketplace page that is not reloaded
 * between tests. One test also disallows OnDemand plugin installation on the server and does not
 * restore it, so later tests in the same run see that state.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.pageobjects.AvailablePluginDetails;
import com.atlassian.upm.pageobjects.PluginMarketplace;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester.StateChangingOperations;
import com.atlassian.upm.test.RestTester.UnsafeTestTask;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.test.TestPlugins.BUNDLED;
import static com.atlassian.upm.test.TestPlugins.REMOTABLE_FREE;
import static com.atlassian.upm.test.TestPlugins.REMOTABLE_INVALID_P2;
import static com.atlassian.upm.test.TestPlugins.REMOTABLE_MARKETPLACE;
import static com.atlassian.upm.test.TestPlugins.REMOTABLE_SCOPES;
import static com.atlassian.upm.test.rule.TestRules.setupRule;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Tests the UI behaviour of the remote plugin marketplace when running as an OnDemand instance
 * with an OnDemand host license set and automatic installation of remote plugins turned off.
 */
@TestGroups(excludes = {"bamboo*", "fecru*", "stash*"}, reason = "UPM-1183 ui tests are disabled for bamboo and fecru, stash isn't OD")
public class RemotePluginMarketplaceReadOnlyTest extends UpmUiTestBase
{
    // As a JUnit class rule it runs before the per-test page rule, so the page is first loaded
    // with these settings already applied.
    @ClassRule
    public static TestRule setupData = setupRule(asSysadmin, new UnsafeTestTask() {
        @Override
        public void run(StateChangingOperations ops) throws Exception
        {
            // The license text is passed exactly as given and must not be altered.
            ops.setHostLicense("AAAB3Q0ODAoPeNqFU0tvm0AQvvMrVuqZaImCtfV5I0bR7B0XfGSxCaGrkIIff+prxXug5wbEPDJse\npaAJLWhE+xs83EitOSyPGEVj3jk7vX+J9EivOpadNeS8R7LutrXq8+R+6JjoFw+z4zCa7Mr/ORIN\nATjMtdjCHoNSPdjPOK+MpGPulJb9nQ6AmKe0fspQ0jdF6/IhYcdxXaOugZnrqobMvSDZwPSEkhoU\nOKrJU0pvxqRwbwaYob2af8mwnWiktMfoce5HHhahb7uQTWfrgLJU3XLuOUmFxpAaZgHHJUKJQGyi\nXpuFWfJTs81KTF4TYHcUCc7tA67N2MiFQzRDVFe6yz+Y4alFcaEaW1VpzU3uN5vsauAMIit1t/e/\nDIoaBelFLKhT50bu2LaeTAJSmI5vtZzoFIYncx0V0HTFmWw4/T0cQ6CxQIEMwEhlA86tS1hsgGRm\n8L2+Fgoy6hYNYXsCFUV7Oek/k5VmTB9dCYKLBnorEiZ78Wjyk1XcECQIe1PvFN5ryOpT78GEtGyo\no7L40z/ksN71Uj3JV6nXGXjlLDxSulxZaTrpHvGqHBqr20R5w930+6llO6y08S925nziHCqw6tfg\n7wf1j4jiar38xAtt/+duUI9yC0dp2lXsVZcEhNSKsgGIVhYr65Jj+bJcMwnSDgJnJDJJByLIZ5rZ\naO81XH1LG+5PNeTpq6=N01gj");
            // Applied before the page loads, so the install and trial buttons the tests check
            // reflect this setting.
            ops.setAutoInstallRemotePlugins(false);
            // The category link and the OnDemand install message checked below depend on this mode
            // being on.
            ops.setIsOnDemand(true);
        }
    });

    // No asUser call is made here, unlike the non-admin page state, so the page opens with
    // PageState's default user.
    private static PageState<PluginMarketplace> testPage = PageState.pageState(PluginMarketplace.class);

    // Because the page is not reloaded, a test that switches filter or opens details leaves that
    // view behind, and each test looks up its plugin again through getPage().
    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage).reloadForEachTest(false);

    @Test
    public void remotableFreeHasInstallButton()
    {
        assertTrue(testPage.getPage().getPlugin(TestPlugins.REMOTABLE_FREE).hasInstallButton());
    }

    @Test
    public void remotableFreeUntrialedHasOnlyOnePrimaryButton()
    {
        assertFalse(testPage.getPage().getPlugin(REMOTABLE_FREE).hasMultiplePrimaryButtonsInHeader());
    }

    @Test
    public void remotableHasScopes() throws Exception
    {
        // Switches to the RECENT filter before looking up the plugin, then expects its details to
        // list exactly two scopes.
        AvailablePluginDetails details = testPage.getPage()
                .show(PluginMarketplace.Filter.RECENT)
                .getPlugin(REMOTABLE_SCOPES)
                .openPluginDetails();
        assertThat(details.getScopeCount(), is(equalTo(2)));
    }

    @Test
    public void remotableHasNoAvailablePluginVersion() throws Exception
    {
        AvailablePluginDetails details = testPage.getPage()
                .getPlugin(REMOTABLE_FREE)
                .openPluginDetails();
        assertFalse(details.hasAvailablePluginVersion());
    }

    @Test
    public void remotableMarketplaceUntrialedHasFreeTrialButton() throws Exception
    {
        assertTrue(testPage.getPage().getPlugin(REMOTABLE_MARKETPLACE).hasFreeSubscriptionTrialButton());
    }

    @Test
    public void remotableMarketplaceUntrialedHasOnlyOnePrimaryButton() throws Exception
    {
        assertFalse(testPage.getPage().getPlugin(REMOTABLE_MARKETPLACE).hasMultiplePrimaryButtonsInHeader());
    }

    @Test
    public void p2PluginCannotBeInstalledAsRemotablePlugin() throws Exception
    {
        // Installation is disallowed before the attempt, so confirming the install should end in
        // the refusal message below instead of an install.
        asSysadmin.ops.setOnDemandPluginInstallationAllowed(false);
        final AvailablePluginDetails details = testPage.getPage()
                .getPlugin(REMOTABLE_INVALID_P2).openPluginDetails();
        details.installRemotablePlugin().confirm();
        // Compared as an exact string, so any change to the plugin's display name or the message
        // wording breaks this test.
        assertThat(details.getMessageText().getText(),
                is(equalTo("The add-on at Test Plugin v3 (remotable, invalid - P2) cannot be installed on this OnDemand instance.")));
    }

    @Test
    public void bundledPluginIsListed()
    {
        assertTrue(testPage.getPage().contains(BUNDLED));
    }

    @Test
    public void bundledPluginHasManageButton()
    {
        assertTrue(testPage.getPage().getPlugin(BUNDLED).hasManageButton());
    }

    @Test
    public void categoryLozengeIsALinkWhenOnDemand()
    {
        // The category lozenge is expected to be a link only because the class rule turned
        // OnDemand mode on.
        assertTrue(testPage.getPage().getPlugin(REMOTABLE_FREE).hasCategoryLink());
    }
}
