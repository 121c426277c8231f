/*
 * Integration tests that install plugins as a system administrator and read back the
 * installed-plugin representation from the REST API. Two tests install a prepared test plugin and
 * check that its post-install and post-update URLs end with fixed servlet paths. Two others build
 * a descriptor carrying an info param, register it as a fake marketplace version through
 * overrides, install it, and expect the matching URL to be null. The license tests read the
 * license details with no license set, expecting null, and after setting a raw license string,
 * expecting that same string back.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.marketplace.fake.data.PluginXmlBuilder;
import com.atlassian.upm.rest.representations.InstalledMarketplacePluginRepresentation;
import com.atlassian.upm.rest.representations.PluginLicenseRepresentation;
import com.atlassian.upm.test.UpmResourceTestBase;

import org.junit.Test;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeVersion;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.buildPluginXml;
import static com.atlassian.upm.test.TestPlugins.LICENSE_CHECKER;
import static com.atlassian.upm.test.TestPlugins.MARKETPLACE_WITH_POST_INSTALL_URL;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;

public class InstalledPluginResourceIntegrationTest extends UpmResourceTestBase
{
    @Test
    public void marketplacePluginCanHavePostInstallUrl() throws Exception
    {
        // Install a marketplace plugin which has a post-install URL
        asSysadmin.ops.installPluginsAndVerify(MARKETPLACE_WITH_POST_INSTALL_URL);
        InstalledMarketplacePluginRepresentation plugin = asSysadmin.tester.getInstalledPlugin(MARKETPLACE_WITH_POST_INSTALL_URL);
        // The check uses endsWith, so the scheme, host and context path in front of the servlet
        // path are never compared; only the path and the query parameter, which tells install
        // apart from update, must match.
        assertThat(plugin.getPostInstallUrl().toString(),
            endsWith("/plugins/servlet/test-plugin-v2-marketplace-with-post-install/action?param=post-install"));
    }

    @Test
    public void marketplacePluginCanHavePostUpdateUrl() throws Exception
    {
        // Install a marketplace plugin which has a post-update URL
        asSysadmin.ops.installPluginsAndVerify(MARKETPLACE_WITH_POST_INSTALL_URL);
        InstalledMarketplacePluginRepresentation plugin = asSysadmin.tester.getInstalledPlugin(MARKETPLACE_WITH_POST_INSTALL_URL);
        // Same plugin as the post-install test, so one installed plugin exposes both URLs and they
        // differ only in the param value at the end.
        assertThat(plugin.getPostUpdateUrl().toString(),
            endsWith("/plugins/servlet/test-plugin-v2-marketplace-with-post-install/action?param=post-update"));
    }

    @Test
    public void nonMarketplacePluginCannotHavePostInstallUrl() throws Exception
    {
        // Install a non-marketplace plugin which has a post-install URL in its plugin descriptor
        String pluginKey = "test-plugin-with-config";
        // The descriptor puts the URL in an info param named post.install.url; the test shows that
        // a param set this way is not copied into the representation.
        PluginXmlBuilder pluginXml = buildPluginXml(pluginKey)
            .infoParam("post.install.url", "/please/ignore/this");
        // The overrides are set before the install call, so installing this key picks up the fake
        // version 1.0 that carries the descriptor built above.
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides().plugins(
            fakePlugin(pluginKey)
                .versions(fakeVersion("1.0").pluginXml(pluginXml))
        ));
        asSysadmin.ops.installPluginsAndVerify(pluginKey);
        InstalledMarketplacePluginRepresentation plugin = asSysadmin.tester.getInstalledPlugin(pluginKey);
        // The whole URL object is expected to be null here, not just empty, so calling toString on
        // it as the earlier tests do would throw.
        assertThat(plugin.getPostInstallUrl(), nullValue());
    }

    @Test
    public void nonMarketplacePluginCannotHavePostUpdateUrl() throws Exception
    {
        // Install a non-marketplace plugin which has a post-update URL in its plugin descriptor
        String pluginKey = "test-plugin-with-config";

        // Same setup as the post-install case, with only the param name changed to
        // post.update.url.
        PluginXmlBuilder pluginXml = buildPluginXml(pluginKey)
            .infoParam("post.update.url", "/please/ignore/this");
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides().plugins(
            fakePlugin(pluginKey)
                .versions(fakeVersion("1.0").pluginXml(pluginXml))
        ));
        asSysadmin.ops.installPluginsAndVerify(pluginKey);
        InstalledMarketplacePluginRepresentation plugin = asSysadmin.tester.getInstalledPlugin(pluginKey);
        assertThat(plugin.getPostUpdateUrl(), nullValue());
    }

    @Test
    public void pluginRepHasNullLicenseIfUnlicensed() throws Exception
    {
        // No setup runs here; the test relies on no license being set for the license checker
        // plugin when it starts, and the is(nullValue(...)) form only fixes the matcher's type.
        assertThat(asSysadmin.tester.getInstalledPlugin(LICENSE_CHECKER).getLicenseDetails(),
            is(nullValue(PluginLicenseRepresentation.class)));
    }

    @Test
    public void pluginRepHasLicenseIfLicensed() throws Exception
    {
        // The raw license text, embedded newline escapes included, is sent as one opaque string.
        asSysadmin.ops.setLicense(LICENSE_CHECKER,
            "AAABCQ0ODAoPeNpdj0FPg0AQhe/7KzbxZkLDUki0yR6KEGtsC6lQTW9TnOJGmCW7C9p/by02MT3O9\n/K+vLkpeuQrOHL/jotoNhWz0Od5UvDAFwHrmr5WZCe3k3Xf7tFkhxjavdYbbLXDeY3krAwilqCtj\nOqc0iQLtI43qkKyyA/a8FHC33HARndoLLvISnu6ZMQeDMJvNwGHMhAi8PzQExFLB2j6cyKd6fHfH\nKicGnCkK1DkkIAqTL87ZY5nTT5dsMzUQMqOhrlrwFoFxF7QDGieEhk/3hfeW7kNvefdbuHFvnhly\n3H5KS3pk/QXXciV+48Wxw7X0KJM0m26zPJ0w/LeVB9g8fqbHyijeqQwLQIVAIU1AUhunO+zLocHK\n3v/8lDYmhL+AhQlYNyfR2aWOjziOdBlliugV+EOTw==X02dl");

        // The value read back must match the stored string exactly, character for character, so
        // any change to one literal must be made to the other too.
        assertThat(asSysadmin.tester.getInstalledPlugin(LICENSE_CHECKER).getLicenseDetails().getRawLicense(),
            is(equalTo("AAABCQ0ODAoPeNpdj0FPg0AQhe/7KzbxZkLDUki0yR6KEGtsC6lQTW9TnOJGmCW7C9p/by02MT3O9\n/K+vLkpeuQrOHL/jotoNhWz0Od5UvDAFwHrmr5WZCe3k3Xf7tFkhxjavdYbbLXDeY3krAwilqCtj\nOqc0iQLtI43qkKyyA/a8FHC33HARndoLLvISnu6ZMQeDMJvNwGHMhAi8PzQExFLB2j6cyKd6fHfH\nKicGnCkK1DkkIAqTL87ZY5nTT5dsMzUQMqOhrlrwFoFxF7QDGieEhk/3hfeW7kNvefdbuHFvnhly\n3H5KS3pk/QXXciV+48Wxw7X0KJM0m26zPJ0w/LeVB9g8fqbHyijeqQwLQIVAIU1AUhunO+zLocHK\n3v/8lDYmhL+AhQlYNyfR2aWOjziOdBlliugV+EOTw==X02dl")));
    }
}
