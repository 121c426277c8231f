/*
 * Integration tests that post license strings to the license receipt servlet as different users
 * and with different referrer values, then check the HTTP response and the license the plugin has
 * stored. Each test sends one post through the tester's operations, checks the status and, for
 * redirects, the Location header, and reads the license back through the sysadmin tester. Input
 * errors such as a blank plugin key or license end in status 400. Authentication, referrer and
 * license-validity failures end in a 302 redirect to the plugin manager carrying a message code.
 * The LICENSE_CHECKER test plugin's license is removed before and after every test, so each test
 * starts with no license installed.
 */
package it.com.tormevex.upm.integrationtests.http;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.rest.representations.PluginLicenseRepresentation;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.rometools.rome.feed.atom.Entry;
import com.rometools.rome.feed.atom.Feed;
import com.sun.jersey.api.client.ClientResponse;

import java.net.URI;
import java.util.List;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.upm.UpmSys.getMacBaseUrl;
import static com.google.common.base.Preconditions.checkArgument;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;

/**
 * The asSysadmin, asNonAdmin and asAnonymous sessions used below come from the base class; each
 * has a tester for reads and for running tasks.
 */
public class LicenseReceiptServletTest extends UpmResourceTestBase
{
    /**
     * Every expected message code starts with this prefix. A successful install redirects with the
     * bare prefix and nothing after it, e.g. "licensed:" alone versus
     * "licensed:upm.plugin.license.error.invalid.postback".
     */
    private static final String LICENSED_MESSAGE_PREFIX = "licensed:";

    @Before
    @After
    public void clearTestLicense() throws Exception
    {
        asSysadmin.tester.openChanges(new RestTester.UnsafeTestTask()
        {
            @Override
            public void run(RestTester.StateChangingOperations ops) throws Exception
            {
                // Removes the license of the one test plugin that every test in this class posts
                // to.
                ops.removeLicense(TestPlugins.LICENSE_CHECKER);
            }
        });
    }

    @Test
    public void requestRejectedWithRedirectIfNotLoggedIn() throws Exception
    {
        // The anonymous session must be refused even though it posts a license that
        // canInstallValidNonEvalLicense shows is accepted, so only the missing login can cause the
        // rejection.
        asAnonymous.tester.runUnsafely(new RestTester.NonUndoableTestTask()
        {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception
            {
                // The third argument is the referrer value: null here, a foreign URL in the
                // referrer rejection test, and getMacBaseUrl() in the test where the referrer is
                // accepted.
                ClientResponse response = ops.postToLicenseReceiptServlet(TestPlugins.LICENSE_CHECKER.getKey(),
                        // valid license
                        "AAABJw0ODAoPeNqV0F1rwjARJhP7/QiQoqJFowQPMQtnixZ/3Bsf8p9xYARrAvLTfE+/Tv6K8D3li\n5ee8evxozaJH8RzcZSU/vd/VRyVNTQILbyLBDXpLX8KjY2j5UmxhoSCA15kN+tvJyRzL4zkxUQ5X\n+gz5tLd3Cm+zRkwnCBO+UsUADGUuHoF7eTXR2gABJVKrIoqmjrJpv5ZhEJgTcbTNk0quoYqvGX9w\neVGMgzgqBUGQjvrUJxhltaR0gGk3yOZebOII1JBYDxSFucC/MpC0tg6F+aFt/xWeNuU6t2olDmEo\nZYc1J7yiiJ3YNdQhu8bE2fYL7yw7N3aS5tQF+Qw1GshCa8B2PA24bR8KKdsn2vYwIUW3/a9bwemh\nWR1mLDCm5e6ZQu1k7UfSDUQYktMQUA63A+mUYjeK2B/6i2yITxMWWnYoTf/8VjBbvit/gtqqV/vh\nV/LW49uo", null);

                // Checked before the redirect to prove the rejected request stored nothing;
                // clearTestLicense ensures nothing was stored before it.
                assertLicenseNotInstalled(TestPlugins.LICENSE_CHECKER);
            
                // The expected result is a 302 to the plugin manager with the unauthenticated
                // postback code, not a 401 or 403 status.
                assertRedirectedToUpm(response, TestPlugins.LICENSE_CHECKER.getKey(), LICENSED_MESSAGE_PREFIX + "upm.plugin.license.error.unauthenticated.postback");
            }
        });
    }

    /**
     * Skipped for app groups matching fecru* and bamboo*, whose test data has no non-admin user,
     * as the annotation's reason states.
     */
    @Test
    @TestGroups(excludes = {"fecru*", "bamboo*"}, reason = "not all apps have a non-admin user in AMPS data")
    public void requestRejectedWithRedirectIfUserIsNotAdmin() throws Exception
    {
        asNonAdmin.tester.runUnsafely(new RestTester.NonUndoableTestTask()
        {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception
            {
                ClientResponse response = ops.postToLicenseReceiptServlet(TestPlugins.LICENSE_CHECKER.getKey(),
                        // valid license
                        "AAABJw0ODAoPeNqV0F1rwjARJhP7/QiQoqJFowQPMQtnixZ/3Bsf8p9xYARrAvLTfE+/Tv6K8D3li\n5ee8evxozaJH8RzcZSU/vd/VRyVNTQILbyLBDXpLX8KjY2j5UmxhoSCA15kN+tvJyRzL4zkxUQ5X\n+gz5tLd3Cm+zRkwnCBO+UsUADGUuHoF7eTXR2gABJVKrIoqmjrJpv5ZhEJgTcbTNk0quoYqvGX9w\neVGMgzgqBUGQjvrUJxhltaR0gGk3yOZebOII1JBYDxSFucC/MpC0tg6F+aFt/xWeNuU6t2olDmEo\nZYc1J7yiiJ3YNdQhu8bE2fYL7yw7N3aS5tQF+Qw1GshCa8B2PA24bR8KKdsn2vYwIUW3/a9bwemh\nWR1mLDCm5e6ZQu1k7UfSDUQYktMQUA63A+mUYjeK2B/6i2yITxMWWnYoTf/8VjBbvit/gtqqV/vh\nV/LW49uo", null);

                assertLicenseNotInstalled(TestPlugins.LICENSE_CHECKER);
            
                // The non-admin case expects the same unauthenticated postback code as the
                // anonymous case, so the redirect does not tell the two apart.
                assertRedirectedToUpm(response, TestPlugins.LICENSE_CHECKER.getKey(), LICENSED_MESSAGE_PREFIX + "upm.plugin.license.error.unauthenticated.postback");
            }
        });
    }
    
    @Test
    public void requestRejectedWithRedirectIfNonMacReferrerHeaderIsPresent() throws Exception
    {
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask()
        {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception
            {
                // The accepted license is sent with a referrer outside the MAC base URL, so the
                // referrer is the only thing that can cause the rejection.
                ClientResponse response = ops.postToLicenseReceiptServlet(TestPlugins.LICENSE_CHECKER.getKey(),
                        // valid license
                        "AAABJw0ODAoPeNqV0F1rwjARJhP7/QiQoqJFowQPMQtnixZ/3Bsf8p9xYARrAvLTfE+/Tv6K8D3li\n5ee8evxozaJH8RzcZSU/vd/VRyVNTQILbyLBDXpLX8KjY2j5UmxhoSCA15kN+tvJyRzL4zkxUQ5X\n+gz5tLd3Cm+zRkwnCBO+UsUADGUuHoF7eTXR2gABJVKrIoqmjrJpv5ZhEJgTcbTNk0quoYqvGX9w\neVGMgzgqBUGQjvrUJxhltaR0gGk3yOZebOII1JBYDxSFucC/MpC0tg6F+aFt/xWeNuU6t2olDmEo\nZYc1J7yiiJ3YNdQhu8bE2fYL7yw7N3aS5tQF+Qw1GshCa8B2PA24bR8KKdsn2vYwIUW3/a9bwemh\nWR1mLDCm5e6ZQu1k7UfSDUQYktMQUA63A+mUYjeK2B/6i2yITxMWWnYoTf/8VjBbvit/gtqqV/vh\nV/LW49uo", "http://bogus.com");

                assertLicenseNotInstalled(TestPlugins.LICENSE_CHECKER);
            
                // A bad referrer yields the invalid postback code, the same code used for
                // malformed and invalid licenses.
                assertRedirectedToUpm(response, TestPlugins.LICENSE_CHECKER.getKey(), LICENSED_MESSAGE_PREFIX + "upm.plugin.license.error.invalid.postback");
            }
        });
    }

    @Test
    public void requestRejectedWithHttpErrorForMissingPluginKey() throws Exception
    {
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask()
        {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception
            {
                // Only the status is checked: an empty key gets 400 rather than a redirect,
                // whatever the license text.
                ClientResponse response = ops.postToLicenseReceiptServlet("", "ignore-this-license", null);

                assertThat(response.getStatus(), equalTo(400));
            }
        });
    }

    @Test
    public void requestRejectedWithHttpErrorForUninstalledPluginKey() throws Exception
    {
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask()
        {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception
            {
                // A key with no installed plugin also gets 400. A bad license for a real plugin
                // gets a redirect instead.
                ClientResponse response = ops.postToLicenseReceiptServlet("not-a-real-plugin", "ignore-this-license", null);

                assertThat(response.getStatus(), equalTo(400));
            }
        });
    }

    @Test
    public void requestRejectedWithHttpErrorForMissingLicenseString() throws Exception
    {
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask() {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception
            {
                // A null license string gets 400, as does the empty one in the next test.
                // Non-empty but unparseable text redirects instead.
                ClientResponse response = ops.postToLicenseReceiptServlet(TestPlugins.LICENSE_CHECKER.getKey(), null, null);
                assertThat(response.getStatus(), equalTo(400));
            }
        });
    }

    @Test
    public void requestRejectedWithHttpErrorForEmptyLicenseString() throws Exception
    {
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask() {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception
            {
                ClientResponse response = ops.postToLicenseReceiptServlet(TestPlugins.LICENSE_CHECKER.getKey(), "", null);

                assertThat(response.getStatus(), equalTo(400));
            }
        });
    }

    @Test
    public void requestRejectedWithRedirectForMalformedLicense() throws Exception
    {
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask() {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception
            {
                // Non-empty text that is not a license redirects with the invalid postback code,
                // unlike null or empty text. No install check is made here.
                ClientResponse response = ops.postToLicenseReceiptServlet(TestPlugins.LICENSE_CHECKER.getKey(), "not-a-valid-license", null);

                assertRedirectedToUpm(response, TestPlugins.LICENSE_CHECKER.getKey(), LICENSED_MESSAGE_PREFIX + "upm.plugin.license.error.invalid.postback");
            }
        });
    }

    @Test
    public void requestRejectedWithRedirectForInvalidLicense() throws Exception
    {
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask() {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception
            {
                // This string is rejected; the test confirms nothing was stored and that the code
                // matches the one for plain text.
                ClientResponse response = ops.postToLicenseReceiptServlet(TestPlugins.LICENSE_CHECKER.getKey(), "AAABDg0ODAoPeNptj1FLwjEIus/wUiQ+ODyGbWSJwOxxOROks5DF3rrmkloVIxtZOc1/x3nCJeP5r\nvdem6mQFwYdCeBV+TBC0KbC4/DB5irEVl4O7wR1zkXmGu2NpWzLsr5dsD/CtRG7Djj4rr8aUGRYP\nPQM40PPcyBgmbDr3G4v5Gy8FmkHUxyDVy6jX6pcPdiLkM2R+DrDmEVNbLlON2qGGEoU61791orah\n4YTjttUN9MMWhuTzMqRMnihzzcJJFeftUFudtwp4GBg+LzbZ4KNZn3U4kIJ6t3NbQ9TVqce6/h3Y\npFzGJCKoMOy5efy0jXO+p/Qh3lPUt0rWJswq9GQ1wjO3N9hDbNh599aJB238DZvUiONagWBy6bAq\nMxmVocYv/CknAMbcEINF6WJ4l9+/9YHZp9cXdeDy+KcMBx=B21hi", null);

                assertLicenseNotInstalled(TestPlugins.LICENSE_CHECKER);

                assertRedirectedToUpm(response, TestPlugins.LICENSE_CHECKER.getKey(), LICENSED_MESSAGE_PREFIX + "upm.plugin.license.error.invalid.postback");
            }
        });
    }

    @Test
    public void canInstallValidEvalLicense() throws Exception
    {
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask()
        {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception
            {
                // The evaluation license case. The exact posted string, embedded newlines
                // included, must come back as the raw license.
                ClientResponse response = ops.postToLicenseReceiptServlet(TestPlugins.LICENSE_CHECKER.getKey(),
                        "AAABGw0ODAoPeNqVkMtuwjUHMer+HhzvW9wZrLwyYFtPbvx8GnxulT0uj5US2PXzvne11lU63XodP\n7qjyLyv3IwSiDhdD+DdIUcJaoSaxxDNBX7XvaRW0IjzXISkgoOXJpATrpTOssLwwONv3OTbEfONX\nU5lH4G7bGpdAijudniki5lVnnApSPJwzXaPRK1O3BbwHgJVpRpCAfALKiKeRJppjJmpIVhzZt9n5\nlP15gL4EuM7P83R1WiO4qkBt8MEPDcr2OoMXP1XRTO9VikDcT+3AN8OnmLihJ3f6fqtrCZr7CycS\nhxnWJBJiROzy6bkjSVw/tHvsLeRviHT2B10L+1X25G0m2dCGeGq6+faHHYwAnGWDVUK++/8Bac+n\nkSuSURNi6I+flQvROOqK1XQ0uUx4rsxKPoMEHKU1bqNPtSgsnpct/jlxZY0IplvF30yt", null);
                assertLicenseInstalled(TestPlugins.LICENSE_CHECKER, "AAABGw0ODAoPeNqVkMtuwjUHMer+HhzvW9wZrLwyYFtPbvx8GnxulT0uj5US2PXzvne11lU63XodP\n7qjyLyv3IwSiDhdD+DdIUcJaoSaxxDNBX7XvaRW0IjzXISkgoOXJpATrpTOssLwwONv3OTbEfONX\nU5lH4G7bGpdAijudniki5lVnnApSPJwzXaPRK1O3BbwHgJVpRpCAfALKiKeRJppjJmpIVhzZt9n5\nlP15gL4EuM7P83R1WiO4qkBt8MEPDcr2OoMXP1XRTO9VikDcT+3AN8OnmLihJ3f6fqtrCZr7CycS\nhxnWJBJiROzy6bkjSVw/tHvsLeRviHT2B10L+1X25G0m2dCGeGq6+faHHYwAnGWDVUK++/8Bac+n\nkSuSURNi6I+flQvROOqK1XQ0uUx4rsxKPoMEHKU1bqNPtSgsnpct/jlxZY0IplvF30yt");

                // A successful install redirects with only the prefix, giving a query of
                // fragment=manage/<key>/licensed:.
                assertRedirectedToUpm(response, TestPlugins.LICENSE_CHECKER.getKey(), LICENSED_MESSAGE_PREFIX);
            }
        });
    }
    
    @Test
    public void canInstallValidNonEvalLicense() throws Exception
    {
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask()
        {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception
            {
                // The rejection tests reuse this string. Its acceptance here shows their failures
                // come from the user, the referrer or the key, not from the license.
                ClientResponse response = ops.postToLicenseReceiptServlet(TestPlugins.LICENSE_CHECKER.getKey(),
                        // valid license
                        "AAABJw0ODAoPeNqV0F1rwjARJhP7/QiQoqJFowQPMQtnixZ/3Bsf8p9xYARrAvLTfE+/Tv6K8D3li\n5ee8evxozaJH8RzcZSU/vd/VRyVNTQILbyLBDXpLX8KjY2j5UmxhoSCA15kN+tvJyRzL4zkxUQ5X\n+gz5tLd3Cm+zRkwnCBO+UsUADGUuHoF7eTXR2gABJVKrIoqmjrJpv5ZhEJgTcbTNk0quoYqvGX9w\neVGMgzgqBUGQjvrUJxhltaR0gGk3yOZebOII1JBYDxSFucC/MpC0tg6F+aFt/xWeNuU6t2olDmEo\nZYc1J7yiiJ3YNdQhu8bE2fYL7yw7N3aS5tQF+Qw1GshCa8B2PA24bR8KKdsn2vYwIUW3/a9bwemh\nWR1mLDCm5e6ZQu1k7UfSDUQYktMQUA63A+mUYjeK2B/6i2yITxMWWnYoTf/8VjBbvit/gtqqV/vh\nV/LW49uo", null);
                assertLicenseInstalled(TestPlugins.LICENSE_CHECKER, "AAABJw0ODAoPeNqV0F1rwjARJhP7/QiQoqJFowQPMQtnixZ/3Bsf8p9xYARrAvLTfE+/Tv6K8D3li\n5ee8evxozaJH8RzcZSU/vd/VRyVNTQILbyLBDXpLX8KjY2j5UmxhoSCA15kN+tvJyRzL4zkxUQ5X\n+gz5tLd3Cm+zRkwnCBO+UsUADGUuHoF7eTXR2gABJVKrIoqmjrJpv5ZhEJgTcbTNk0quoYqvGX9w\neVGMgzgqBUGQjvrUJxhltaR0gGk3yOZebOII1JBYDxSFucC/MpC0tg6F+aFt/xWeNuU6t2olDmEo\nZYc1J7yiiJ3YNdQhu8bE2fYL7yw7N3aS5tQF+Qw1GshCa8B2PA24bR8KKdsn2vYwIUW3/a9bwemh\nWR1mLDCm5e6ZQu1k7UfSDUQYktMQUA63A+mUYjeK2B/6i2yITxMWWnYoTf/8VjBbvit/gtqqV/vh\nV/LW49uo");

                assertRedirectedToUpm(response, TestPlugins.LICENSE_CHECKER.getKey(), LICENSED_MESSAGE_PREFIX);
            }
        });
    }
    
    @Test
    public void requestIsNotRejectedIfMacReferrerHeaderIsPresent() throws Exception
    {
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask()
        {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception
            {
                // The referrer is the MAC base URL, which must still let the install through and
                // redirect with the bare prefix.
                ClientResponse response = ops.postToLicenseReceiptServlet(TestPlugins.LICENSE_CHECKER.getKey(),
                        // valid license
                        "AAABGw0ODAoPeNqVkMtuwjUHMer+HhzvW9wZrLwyYFtPbvx8GnxulT0uj5US2PXzvne11lU63XodP\n7qjyLyv3IwSiDhdD+DdIUcJaoSaxxDNBX7XvaRW0IjzXISkgoOXJpATrpTOssLwwONv3OTbEfONX\nU5lH4G7bGpdAijudniki5lVnnApSPJwzXaPRK1O3BbwHgJVpRpCAfALKiKeRJppjJmpIVhzZt9n5\nlP15gL4EuM7P83R1WiO4qkBt8MEPDcr2OoMXP1XRTO9VikDcT+3AN8OnmLihJ3f6fqtrCZr7CycS\nhxnWJBJiROzy6bkjSVw/tHvsLeRviHT2B10L+1X25G0m2dCGeGq6+faHHYwAnGWDVUK++/8Bac+n\nkSuSURNi6I+flQvROOqK1XQ0uUx4rsxKPoMEHKU1bqNPtSgsnpct/jlxZY0IplvF30yt", getMacBaseUrl());
                assertLicenseInstalled(TestPlugins.LICENSE_CHECKER, "AAABGw0ODAoPeNqVkMtuwjUHMer+HhzvW9wZrLwyYFtPbvx8GnxulT0uj5US2PXzvne11lU63XodP\n7qjyLyv3IwSiDhdD+DdIUcJaoSaxxDNBX7XvaRW0IjzXISkgoOXJpATrpTOssLwwONv3OTbEfONX\nU5lH4G7bGpdAijudniki5lVnnApSPJwzXaPRK1O3BbwHgJVpRpCAfALKiKeRJppjJmpIVhzZt9n5\nlP15gL4EuM7P83R1WiO4qkBt8MEPDcr2OoMXP1XRTO9VikDcT+3AN8OnmLihJ3f6fqtrCZr7CycS\nhxnWJBJiROzy6bkjSVw/tHvsLeRviHT2B10L+1X25G0m2dCGeGq6+faHHYwAnGWDVUK++/8Bac+n\nkSuSURNi6I+flQvROOqK1XQ0uUx4rsxKPoMEHKU1bqNPtSgsnpct/jlxZY0IplvF30yt");

                assertRedirectedToUpm(response, TestPlugins.LICENSE_CHECKER.getKey(), LICENSED_MESSAGE_PREFIX);
            }
        });
    }    

    @Test
    public void addingValidLicenseAddsAuditLogEntry() throws Exception
    {
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask()
        {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception
            {
                // The feed is purged first so that the entry checked at index 0 comes from this
                // post and not from earlier activity.
                ops.purgeAuditLogFeed();
                ClientResponse response = ops.postToLicenseReceiptServlet(TestPlugins.LICENSE_CHECKER.getKey(),
                        // valid license
                        "AAABJw0ODAoPeNqV0F1rwjARJhP7/QiQoqJFowQPMQtnixZ/3Bsf8p9xYARrAvLTfE+/Tv6K8D3li\n5ee8evxozaJH8RzcZSU/vd/VRyVNTQILbyLBDXpLX8KjY2j5UmxhoSCA15kN+tvJyRzL4zkxUQ5X\n+gz5tLd3Cm+zRkwnCBO+UsUADGUuHoF7eTXR2gABJVKrIoqmjrJpv5ZhEJgTcbTNk0quoYqvGX9w\neVGMgzgqBUGQjvrUJxhltaR0gGk3yOZebOII1JBYDxSFucC/MpC0tg6F+aFt/xWeNuU6t2olDmEo\nZYc1J7yiiJ3YNdQhu8bE2fYL7yw7N3aS5tQF+Qw1GshCa8B2PA24bR8KKdsn2vYwIUW3/a9bwemh\nWR1mLDCm5e6ZQu1k7UfSDUQYktMQUA63A+mUYjeK2B/6i2yITxMWWnYoTf/8VjBbvit/gtqqV/vh\nV/LW49uo", null);
                assertLicenseInstalled(TestPlugins.LICENSE_CHECKER, "AAABJw0ODAoPeNqV0F1rwjARJhP7/QiQoqJFowQPMQtnixZ/3Bsf8p9xYARrAvLTfE+/Tv6K8D3li\n5ee8evxozaJH8RzcZSU/vd/VRyVNTQILbyLBDXpLX8KjY2j5UmxhoSCA15kN+tvJyRzL4zkxUQ5X\n+gz5tLd3Cm+zRkwnCBO+UsUADGUuHoF7eTXR2gABJVKrIoqmjrJpv5ZhEJgTcbTNk0quoYqvGX9w\neVGMgzgqBUGQjvrUJxhltaR0gGk3yOZebOII1JBYDxSFucC/MpC0tg6F+aFt/xWeNuU6t2olDmEo\nZYc1J7yiiJ3YNdQhu8bE2fYL7yw7N3aS5tQF+Qw1GshCa8B2PA24bR8KKdsn2vYwIUW3/a9bwemh\nWR1mLDCm5e6ZQu1k7UfSDUQYktMQUA63A+mUYjeK2B/6i2yITxMWWnYoTf/8VjBbvit/gtqqV/vh\nV/LW49uo");

                assertRedirectedToUpm(response, TestPlugins.LICENSE_CHECKER.getKey(), LICENSED_MESSAGE_PREFIX);

                // The feed is read through the sysadmin tester, not ops. The expected title has
                // the form "Added license key for <name> (<key>)".
                assertThat(getEntries(asSysadmin.tester.getAuditLogFeed()).get(0).getTitle(),
                        is(equalTo("Added license key for " + TestPlugins.LICENSE_CHECKER.getName() + " (" + TestPlugins.LICENSE_CHECKER.getKey() + ")")));
            }
        });
    }

    @Test
    public void updatingValidLicenseAddsAuditLogEntry() throws Exception
    {
        // Installs an initial license directly with setLicense, so the later servlet post replaces
        // an existing license instead of adding one.
        ClientResponse resp1 = asSysadmin.ops.setLicense(TestPlugins.LICENSE_CHECKER, "AAABCQ0ODAoPeNpdj0FPg0RHvs/6WrmgLpIUJft6wC5VVKqbC0jLJD4DpTZSrOZ6H0r/ry17MM3N0\n/F+rXabepWhOBX/gaseSrTf1Sj6UrESTgCscs6ENQs5p6Cf4cOgbdqcaiPjuNRJxH6urYbtswRml\nIwt6dILsV53fuFczL/d9BXM42FJNggnCKeQLrn0LNPlDJNhRpMGNlZb7TdEWoDQG2f8tcQf6tSuR\nMnbWiEcQ9CsnSQgVE31MY0uHG7rwIsPDVbNrtlrtSyZpL3FPTfcAzy/5gjoX6fGiejfblHSgvwpx\n4A9OK8dc/WNOmtI+92Khq3W4VQC0a18uLI8f/TdXR0b2bdcMawqesMeYHKDAJA3MRkwbA+aAwtOA\n3b/5yWQmuW+GiTmKNvpB6yOTyhzUdKrhfnqQ+UBVo==P71xj");
        // checkArgument throws IllegalArgumentException if the setup call did not return 200 OK.
        // The test then stops before the update path runs.
        checkArgument(resp1.getResponseStatus().equals(Response.Status.OK));
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask()
        {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations unsafeOps) throws Exception
            {
                // The purge comes after setLicense so the entry that call logs cannot be the one
                // checked at index 0.
                unsafeOps.purgeAuditLogFeed();
                ClientResponse resp2 = unsafeOps.postToLicenseReceiptServlet(TestPlugins.LICENSE_CHECKER.getKey(),
                        // valid license
                        "AAABJw0ODAoPeNqV0F1rwjARJhP7/QiQoqJFowQPMQtnixZ/3Bsf8p9xYARrAvLTfE+/Tv6K8D3li\n5ee8evxozaJH8RzcZSU/vd/VRyVNTQILbyLBDXpLX8KjY2j5UmxhoSCA15kN+tvJyRzL4zkxUQ5X\n+gz5tLd3Cm+zRkwnCBO+UsUADGUuHoF7eTXR2gABJVKrIoqmjrJpv5ZhEJgTcbTNk0quoYqvGX9w\neVGMgzgqBUGQjvrUJxhltaR0gGk3yOZebOII1JBYDxSFucC/MpC0tg6F+aFt/xWeNuU6t2olDmEo\nZYc1J7yiiJ3YNdQhu8bE2fYL7yw7N3aS5tQF+Qw1GshCa8B2PA24bR8KKdsn2vYwIUW3/a9bwemh\nWR1mLDCm5e6ZQu1k7UfSDUQYktMQUA63A+mUYjeK2B/6i2yITxMWWnYoTf/8VjBbvit/gtqqV/vh\nV/LW49uo", null);
                assertLicenseInstalled(TestPlugins.LICENSE_CHECKER, "AAABJw0ODAoPeNqV0F1rwjARJhP7/QiQoqJFowQPMQtnixZ/3Bsf8p9xYARrAvLTfE+/Tv6K8D3li\n5ee8evxozaJH8RzcZSU/vd/VRyVNTQILbyLBDXpLX8KjY2j5UmxhoSCA15kN+tvJyRzL4zkxUQ5X\n+gz5tLd3Cm+zRkwnCBO+UsUADGUuHoF7eTXR2gABJVKrIoqmjrJpv5ZhEJgTcbTNk0quoYqvGX9w\neVGMgzgqBUGQjvrUJxhltaR0gGk3yOZebOII1JBYDxSFucC/MpC0tg6F+aFt/xWeNuU6t2olDmEo\nZYc1J7yiiJ3YNdQhu8bE2fYL7yw7N3aS5tQF+Qw1GshCa8B2PA24bR8KKdsn2vYwIUW3/a9bwemh\nWR1mLDCm5e6ZQu1k7UfSDUQYktMQUA63A+mUYjeK2B/6i2yITxMWWnYoTf/8VjBbvit/gtqqV/vh\nV/LW49uo");

                assertRedirectedToUpm(resp2, TestPlugins.LICENSE_CHECKER.getKey(), LICENSED_MESSAGE_PREFIX);

                // Same title format as the add test but with "Updated", expected because a license
                // already existed before the post.
                assertThat(getEntries(asSysadmin.tester.getAuditLogFeed()).get(0).getTitle(),
                        is(equalTo("Updated license key for " + TestPlugins.LICENSE_CHECKER.getName() + " (" + TestPlugins.LICENSE_CHECKER.getKey() + ")")));
            }
        });
    }

    //- Private --------------------------------------------------------------------------------

    private void assertRedirectedToUpm(ClientResponse response, String pluginKey, String messageCode)
    {
        // Any status other than 302, including a 400 from the input checks, fails here before the
        // Location header is read.
        assertThat(response.getStatus(), equalTo(302));
        // Only the path is compared, so scheme, host or port differences between the Location
        // header and the built plugin manager URI are ignored.
        assertThat(getRedirectURI(response).getPath(), equalTo(asSysadmin.tester.getUriBuilder().buildUpmUri().getPath()));
        // The whole query must match. For key "p" and the invalid code it must be
        // "fragment=manage/p/licensed:upm.plugin.license.error.invalid.postback", so any extra
        // parameter fails. getQuery returns the decoded form.
        assertThat(getRedirectURI(response).getQuery(), equalTo("fragment=manage/" + pluginKey + "/" + messageCode));
    }

    private URI getRedirectURI(ClientResponse response)
    {
        // Takes the first Location value from the response metadata. The cast is needed because
        // the metadata values are typed as Object.
        String location = (String) response.getMetadata().getFirst(HttpHeaders.LOCATION);
        // A missing header fails here as an assertion rather than as a NullPointerException inside
        // URI.create.
        assertThat(location, notNullValue());

        // URI.create throws IllegalArgumentException if the header value is not a valid URI.
        return URI.create(location);
    }

    private void assertLicenseInstalled(TestPlugins plugin, String licenseString)
    {
        // The license is always read as sysadmin, whichever session made the post, because the
        // anonymous and non-admin sessions are the ones under test.
        final PluginLicenseRepresentation lic = asSysadmin.tester.getPluginLicense(plugin);
        // Exact string equality, so the stored license must keep every character of the posted
        // one, including the embedded newlines.
        assertThat(lic.getRawLicense(), equalTo(licenseString));
    }

    private void assertLicenseNotInstalled(TestPlugins plugin)
    {
        final PluginLicenseRepresentation lic = asSysadmin.tester.getPluginLicense(plugin);
        // A null raw license means none is stored. This relies on clearTestLicense having removed
        // any license before the test.
        assertThat(lic.getRawLicense(), nullValue());
    }

    private List<Entry> getEntries(Feed feed)
    {
        // Returns the feed's entries in feed order. Callers take index 0, which throws
        // IndexOutOfBoundsException if the feed has no entries after the post.
        return feed.getEntries();
    }
}
