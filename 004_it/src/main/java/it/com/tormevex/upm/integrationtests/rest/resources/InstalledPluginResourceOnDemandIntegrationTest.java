/*
 * Integration tests that run against a live host in on-demand mode and check how the plugin REST
 * resource reacts to the host licence. They cover two things: which of five link rels
 * ("trial-subscribe", "trial-resume", "trial-unsubscribe", "subscribe", "unsubscribe") an
 * installed plugin offers, and which active, subscription, evaluation and auto-renewal flags its
 * licence reports. A class rule prepares the host once, as sysadmin. After that, every test first
 * installs a host licence through asSysadmin.ops and then reads the plugin back through
 * asSysadmin.tester. Because the setup runs once per class rather than once per test, each test
 * sets its own licence first, so its result does not depend on which test ran before it. The link
 * tests differ only in licence string, plugin and rel, and they delegate to the two private
 * helpers at the end.
 */
package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.rest.representations.PluginLicenseRepresentation;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmMatchers;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * Excludes host groups from this class with a mix of wildcard-suffixed patterns and two exact
 * version entries. Removing an entry would run the on-demand licence and link checks on hosts that
 * the reason text says cannot support them.
 */
@TestGroups(
    excludes = {
        "refapp*", "fecru*", "stash*",
        "confluence-v4.1", "confluence-v4.2"
    },
    reason = "FeCru OD support is not implemented, Stash and RefApp isn't offered OD, and older versions of confluence do not" +
        "have their LicenseService implemented or accessible to plugins"
)
public class InstalledPluginResourceOnDemandIntegrationTest extends UpmResourceTestBase
{
    // The field is public static because JUnit's @ClassRule requires it, and the rule wraps the
    // whole class, so the task below runs once before the first test rather than before each one.
    // asSysadmin is not declared in this class and comes from UpmResourceTestBase. It must already
    // exist when this static initializer runs.
    @ClassRule public static TestRule setOnDemandStateAndInstallPlugin = TestRules.setupRule(
        asSysadmin,
        new RestTester.UnsafeTestTask()
        {
            // run is declared to throw Exception, so a failed install or mode switch propagates
            // out of the task instead of being swallowed here.
            @Override
            public void run(RestTester.StateChangingOperations ops) throws Exception
            {
                // Installs the INSTALLABLE test plugin and verifies the install. The off-market
                // tests near the end query this plugin, so they depend on this step.
                ops.installPluginsAndVerify(TestPlugins.INSTALLABLE);
                // Switches the host into on-demand mode after the install. Every link and flag
                // expectation in this class is written for that mode.
                ops.setIsOnDemand(true);
            }
        });

    // Untrialed-addon scenario. Under this host licence, the LICENSE_CHECKER plugin is expected to
    // offer "trial-subscribe" and none of the other four rels; the four tests that follow each
    // check one of those. Each test passes the full licence string to its helper, so it stays
    // independent of the others.
    @Test
    public void freeTrialLinkExistsForUntrialedAddon() throws Exception
    {
        assertLinkExists("AAAB5w0ODAoPeNqFU01vm0AQvfMrVuqZiIW4mW6q6RlmegbIDDEaBz6vTEc0dP30V75927eQ7YUz7\nuFKj3y38an8QyS7yx8eZD3H+NhrARi9JiewBVcD1veN9N0fWyLULyid/FX3pi3/z06p3bUW/8TFK\nLOrOH1GIABO/BrF2CS2iUEM+HWeCynLXnN6k+67NF91pNhaqHrrGDbgBBoMiFXMW9406VtmmMfhP\nJpv9IVOVHS8ZAJklnu36OgahN1VuvcB+o1k8IRULmL3hyEArDUC+hrNH0FNb4U1Q9SPNvxgfN+J8\ndwmlZMLOKAtMcj5mysWHCY7eI4s5hTMI5JwU2l7yaS+qTsntwhePqeos/dNKf9IC7oCo7aSvKuH3\nGc3k4dLTtPlWlA+Ld2m8p7iAcyKhM+1h/i++CV48yUGLiYiFFQzOaLTXuMW/OSR2C3CspQ7nNRf9\nb9vLWuMk5RWUI5vfTL+6I9ZKMSZnPuGrtFHA/pHs2UzWn1JJvRAO0cUuT14i7n/yRyKanH1FH0is\nT+bJ+AScgGNKs2BzBabqo56xD2As4oMxOQ8t82qOyfCTDPLLrrFRjflwTQsdESZG/0Do/6KxnsqS\nX6lDn4N/JX0avFSa/a1JJ8iKo2ldNf/jWah3Ae2UilVfE4yZAYVTUqgm2dr54AN3R3fMAWzU/T4t\n/SKDbQvHxoReuL5AJo5Gmcy5lEYInXwUS==M94p3", TestPlugins.LICENSE_CHECKER,
            "trial-subscribe");
    }

    // With the same licence as the test above, "trial-resume" must be absent. Among the scenarios
    // here, that rel is expected only for the stopped-trial licence further down.
    @Test
    public void resumeTrialLinkDoesNotExistForUntrialedAddon() throws Exception
    {
        assertLinkDoesNotExist("AAAB5w0ODAoPeNqFU01vm0AQvfMrVuqZiIW4mW6q6RlmegbIDDEaBz6vTEc0dP30V75927eQ7YUz7\nuFKj3y38an8QyS7yx8eZD3H+NhrARi9JiewBVcD1veN9N0fWyLULyid/FX3pi3/z06p3bUW/8TFK\nLOrOH1GIABO/BrF2CS2iUEM+HWeCynLXnN6k+67NF91pNhaqHrrGDbgBBoMiFXMW9406VtmmMfhP\nJpv9IVOVHS8ZAJklnu36OgahN1VuvcB+o1k8IRULmL3hyEArDUC+hrNH0FNb4U1Q9SPNvxgfN+J8\ndwmlZMLOKAtMcj5mysWHCY7eI4s5hTMI5JwU2l7yaS+qTsntwhePqeos/dNKf9IC7oCo7aSvKuH3\nGc3k4dLTtPlWlA+Ld2m8p7iAcyKhM+1h/i++CV48yUGLiYiFFQzOaLTXuMW/OSR2C3CspQ7nNRf9\nb9vLWuMk5RWUI5vfTL+6I9ZKMSZnPuGrtFHA/pHs2UzWn1JJvRAO0cUuT14i7n/yRyKanH1FH0is\nT+bJ+AScgGNKs2BzBabqo56xD2As4oMxOQ8t82qOyfCTDPLLrrFRjflwTQsdESZG/0Do/6KxnsqS\nX6lDn4N/JX0avFSa/a1JJ8iKo2ldNf/jWah3Ae2UilVfE4yZAYVTUqgm2dr54AN3R3fMAWzU/T4t\n/SKDbQvHxoReuL5AJo5Gmcy5lEYInXwUS==M94p3", TestPlugins.LICENSE_CHECKER,
            "trial-resume");
    }

    // "trial-unsubscribe" is absent for the untrialed licence. It appears only once the trialed
    // licence is installed, as stopTrialLinkExistsForTrialedAddon checks.
    @Test
    public void stopTrialLinkDoesNotExistForUntrialedAddon() throws Exception
    {
        assertLinkDoesNotExist("AAAB5w0ODAoPeNqFU01vm0AQvfMrVuqZiIW4mW6q6RlmegbIDDEaBz6vTEc0dP30V75927eQ7YUz7\nuFKj3y38an8QyS7yx8eZD3H+NhrARi9JiewBVcD1veN9N0fWyLULyid/FX3pi3/z06p3bUW/8TFK\nLOrOH1GIABO/BrF2CS2iUEM+HWeCynLXnN6k+67NF91pNhaqHrrGDbgBBoMiFXMW9406VtmmMfhP\nJpv9IVOVHS8ZAJklnu36OgahN1VuvcB+o1k8IRULmL3hyEArDUC+hrNH0FNb4U1Q9SPNvxgfN+J8\ndwmlZMLOKAtMcj5mysWHCY7eI4s5hTMI5JwU2l7yaS+qTsntwhePqeos/dNKf9IC7oCo7aSvKuH3\nGc3k4dLTtPlWlA+Ld2m8p7iAcyKhM+1h/i++CV48yUGLiYiFFQzOaLTXuMW/OSR2C3CspQ7nNRf9\nb9vLWuMk5RWUI5vfTL+6I9ZKMSZnPuGrtFHA/pHs2UzWn1JJvRAO0cUuT14i7n/yRyKanH1FH0is\nT+bJ+AScgGNKs2BzBabqo56xD2As4oMxOQ8t82qOyfCTDPLLrrFRjflwTQsdESZG/0Do/6KxnsqS\nX6lDn4N/JX0avFSa/a1JJ8iKo2ldNf/jWah3Ae2UilVfE4yZAYVTUqgm2dr54AN3R3fMAWzU/T4t\n/SKDbQvHxoReuL5AJo5Gmcy5lEYInXwUS==M94p3", TestPlugins.LICENSE_CHECKER,
            "trial-unsubscribe");
    }

    // "subscribe" is absent for the untrialed licence. It shows up only in the two unsubscribed
    // scenarios further down.
    @Test
    public void subscribeLinkDoesNotExistForUntrialedAddon() throws Exception
    {
        assertLinkDoesNotExist("AAAB5w0ODAoPeNqFU01vm0AQvfMrVuqZiIW4mW6q6RlmegbIDDEaBz6vTEc0dP30V75927eQ7YUz7\nuFKj3y38an8QyS7yx8eZD3H+NhrARi9JiewBVcD1veN9N0fWyLULyid/FX3pi3/z06p3bUW/8TFK\nLOrOH1GIABO/BrF2CS2iUEM+HWeCynLXnN6k+67NF91pNhaqHrrGDbgBBoMiFXMW9406VtmmMfhP\nJpv9IVOVHS8ZAJklnu36OgahN1VuvcB+o1k8IRULmL3hyEArDUC+hrNH0FNb4U1Q9SPNvxgfN+J8\ndwmlZMLOKAtMcj5mysWHCY7eI4s5hTMI5JwU2l7yaS+qTsntwhePqeos/dNKf9IC7oCo7aSvKuH3\nGc3k4dLTtPlWlA+Ld2m8p7iAcyKhM+1h/i++CV48yUGLiYiFFQzOaLTXuMW/OSR2C3CspQ7nNRf9\nb9vLWuMk5RWUI5vfTL+6I9ZKMSZnPuGrtFHA/pHs2UzWn1JJvRAO0cUuT14i7n/yRyKanH1FH0is\nT+bJ+AScgGNKs2BzBabqo56xD2As4oMxOQ8t82qOyfCTDPLLrrFRjflwTQsdESZG/0Do/6KxnsqS\nX6lDn4N/JX0avFSa/a1JJ8iKo2ldNf/jWah3Ae2UilVfE4yZAYVTUqgm2dr54AN3R3fMAWzU/T4t\n/SKDbQvHxoReuL5AJo5Gmcy5lEYInXwUS==M94p3", TestPlugins.LICENSE_CHECKER,
            "subscribe");
    }

    // "unsubscribe" is absent for the untrialed licence. Among all the scenarios here, only the
    // subscribed licence is expected to offer it.
    @Test
    public void unsubscribeLinkDoesNotExistForUntrialedAddon() throws Exception
    {
        assertLinkDoesNotExist("AAAB5w0ODAoPeNqFU01vm0AQvfMrVuqZiIW4mW6q6RlmegbIDDEaBz6vTEc0dP30V75927eQ7YUz7\nuFKj3y38an8QyS7yx8eZD3H+NhrARi9JiewBVcD1veN9N0fWyLULyid/FX3pi3/z06p3bUW/8TFK\nLOrOH1GIABO/BrF2CS2iUEM+HWeCynLXnN6k+67NF91pNhaqHrrGDbgBBoMiFXMW9406VtmmMfhP\nJpv9IVOVHS8ZAJklnu36OgahN1VuvcB+o1k8IRULmL3hyEArDUC+hrNH0FNb4U1Q9SPNvxgfN+J8\ndwmlZMLOKAtMcj5mysWHCY7eI4s5hTMI5JwU2l7yaS+qTsntwhePqeos/dNKf9IC7oCo7aSvKuH3\nGc3k4dLTtPlWlA+Ld2m8p7iAcyKhM+1h/i++CV48yUGLiYiFFQzOaLTXuMW/OSR2C3CspQ7nNRf9\nb9vLWuMk5RWUI5vfTL+6I9ZKMSZnPuGrtFHA/pHs2UzWn1JJvRAO0cUuT14i7n/yRyKanH1FH0is\nT+bJ+AScgGNKs2BzBabqo56xD2As4oMxOQ8t82qOyfCTDPLLrrFRjflwTQsdESZG/0Do/6KxnsqS\nX6lDn4N/JX0avFSa/a1JJ8iKo2ldNf/jWah3Ae2UilVfE4yZAYVTUqgm2dr54AN3R3fMAWzU/T4t\n/SKDbQvHxoReuL5AJo5Gmcy5lEYInXwUS==M94p3", TestPlugins.LICENSE_CHECKER,
            "unsubscribe");
    }

    // Trialed-addon scenario, using a different host licence string from the untrialed one. The
    // "trial-subscribe" link that the untrialed licence offered must now be gone. The helper sets
    // the licence before reading, so this holds whether or not the untrialed tests ran earlier.
    @Test
    public void freeTrialLinkDoesNotExistForTrialedAddon() throws Exception
    {
        assertLinkDoesNotExist("AAACKQ0ODAoPeNqVVE2TmkAQvfMrqMoZilHMrlZx1EWqORLMKxMKbpVaGVoCrTluDfE++xWtM4zwm\nxYJlr8+z0+/4kf5UxXPtXAVqtvp7EPLlobMg5tdHAyzkFU5uXgWm/Whh5xbkc+i9v06aJqQOEPQZ\nEqgO8ihKFgkhptnOkOPRAEFngIzC2rdGFnteZDkYGydtTkWwDUsmEkGZnwYoi58FKE3Eq/vg4tBY\nOetF6yxV/Nrf5q144Q2LxZwFkG/I+LXjsYqOjiWz09cmWrsZO3zACYRXislAKF13EQ/AYyaS1NQy\n99aloHvTFpWNKnKEO39xSzolIGgW2GeHQdcGj7nNMRQUnQxgAVCZsnOCC2rlZoJYB3ExZ2mmBPyh\nhVrjb4AqYhklZBc+QZ1T3rO+LLFrvZBO575ajzVBXGUMcpn3kxvfAJ2WwpNhJxEaxVMa2slFrTV6\nNWYrAvgzyn2/yUsSWMjsDqRSiPk9Rcl4KbXxTmZ4cQpK+Z6Z61M50OTQdnTPis58LBxaGhQacCDU\nu0aLRYNiR4LOpa57kU2d/zHg4A0DO4FGJ6cTxCGvPrK8FC8gOyWZPWNC0s+Vcfc+INoO+iKQqsuv\n0D3e/j36lf/jrIm3FdsA2TmcHJSAcfFsUzst7acOtvpE2aKE7nyHo5lOdTQ5OaZdvL5DtDnG34++\njHyeAc/HQbMrqZsGki58fyv8gztSFAibyowFvXfdjf+Btca7349i291/ayaDTUOGY0nH5dJ5wg4K\n1Cc8eW0uetkuSjATISCmbKK6c16NGGpq70IkW/5INXgU82vz", TestPlugins.LICENSE_CHECKER,
            "trial-subscribe");
    }

    // "trial-resume" is not offered while the trialed licence is in force. It is expected only for
    // the stopped-trial licence.
    @Test
    public void resumeTrialLinkDoesNotExistForTrialedAddon() throws Exception
    {
        assertLinkDoesNotExist("AAACKQ0ODAoPeNqVVE2TmkAQvfMrqMoZilHMrlZx1EWqORLMKxMKbpVaGVoCrTluDfE++xWtM4zwm\nxYJlr8+z0+/4kf5UxXPtXAVqtvp7EPLlobMg5tdHAyzkFU5uXgWm/Whh5xbkc+i9v06aJqQOEPQZ\nEqgO8ihKFgkhptnOkOPRAEFngIzC2rdGFnteZDkYGydtTkWwDUsmEkGZnwYoi58FKE3Eq/vg4tBY\nOetF6yxV/Nrf5q144Q2LxZwFkG/I+LXjsYqOjiWz09cmWrsZO3zACYRXislAKF13EQ/AYyaS1NQy\n99aloHvTFpWNKnKEO39xSzolIGgW2GeHQdcGj7nNMRQUnQxgAVCZsnOCC2rlZoJYB3ExZ2mmBPyh\nhVrjb4AqYhklZBc+QZ1T3rO+LLFrvZBO575ajzVBXGUMcpn3kxvfAJ2WwpNhJxEaxVMa2slFrTV6\nNWYrAvgzyn2/yUsSWMjsDqRSiPk9Rcl4KbXxTmZ4cQpK+Z6Z61M50OTQdnTPis58LBxaGhQacCDU\nu0aLRYNiR4LOpa57kU2d/zHg4A0DO4FGJ6cTxCGvPrK8FC8gOyWZPWNC0s+Vcfc+INoO+iKQqsuv\n0D3e/j36lf/jrIm3FdsA2TmcHJSAcfFsUzst7acOtvpE2aKE7nyHo5lOdTQ5OaZdvL5DtDnG34++\njHyeAc/HQbMrqZsGki58fyv8gztSFAibyowFvXfdjf+Btca7349i291/ayaDTUOGY0nH5dJ5wg4K\n1Cc8eW0uetkuSjATISCmbKK6c16NGGpq70IkW/5INXgU82vz", TestPlugins.LICENSE_CHECKER,
            "trial-resume");
    }

    // "trial-unsubscribe" is the single link expected for the trialed licence; the other four
    // tests in this group confirm that the remaining rels are absent.
    // trialedPluginLicensedAttributes reads this same licence with all four flags true.
    @Test
    public void stopTrialLinkExistsForTrialedAddon() throws Exception
    {
        assertLinkExists("AAACKQ0ODAoPeNqVVE2TmkAQvfMrqMoZilHMrlZx1EWqORLMKxMKbpVaGVoCrTluDfE++xWtM4zwm\nxYJlr8+z0+/4kf5UxXPtXAVqtvp7EPLlobMg5tdHAyzkFU5uXgWm/Whh5xbkc+i9v06aJqQOEPQZ\nEqgO8ihKFgkhptnOkOPRAEFngIzC2rdGFnteZDkYGydtTkWwDUsmEkGZnwYoi58FKE3Eq/vg4tBY\nOetF6yxV/Nrf5q144Q2LxZwFkG/I+LXjsYqOjiWz09cmWrsZO3zACYRXislAKF13EQ/AYyaS1NQy\n99aloHvTFpWNKnKEO39xSzolIGgW2GeHQdcGj7nNMRQUnQxgAVCZsnOCC2rlZoJYB3ExZ2mmBPyh\nhVrjb4AqYhklZBc+QZ1T3rO+LLFrvZBO575ajzVBXGUMcpn3kxvfAJ2WwpNhJxEaxVMa2slFrTV6\nNWYrAvgzyn2/yUsSWMjsDqRSiPk9Rcl4KbXxTmZ4cQpK+Z6Z61M50OTQdnTPis58LBxaGhQacCDU\nu0aLRYNiR4LOpa57kU2d/zHg4A0DO4FGJ6cTxCGvPrK8FC8gOyWZPWNC0s+Vcfc+INoO+iKQqsuv\n0D3e/j36lf/jrIm3FdsA2TmcHJSAcfFsUzst7acOtvpE2aKE7nyHo5lOdTQ5OaZdvL5DtDnG34++\njHyeAc/HQbMrqZsGki58fyv8gztSFAibyowFvXfdjf+Btca7349i291/ayaDTUOGY0nH5dJ5wg4K\n1Cc8eW0uetkuSjATISCmbKK6c16NGGpq70IkW/5INXgU82vz", TestPlugins.LICENSE_CHECKER,
            "trial-unsubscribe");
    }

    // "subscribe" stays hidden under the trialed licence, even though the licence reports
    // subscription true.
    @Test
    public void subscribeLinkDoesNotExistForTrialedAddon() throws Exception
    {
        assertLinkDoesNotExist("AAACKQ0ODAoPeNqVVE2TmkAQvfMrqMoZilHMrlZx1EWqORLMKxMKbpVaGVoCrTluDfE++xWtM4zwm\nxYJlr8+z0+/4kf5UxXPtXAVqtvp7EPLlobMg5tdHAyzkFU5uXgWm/Whh5xbkc+i9v06aJqQOEPQZ\nEqgO8ihKFgkhptnOkOPRAEFngIzC2rdGFnteZDkYGydtTkWwDUsmEkGZnwYoi58FKE3Eq/vg4tBY\nOetF6yxV/Nrf5q144Q2LxZwFkG/I+LXjsYqOjiWz09cmWrsZO3zACYRXislAKF13EQ/AYyaS1NQy\n99aloHvTFpWNKnKEO39xSzolIGgW2GeHQdcGj7nNMRQUnQxgAVCZsnOCC2rlZoJYB3ExZ2mmBPyh\nhVrjb4AqYhklZBc+QZ1T3rO+LLFrvZBO575ajzVBXGUMcpn3kxvfAJ2WwpNhJxEaxVMa2slFrTV6\nNWYrAvgzyn2/yUsSWMjsDqRSiPk9Rcl4KbXxTmZ4cQpK+Z6Z61M50OTQdnTPis58LBxaGhQacCDU\nu0aLRYNiR4LOpa57kU2d/zHg4A0DO4FGJ6cTxCGvPrK8FC8gOyWZPWNC0s+Vcfc+INoO+iKQqsuv\n0D3e/j36lf/jrIm3FdsA2TmcHJSAcfFsUzst7acOtvpE2aKE7nyHo5lOdTQ5OaZdvL5DtDnG34++\njHyeAc/HQbMrqZsGki58fyv8gztSFAibyowFvXfdjf+Btca7349i291/ayaDTUOGY0nH5dJ5wg4K\n1Cc8eW0uetkuSjATISCmbKK6c16NGGpq70IkW/5INXgU82vz", TestPlugins.LICENSE_CHECKER,
            "subscribe");
    }

    // "unsubscribe" also stays hidden here. For this licence, the rel the resource offers is
    // "trial-unsubscribe" instead.
    @Test
    public void unsubscribeLinkDoesNotExistForTrialedAddon() throws Exception
    {
        assertLinkDoesNotExist("AAACKQ0ODAoPeNqVVE2TmkAQvfMrqMoZilHMrlZx1EWqORLMKxMKbpVaGVoCrTluDfE++xWtM4zwm\nxYJlr8+z0+/4kf5UxXPtXAVqtvp7EPLlobMg5tdHAyzkFU5uXgWm/Whh5xbkc+i9v06aJqQOEPQZ\nEqgO8ihKFgkhptnOkOPRAEFngIzC2rdGFnteZDkYGydtTkWwDUsmEkGZnwYoi58FKE3Eq/vg4tBY\nOetF6yxV/Nrf5q144Q2LxZwFkG/I+LXjsYqOjiWz09cmWrsZO3zACYRXislAKF13EQ/AYyaS1NQy\n99aloHvTFpWNKnKEO39xSzolIGgW2GeHQdcGj7nNMRQUnQxgAVCZsnOCC2rlZoJYB3ExZ2mmBPyh\nhVrjb4AqYhklZBc+QZ1T3rO+LLFrvZBO575ajzVBXGUMcpn3kxvfAJ2WwpNhJxEaxVMa2slFrTV6\nNWYrAvgzyn2/yUsSWMjsDqRSiPk9Rcl4KbXxTmZ4cQpK+Z6Z61M50OTQdnTPis58LBxaGhQacCDU\nu0aLRYNiR4LOpa57kU2d/zHg4A0DO4FGJ6cTxCGvPrK8FC8gOyWZPWNC0s+Vcfc+INoO+iKQqsuv\n0D3e/j36lf/jrIm3FdsA2TmcHJSAcfFsUzst7acOtvpE2aKE7nyHo5lOdTQ5OaZdvL5DtDnG34++\njHyeAc/HQbMrqZsGki58fyv8gztSFAibyowFvXfdjf+Btca7349i291/ayaDTUOGY0nH5dJ5wg4K\n1Cc8eW0uetkuSjATISCmbKK6c16NGGpq70IkW/5INXgU82vz", TestPlugins.LICENSE_CHECKER,
            "unsubscribe");
    }

    // Stopped-trial scenario. Its licence string is the one inactiveTrialPluginLicensedAttributes
    // installs, where the plugin licence reads active false and evaluation true. The
    // "trial-subscribe" link must not reappear in this state.
    @Test
    public void freeTrialLinkDoesNotExistForStoppedTrial() throws Exception
    {
        assertLinkDoesNotExist("AAACLQ0ODAoPeNqVVMuOm0AQvPMVSDmDGGwnsSUOnkVpT0qhZTNUqLHHxMYxGxCxKdy428RFkUL/K\nfsGpbj5plj9au/WFriPDKemAqDZ2AAwodanLEnl57FcWESfSH/VqVarEUF+qW/7wg+wb2Ri0tOnD\nvMCG2ubS6IohTPR0QfNmPgwrf8fr3LqBDXsMx00sQnDEEVdJRWcZGs4dXJcoZS3TONCNZoFE5aE6\nTUS/rIqSzzhJGpZ4W79J7cy3S6lj8ORASe8U8VIhvMJhqzkN/PiC3YAhGPCCNIALQs/ujK0XMZTm\nMZmsdrfAzsao+TB9wlHfSM16xHZbZPUOgNPYL8iBKTGSfLjcVKJF7oJBGlDnFamP2chniheTjl5g\nRvnN+hi9zC67mAmIy1ZH51BWngKcWRE3oqkXeC6gpKHqGwvL7KjvdezgiVibTP9tnW9htckw/hYU\n97Izmno0YSuYJsZNV+VfGpqgnV3MUlIq/QIPfVGlCWikVqz4do3j5+D2/v6D0KADFuCFr1ejYlWs\nG+IBa58zFCzrxfGXn30GdpOdr5W6mdhjQQaeNoMoZUoz21mWwktZCTDCgJMKnL6O5RpzO2cz4ScU\nECxX/Iw2d+o5funj5Z1JVxO3a51RXpC4DVgXd/a8k4Tg8NnflnpVXER0rR18D6lRBlcHP/3BCKLy\n28ngggFk1oX4lktN69ef5Txa/ZbW3jrwB2lxbBn8pBXupS9/vDK6z/azL/v/Z0qLI7METnMOzVSw\nRXVwSFPKlsFMyC+HMIKBfFFpZaUpQLxM4ZgiFM82RaE4Mh6qYa=C89l4", TestPlugins.LICENSE_CHECKER,
            "trial-subscribe");
    }

    // "trial-resume" is the one link offered for a stopped trial. If it were missing, this licence
    // would expose none of the five rels, which is what the off-market tests expect for a
    // different plugin under the same licence.
    @Test
    public void resumeTrialLinkExistsForStoppedTrial() throws Exception
    {
        assertLinkExists("AAACLQ0ODAoPeNqVVMuOm0AQvPMVSDmDGGwnsSUOnkVpT0qhZTNUqLHHxMYxGxCxKdy428RFkUL/K\nfsGpbj5plj9au/WFriPDKemAqDZ2AAwodanLEnl57FcWESfSH/VqVarEUF+qW/7wg+wb2Ri0tOnD\nvMCG2ubS6IohTPR0QfNmPgwrf8fr3LqBDXsMx00sQnDEEVdJRWcZGs4dXJcoZS3TONCNZoFE5aE6\nTUS/rIqSzzhJGpZ4W79J7cy3S6lj8ORASe8U8VIhvMJhqzkN/PiC3YAhGPCCNIALQs/ujK0XMZTm\nMZmsdrfAzsao+TB9wlHfSM16xHZbZPUOgNPYL8iBKTGSfLjcVKJF7oJBGlDnFamP2chniheTjl5g\nRvnN+hi9zC67mAmIy1ZH51BWngKcWRE3oqkXeC6gpKHqGwvL7KjvdezgiVibTP9tnW9htckw/hYU\n97Izmno0YSuYJsZNV+VfGpqgnV3MUlIq/QIPfVGlCWikVqz4do3j5+D2/v6D0KADFuCFr1ejYlWs\nG+IBa58zFCzrxfGXn30GdpOdr5W6mdhjQQaeNoMoZUoz21mWwktZCTDCgJMKnL6O5RpzO2cz4ScU\nECxX/Iw2d+o5funj5Z1JVxO3a51RXpC4DVgXd/a8k4Tg8NnflnpVXER0rR18D6lRBlcHP/3BCKLy\n28ngggFk1oX4lktN69ef5Txa/ZbW3jrwB2lxbBn8pBXupS9/vDK6z/azL/v/Z0qLI7METnMOzVSw\nRXVwSFPKlsFMyC+HMIKBfFFpZaUpQLxM4ZgiFM82RaE4Mh6qYa=C89l4", TestPlugins.LICENSE_CHECKER,
            "trial-resume");
    }

    // "trial-unsubscribe" is gone once the trial is stopped, in contrast to the trialed licence,
    // where it is present.
    @Test
    public void stopTrialLinkDoesNotExistForStoppedTrial() throws Exception
    {
        assertLinkDoesNotExist("AAACLQ0ODAoPeNqVVMuOm0AQvPMVSDmDGGwnsSUOnkVpT0qhZTNUqLHHxMYxGxCxKdy428RFkUL/K\nfsGpbj5plj9au/WFriPDKemAqDZ2AAwodanLEnl57FcWESfSH/VqVarEUF+qW/7wg+wb2Ri0tOnD\nvMCG2ubS6IohTPR0QfNmPgwrf8fr3LqBDXsMx00sQnDEEVdJRWcZGs4dXJcoZS3TONCNZoFE5aE6\nTUS/rIqSzzhJGpZ4W79J7cy3S6lj8ORASe8U8VIhvMJhqzkN/PiC3YAhGPCCNIALQs/ujK0XMZTm\nMZmsdrfAzsao+TB9wlHfSM16xHZbZPUOgNPYL8iBKTGSfLjcVKJF7oJBGlDnFamP2chniheTjl5g\nRvnN+hi9zC67mAmIy1ZH51BWngKcWRE3oqkXeC6gpKHqGwvL7KjvdezgiVibTP9tnW9htckw/hYU\n97Izmno0YSuYJsZNV+VfGpqgnV3MUlIq/QIPfVGlCWikVqz4do3j5+D2/v6D0KADFuCFr1ejYlWs\nG+IBa58zFCzrxfGXn30GdpOdr5W6mdhjQQaeNoMoZUoz21mWwktZCTDCgJMKnL6O5RpzO2cz4ScU\nECxX/Iw2d+o5funj5Z1JVxO3a51RXpC4DVgXd/a8k4Tg8NnflnpVXER0rR18D6lRBlcHP/3BCKLy\n28ngggFk1oX4lktN69ef5Txa/ZbW3jrwB2lxbBn8pBXupS9/vDK6z/azL/v/Z0qLI7METnMOzVSw\nRXVwSFPKlsFMyC+HMIKBfFFpZaUpQLxM4ZgiFM82RaE4Mh6qYa=C89l4", TestPlugins.LICENSE_CHECKER,
            "trial-unsubscribe");
    }

    // "subscribe" is not offered for a stopped trial. The unsubscribed-and-inactive licence, which
    // also reads active false and auto-renewal false, does offer it. In the attribute tests,
    // evaluation is the only flag that differs between those two licences.
    @Test
    public void subscribeLinkDoesNotExistForStoppedTrial() throws Exception
    {
        assertLinkDoesNotExist("AAACLQ0ODAoPeNqVVMuOm0AQvPMVSDmDGGwnsSUOnkVpT0qhZTNUqLHHxMYxGxCxKdy428RFkUL/K\nfsGpbj5plj9au/WFriPDKemAqDZ2AAwodanLEnl57FcWESfSH/VqVarEUF+qW/7wg+wb2Ri0tOnD\nvMCG2ubS6IohTPR0QfNmPgwrf8fr3LqBDXsMx00sQnDEEVdJRWcZGs4dXJcoZS3TONCNZoFE5aE6\nTUS/rIqSzzhJGpZ4W79J7cy3S6lj8ORASe8U8VIhvMJhqzkN/PiC3YAhGPCCNIALQs/ujK0XMZTm\nMZmsdrfAzsao+TB9wlHfSM16xHZbZPUOgNPYL8iBKTGSfLjcVKJF7oJBGlDnFamP2chniheTjl5g\nRvnN+hi9zC67mAmIy1ZH51BWngKcWRE3oqkXeC6gpKHqGwvL7KjvdezgiVibTP9tnW9htckw/hYU\n97Izmno0YSuYJsZNV+VfGpqgnV3MUlIq/QIPfVGlCWikVqz4do3j5+D2/v6D0KADFuCFr1ejYlWs\nG+IBa58zFCzrxfGXn30GdpOdr5W6mdhjQQaeNoMoZUoz21mWwktZCTDCgJMKnL6O5RpzO2cz4ScU\nECxX/Iw2d+o5funj5Z1JVxO3a51RXpC4DVgXd/a8k4Tg8NnflnpVXER0rR18D6lRBlcHP/3BCKLy\n28ngggFk1oX4lktN69ef5Txa/ZbW3jrwB2lxbBn8pBXupS9/vDK6z/azL/v/Z0qLI7METnMOzVSw\nRXVwSFPKlsFMyC+HMIKBfFFpZaUpQLxM4ZgiFM82RaE4Mh6qYa=C89l4", TestPlugins.LICENSE_CHECKER,
            "subscribe");
    }

    // "unsubscribe" is absent for a stopped trial, as it is for every licence here whose
    // auto-renewal flag is false.
    @Test
    public void unsubscribeLinkDoesNotExistForStoppedTrial() throws Exception
    {
        assertLinkDoesNotExist("AAACLQ0ODAoPeNqVVMuOm0AQvPMVSDmDGGwnsSUOnkVpT0qhZTNUqLHHxMYxGxCxKdy428RFkUL/K\nfsGpbj5plj9au/WFriPDKemAqDZ2AAwodanLEnl57FcWESfSH/VqVarEUF+qW/7wg+wb2Ri0tOnD\nvMCG2ubS6IohTPR0QfNmPgwrf8fr3LqBDXsMx00sQnDEEVdJRWcZGs4dXJcoZS3TONCNZoFE5aE6\nTUS/rIqSzzhJGpZ4W79J7cy3S6lj8ORASe8U8VIhvMJhqzkN/PiC3YAhGPCCNIALQs/ujK0XMZTm\nMZmsdrfAzsao+TB9wlHfSM16xHZbZPUOgNPYL8iBKTGSfLjcVKJF7oJBGlDnFamP2chniheTjl5g\nRvnN+hi9zC67mAmIy1ZH51BWngKcWRE3oqkXeC6gpKHqGwvL7KjvdezgiVibTP9tnW9htckw/hYU\n97Izmno0YSuYJsZNV+VfGpqgnV3MUlIq/QIPfVGlCWikVqz4do3j5+D2/v6D0KADFuCFr1ejYlWs\nG+IBa58zFCzrxfGXn30GdpOdr5W6mdhjQQaeNoMoZUoz21mWwktZCTDCgJMKnL6O5RpzO2cz4ScU\nECxX/Iw2d+o5funj5Z1JVxO3a51RXpC4DVgXd/a8k4Tg8NnflnpVXER0rR18D6lRBlcHP/3BCKLy\n28ngggFk1oX4lktN69ef5Txa/ZbW3jrwB2lxbBn8pBXupS9/vDK6z/azL/v/Z0qLI7METnMOzVSw\nRXVwSFPKlsFMyC+HMIKBfFFpZaUpQLxM4ZgiFM82RaE4Mh6qYa=C89l4", TestPlugins.LICENSE_CHECKER,
            "unsubscribe");
    }

    // Subscribed-plugin scenario. Its licence matches subscribedPluginLicensedAttributes: active,
    // subscription and auto-renewal true, evaluation false. No "trial-subscribe" link is expected
    // for this licence.
    @Test
    public void freeTrialLinkDoesNotExistForSubscribedPlugin() throws Exception
    {
        assertLinkDoesNotExist("AAACHg0ODAoPeNqVVEtvm0AQvvMrVuoZxJrErS1l2NZRjzDnUovDRJ5WrZ0yLAptw57/fAKbL+JMD\nI34OMzS84st+KUgZYrJQMOcjo/1898i67BTKHGVui8xCiSMGZ71t2fqrQ4e/Fchk0k+Rqxfv94IX\nH2rjsDcRSZA0UYh4FMWLpGM37X+xoNAJGTCvX9U3aVzEGkXxH8hSSye35fp0bIhkLIE8ShOBO/MC\nkbAXr227BtAeTYKc6mC6LAY+0qoQvcPLeGhxso1bCLZLcI84NnlqQcqM6av5PjdVoMqHHD7RHAcq\n3tYU8uxgaBzAQ+cKN5QKk0MHIthJQjoUdZsATFkyS4JsxLGjdBoy1Pe8AQTVsDZrMgkY7ESA3yQJ\nAY864i9spITShfWQSet5UWcBWGsNY0GsuXJjsf4x9w6HYFuO1DTHvnuyEKAO1Qc2pvQ425wXZ94u\nZNzIjVp2XdEn4sXqiwYY0JVRxDg76Y6xN1j6fEqG7NCIUKKWmeceBh8/mtwmP+bmDbfrQlMfy1/7\nJsB2/BumaPUOQMnzjgQyDWUuNpXirRgF2DQUNkaU+nwp/JOT2OfgVeriQOVeY4y/ohoLEp/jGS65\nP6VmbX62tUWPgjx4pSFkyU/FvtQGZN3gxwdV+sUqNnc7qJ7lRDExmXzhMGU0h1+Njr9sgjSsYFac\nzOCdt3FmCszdeK20TiiGHBUot8+c5zA0Ht7/fW9zownFLqLUEFmoUhfmYEwFgu3RmE34VbV8dmnM\ndPmCl1XmagJ+hucIXHoa9+cJVsl/a==I15bo", TestPlugins.LICENSE_CHECKER,
            "trial-subscribe");
    }

    // "trial-resume" is absent for the subscribed licence. That rel appears only with the
    // stopped-trial licence.
    @Test
    public void resumeTrialLinkDoesNotExistForSubscribedPlugin() throws Exception
    {
        assertLinkDoesNotExist("AAACHg0ODAoPeNqVVEtvm0AQvvMrVuoZxJrErS1l2NZRjzDnUovDRJ5WrZ0yLAptw57/fAKbL+JMD\nI34OMzS84st+KUgZYrJQMOcjo/1898i67BTKHGVui8xCiSMGZ71t2fqrQ4e/Fchk0k+Rqxfv94IX\nH2rjsDcRSZA0UYh4FMWLpGM37X+xoNAJGTCvX9U3aVzEGkXxH8hSSye35fp0bIhkLIE8ShOBO/MC\nkbAXr227BtAeTYKc6mC6LAY+0qoQvcPLeGhxso1bCLZLcI84NnlqQcqM6av5PjdVoMqHHD7RHAcq\n3tYU8uxgaBzAQ+cKN5QKk0MHIthJQjoUdZsATFkyS4JsxLGjdBoy1Pe8AQTVsDZrMgkY7ESA3yQJ\nAY864i9spITShfWQSet5UWcBWGsNY0GsuXJjsf4x9w6HYFuO1DTHvnuyEKAO1Qc2pvQ425wXZ94u\nZNzIjVp2XdEn4sXqiwYY0JVRxDg76Y6xN1j6fEqG7NCIUKKWmeceBh8/mtwmP+bmDbfrQlMfy1/7\nJsB2/BumaPUOQMnzjgQyDWUuNpXirRgF2DQUNkaU+nwp/JOT2OfgVeriQOVeY4y/ohoLEp/jGS65\nP6VmbX62tUWPgjx4pSFkyU/FvtQGZN3gxwdV+sUqNnc7qJ7lRDExmXzhMGU0h1+Njr9sgjSsYFac\nzOCdt3FmCszdeK20TiiGHBUot8+c5zA0Ht7/fW9zownFLqLUEFmoUhfmYEwFgu3RmE34VbV8dmnM\ndPmCl1XmagJ+hucIXHoa9+cJVsl/a==I15bo", TestPlugins.LICENSE_CHECKER,
            "trial-resume");
    }

    // "trial-unsubscribe" is absent. It appears only in the trialed scenario, where evaluation is
    // true; this licence reports evaluation false.
    @Test
    public void stopTrialLinkDoesNotExistForSubscribedPlugin() throws Exception
    {
        assertLinkDoesNotExist("AAACHg0ODAoPeNqVVEtvm0AQvvMrVuoZxJrErS1l2NZRjzDnUovDRJ5WrZ0yLAptw57/fAKbL+JMD\nI34OMzS84st+KUgZYrJQMOcjo/1898i67BTKHGVui8xCiSMGZ71t2fqrQ4e/Fchk0k+Rqxfv94IX\nH2rjsDcRSZA0UYh4FMWLpGM37X+xoNAJGTCvX9U3aVzEGkXxH8hSSye35fp0bIhkLIE8ShOBO/MC\nkbAXr227BtAeTYKc6mC6LAY+0qoQvcPLeGhxso1bCLZLcI84NnlqQcqM6av5PjdVoMqHHD7RHAcq\n3tYU8uxgaBzAQ+cKN5QKk0MHIthJQjoUdZsATFkyS4JsxLGjdBoy1Pe8AQTVsDZrMgkY7ESA3yQJ\nAY864i9spITShfWQSet5UWcBWGsNY0GsuXJjsf4x9w6HYFuO1DTHvnuyEKAO1Qc2pvQ425wXZ94u\nZNzIjVp2XdEn4sXqiwYY0JVRxDg76Y6xN1j6fEqG7NCIUKKWmeceBh8/mtwmP+bmDbfrQlMfy1/7\nJsB2/BumaPUOQMnzjgQyDWUuNpXirRgF2DQUNkaU+nwp/JOT2OfgVeriQOVeY4y/ohoLEp/jGS65\nP6VmbX62tUWPgjx4pSFkyU/FvtQGZN3gxwdV+sUqNnc7qJ7lRDExmXzhMGU0h1+Njr9sgjSsYFac\nzOCdt3FmCszdeK20TiiGHBUot8+c5zA0Ht7/fW9zownFLqLUEFmoUhfmYEwFgu3RmE34VbV8dmnM\ndPmCl1XmagJ+hucIXHoa9+cJVsl/a==I15bo", TestPlugins.LICENSE_CHECKER,
            "trial-unsubscribe");
    }

    // "subscribe" is absent for the subscribed licence. The two unsubscribed scenarios are the
    // only ones where it is expected.
    @Test
    public void subscribeLinkDoesNotExistForSubscribedPlugin() throws Exception
    {
        assertLinkDoesNotExist("AAACHg0ODAoPeNqVVEtvm0AQvvMrVuoZxJrErS1l2NZRjzDnUovDRJ5WrZ0yLAptw57/fAKbL+JMD\nI34OMzS84st+KUgZYrJQMOcjo/1898i67BTKHGVui8xCiSMGZ71t2fqrQ4e/Fchk0k+Rqxfv94IX\nH2rjsDcRSZA0UYh4FMWLpGM37X+xoNAJGTCvX9U3aVzEGkXxH8hSSye35fp0bIhkLIE8ShOBO/MC\nkbAXr227BtAeTYKc6mC6LAY+0qoQvcPLeGhxso1bCLZLcI84NnlqQcqM6av5PjdVoMqHHD7RHAcq\n3tYU8uxgaBzAQ+cKN5QKk0MHIthJQjoUdZsATFkyS4JsxLGjdBoy1Pe8AQTVsDZrMgkY7ESA3yQJ\nAY864i9spITShfWQSet5UWcBWGsNY0GsuXJjsf4x9w6HYFuO1DTHvnuyEKAO1Qc2pvQ425wXZ94u\nZNzIjVp2XdEn4sXqiwYY0JVRxDg76Y6xN1j6fEqG7NCIUKKWmeceBh8/mtwmP+bmDbfrQlMfy1/7\nJsB2/BumaPUOQMnzjgQyDWUuNpXirRgF2DQUNkaU+nwp/JOT2OfgVeriQOVeY4y/ohoLEp/jGS65\nP6VmbX62tUWPgjx4pSFkyU/FvtQGZN3gxwdV+sUqNnc7qJ7lRDExmXzhMGU0h1+Njr9sgjSsYFac\nzOCdt3FmCszdeK20TiiGHBUot8+c5zA0Ht7/fW9zownFLqLUEFmoUhfmYEwFgu3RmE34VbV8dmnM\ndPmCl1XmagJ+hucIXHoa9+cJVsl/a==I15bo", TestPlugins.LICENSE_CHECKER,
            "subscribe");
    }

    // "unsubscribe" is the one link offered for a subscribed plugin. Across all seven scenarios,
    // this is the only test that expects that rel to be present.
    @Test
    public void unsubscribeLinkExistsForSubscribedPlugin() throws Exception
    {
        assertLinkExists("AAACHg0ODAoPeNqVVEtvm0AQvvMrVuoZxJrErS1l2NZRjzDnUovDRJ5WrZ0yLAptw57/fAKbL+JMD\nI34OMzS84st+KUgZYrJQMOcjo/1898i67BTKHGVui8xCiSMGZ71t2fqrQ4e/Fchk0k+Rqxfv94IX\nH2rjsDcRSZA0UYh4FMWLpGM37X+xoNAJGTCvX9U3aVzEGkXxH8hSSye35fp0bIhkLIE8ShOBO/MC\nkbAXr227BtAeTYKc6mC6LAY+0qoQvcPLeGhxso1bCLZLcI84NnlqQcqM6av5PjdVoMqHHD7RHAcq\n3tYU8uxgaBzAQ+cKN5QKk0MHIthJQjoUdZsATFkyS4JsxLGjdBoy1Pe8AQTVsDZrMgkY7ESA3yQJ\nAY864i9spITShfWQSet5UWcBWGsNY0GsuXJjsf4x9w6HYFuO1DTHvnuyEKAO1Qc2pvQ425wXZ94u\nZNzIjVp2XdEn4sXqiwYY0JVRxDg76Y6xN1j6fEqG7NCIUKKWmeceBh8/mtwmP+bmDbfrQlMfy1/7\nJsB2/BumaPUOQMnzjgQyDWUuNpXirRgF2DQUNkaU+nwp/JOT2OfgVeriQOVeY4y/ohoLEp/jGS65\nP6VmbX62tUWPgjx4pSFkyU/FvtQGZN3gxwdV+sUqNnc7qJ7lRDExmXzhMGU0h1+Njr9sgjSsYFac\nzOCdt3FmCszdeK20TiiGHBUot8+c5zA0Ht7/fW9zownFLqLUEFmoUhfmYEwFgu3RmE34VbV8dmnM\ndPmCl1XmagJ+hucIXHoa9+cJVsl/a==I15bo", TestPlugins.LICENSE_CHECKER,
            "unsubscribe");
    }

    // Unsubscribed-but-still-active scenario. Its licence matches
    // unsubscribedYetActivePluginLicensedAttributes: active and subscription true, evaluation and
    // auto-renewal false. "trial-subscribe" must be absent.
    @Test
    public void freeTrialLinkDoesNotExistForUnsubscribedYetActivePlugin() throws Exception
    {
        assertLinkDoesNotExist("AAACIQ0ODAoPeNqVVEuTmkAQvvMrqMoZihFNXKs4+MRSSEy1ZLUXFu4HKCnKqBXbibb/OfS7Lr9O6\nEEYOC5/a/wiO9FYmUxTXyrlJdoCaHbtoj8TlHh1hMUF1Kfm08t7awhNzT+on53ma+eqoMn70MkRn\nXPIRppUPNjoQQO2ZdMxWfvgW4erfRvOuQoXegPbEqPMgQgD3HfESs3hpWxpLb6SOHABLzJN7Te4Y\nLF/9WsV0dzWmNP3A+0Hmiq+EF9QlWbpLDwv3MlXfJesJLDXS0FP9ESEmWxYQsP6b89gGv8KpPOw6\nf4+H2rBagvG+Tc7xg2iBA8b5KIAGBTk1NwVv9DTHLVSuUEGcbtIPHdZW8nErPPPm0WdPqvc+NlcN\n6z5foG8aNqRjg2Buy0LoK1HeAwHMoDIKqmC45oxlfbeq7ohnrGgoEKkmv391TassC4OsaNmg4Q0+\nSXL91gDykCNP3Q8WTpirT1hWNeP7GBfN3LfaCDogn5+28P7dDQLKJCYbXDf7vFhJL5+bMTwjqSZJ\nTw/3SoC6kCVO5ItQKfMU0ktKMPUnD7xw77oHSXLoXGPypV7cTOJ7FpDm7wv74Spb2eU+SIyO+E9Q\n8LxUpwQOfKOuAqKA9jgx9lE7WK+QtiLsUqdqAPiQ8GVA5ACeD325VYhSlj0s3Yyg2a4qOq8tdJw0\nCD0ttH0BB4DNQJMMFJn4+RmJjKY2fe577fa06z0/jODb+lSUEkUHUpeJuTQAevbX74L7aiKtHROk\nBM0UsDXFJtl7QVfcNeV+yK8sQa49slNyq==B32uk",
                TestPlugins.LICENSE_CHECKER, "trial-subscribe");
    }

    // "trial-resume" is absent. Evaluation is false under this licence, unlike the stopped-trial
    // licence that does offer the rel.
    @Test
    public void resumeTrialLinkDoesNotExistForUnsubscribedYetActivePlugin() throws Exception
    {
        assertLinkDoesNotExist("AAACIQ0ODAoPeNqVVEuTmkAQvvMrqMoZihFNXKs4+MRSSEy1ZLUXFu4HKCnKqBXbibb/OfS7Lr9O6\nEEYOC5/a/wiO9FYmUxTXyrlJdoCaHbtoj8TlHh1hMUF1Kfm08t7awhNzT+on53ma+eqoMn70MkRn\nXPIRppUPNjoQQO2ZdMxWfvgW4erfRvOuQoXegPbEqPMgQgD3HfESs3hpWxpLb6SOHABLzJN7Te4Y\nLF/9WsV0dzWmNP3A+0Hmiq+EF9QlWbpLDwv3MlXfJesJLDXS0FP9ESEmWxYQsP6b89gGv8KpPOw6\nf4+H2rBagvG+Tc7xg2iBA8b5KIAGBTk1NwVv9DTHLVSuUEGcbtIPHdZW8nErPPPm0WdPqvc+NlcN\n6z5foG8aNqRjg2Buy0LoK1HeAwHMoDIKqmC45oxlfbeq7ohnrGgoEKkmv391TassC4OsaNmg4Q0+\nSXL91gDykCNP3Q8WTpirT1hWNeP7GBfN3LfaCDogn5+28P7dDQLKJCYbXDf7vFhJL5+bMTwjqSZJ\nTw/3SoC6kCVO5ItQKfMU0ktKMPUnD7xw77oHSXLoXGPypV7cTOJ7FpDm7wv74Spb2eU+SIyO+E9Q\n8LxUpwQOfKOuAqKA9jgx9lE7WK+QtiLsUqdqAPiQ8GVA5ACeD325VYhSlj0s3Yyg2a4qOq8tdJw0\nCD0ttH0BB4DNQJMMFJn4+RmJjKY2fe577fa06z0/jODb+lSUEkUHUpeJuTQAevbX74L7aiKtHROk\nBM0UsDXFJtl7QVfcNeV+yK8sQa49slNyq==B32uk",
                TestPlugins.LICENSE_CHECKER, "trial-resume");
    }

    // "trial-unsubscribe" is absent for this licence, as it is for every scenario except the
    // trialed one.
    @Test
    public void stopTrialLinkDoesNotExistForUnsubscribedYetActivePlugin() throws Exception
    {
        assertLinkDoesNotExist("AAACIQ0ODAoPeNqVVEuTmkAQvvMrqMoZihFNXKs4+MRSSEy1ZLUXFu4HKCnKqBXbibb/OfS7Lr9O6\nEEYOC5/a/wiO9FYmUxTXyrlJdoCaHbtoj8TlHh1hMUF1Kfm08t7awhNzT+on53ma+eqoMn70MkRn\nXPIRppUPNjoQQO2ZdMxWfvgW4erfRvOuQoXegPbEqPMgQgD3HfESs3hpWxpLb6SOHABLzJN7Te4Y\nLF/9WsV0dzWmNP3A+0Hmiq+EF9QlWbpLDwv3MlXfJesJLDXS0FP9ESEmWxYQsP6b89gGv8KpPOw6\nf4+H2rBagvG+Tc7xg2iBA8b5KIAGBTk1NwVv9DTHLVSuUEGcbtIPHdZW8nErPPPm0WdPqvc+NlcN\n6z5foG8aNqRjg2Buy0LoK1HeAwHMoDIKqmC45oxlfbeq7ohnrGgoEKkmv391TassC4OsaNmg4Q0+\nSXL91gDykCNP3Q8WTpirT1hWNeP7GBfN3LfaCDogn5+28P7dDQLKJCYbXDf7vFhJL5+bMTwjqSZJ\nTw/3SoC6kCVO5ItQKfMU0ktKMPUnD7xw77oHSXLoXGPypV7cTOJ7FpDm7wv74Spb2eU+SIyO+E9Q\n8LxUpwQOfKOuAqKA9jgx9lE7WK+QtiLsUqdqAPiQ8GVA5ACeD325VYhSlj0s3Yyg2a4qOq8tdJw0\nCD0ttH0BB4DNQJMMFJn4+RmJjKY2fe577fa06z0/jODb+lSUEkUHUpeJuTQAevbX74L7aiKtHROk\nBM0UsDXFJtl7QVfcNeV+yK8sQa49slNyq==B32uk",
                TestPlugins.LICENSE_CHECKER, "trial-unsubscribe");
    }

    // "subscribe" is the only rel expected to be present for this licence. The plugin still reads
    // active true, so the link does not wait for the licence to become inactive.
    @Test
    public void subscribeLinkExistsForUnsubscribedYetActivePlugin() throws Exception
    {
        assertLinkExists("AAACIQ0ODAoPeNqVVEuTmkAQvvMrqMoZihFNXKs4+MRSSEy1ZLUXFu4HKCnKqBXbibb/OfS7Lr9O6\nEEYOC5/a/wiO9FYmUxTXyrlJdoCaHbtoj8TlHh1hMUF1Kfm08t7awhNzT+on53ma+eqoMn70MkRn\nXPIRppUPNjoQQO2ZdMxWfvgW4erfRvOuQoXegPbEqPMgQgD3HfESs3hpWxpLb6SOHABLzJN7Te4Y\nLF/9WsV0dzWmNP3A+0Hmiq+EF9QlWbpLDwv3MlXfJesJLDXS0FP9ESEmWxYQsP6b89gGv8KpPOw6\nf4+H2rBagvG+Tc7xg2iBA8b5KIAGBTk1NwVv9DTHLVSuUEGcbtIPHdZW8nErPPPm0WdPqvc+NlcN\n6z5foG8aNqRjg2Buy0LoK1HeAwHMoDIKqmC45oxlfbeq7ohnrGgoEKkmv391TassC4OsaNmg4Q0+\nSXL91gDykCNP3Q8WTpirT1hWNeP7GBfN3LfaCDogn5+28P7dDQLKJCYbXDf7vFhJL5+bMTwjqSZJ\nTw/3SoC6kCVO5ItQKfMU0ktKMPUnD7xw77oHSXLoXGPypV7cTOJ7FpDm7wv74Spb2eU+SIyO+E9Q\n8LxUpwQOfKOuAqKA9jgx9lE7WK+QtiLsUqdqAPiQ8GVA5ACeD325VYhSlj0s3Yyg2a4qOq8tdJw0\nCD0ttH0BB4DNQJMMFJn4+RmJjKY2fe577fa06z0/jODb+lSUEkUHUpeJuTQAevbX74L7aiKtHROk\nBM0UsDXFJtl7QVfcNeV+yK8sQa49slNyq==B32uk",
                TestPlugins.LICENSE_CHECKER, "subscribe");
    }

    // "unsubscribe" is absent here. Auto-renewal is the one flag that separates this licence from
    // the subscribed one in the attribute tests, and that flip is enough to swap "unsubscribe" for
    // "subscribe".
    @Test
    public void unsubscribeLinkDoesNotExistForUnsubscribedYetActivePlugin() throws Exception
    {
        assertLinkDoesNotExist("AAACIQ0ODAoPeNqVVEuTmkAQvvMrqMoZihFNXKs4+MRSSEy1ZLUXFu4HKCnKqBXbibb/OfS7Lr9O6\nEEYOC5/a/wiO9FYmUxTXyrlJdoCaHbtoj8TlHh1hMUF1Kfm08t7awhNzT+on53ma+eqoMn70MkRn\nXPIRppUPNjoQQO2ZdMxWfvgW4erfRvOuQoXegPbEqPMgQgD3HfESs3hpWxpLb6SOHABLzJN7Te4Y\nLF/9WsV0dzWmNP3A+0Hmiq+EF9QlWbpLDwv3MlXfJesJLDXS0FP9ESEmWxYQsP6b89gGv8KpPOw6\nf4+H2rBagvG+Tc7xg2iBA8b5KIAGBTk1NwVv9DTHLVSuUEGcbtIPHdZW8nErPPPm0WdPqvc+NlcN\n6z5foG8aNqRjg2Buy0LoK1HeAwHMoDIKqmC45oxlfbeq7ohnrGgoEKkmv391TassC4OsaNmg4Q0+\nSXL91gDykCNP3Q8WTpirT1hWNeP7GBfN3LfaCDogn5+28P7dDQLKJCYbXDf7vFhJL5+bMTwjqSZJ\nTw/3SoC6kCVO5ItQKfMU0ktKMPUnD7xw77oHSXLoXGPypV7cTOJ7FpDm7wv74Spb2eU+SIyO+E9Q\n8LxUpwQOfKOuAqKA9jgx9lE7WK+QtiLsUqdqAPiQ8GVA5ACeD325VYhSlj0s3Yyg2a4qOq8tdJw0\nCD0ttH0BB4DNQJMMFJn4+RmJjKY2fe577fa06z0/jODb+lSUEkUHUpeJuTQAevbX74L7aiKtHROk\nBM0UsDXFJtl7QVfcNeV+yK8sQa49slNyq==B32uk",
                TestPlugins.LICENSE_CHECKER, "unsubscribe");
    }

    // Unsubscribed-and-inactive scenario. Its licence matches the attribute test in which every
    // flag except subscription is false. "trial-subscribe" must be absent.
    @Test
    public void freeTrialLinkDoesNotExistForUnsubscribedAndInactivePlugin() throws Exception
    {
        assertLinkDoesNotExist("AAACIg0ODAoPeNqVVMuOm0AQvPMVSDmDGBMcxRIHO/CypL9aSGeIq0dTnSfZxnzooe2/mFsW20Eph\nDpaAUWQ8JIZipj0M+EzLxZyNMIjRpvxKIWHTKmAZCJiZjB70DTXlrt8lb2qbs+qzm2cHktl0rLoF\nijQQ6fNM1WtdCHI1bQHbGor6o9nw9DgCENnZfF0lCrYvSnrVISxHXn0lZUxyMd6aJSWGzgwNSWZ0\nPURwfNqA9xjDZQk6YKFpE8/+fk3OMMsbOqTLrWwBBgs75DXJirJB2nNnVSmUmWFRUosdzX0FIBC/\nVP5+LjfN+rwt+QC5ryDeQG55qNFhEKIPuElEBa2cEAQrGIBVpDaW2nSpJ5GOr11ij2ecjIYUKG0K\nyTncyGQl4cuU4wRMRJs66gHRWizOkUJBHQW3SgamtY2hUO2n4Z9TPiqGYrKXRv7BmhVUAXn1YKJp\nyT3z4/DTpWh9IROEOu5PRDKOuvwFDBBE+2Iqg5TOq8nzjJWdsKVUZR+EAtAYYnZhJGcpdpApSnVV\nTrIud6N6Nm/vBYxIPVr8uGYHbFSOeqBI/3i3iIzNy7F1Xm4wNsn86KJS+vGemiMRciTA02Y2fwi/\n3YaHlbwuNpgVv8fYcrHtiuSNDkZFd0chaxrhODr4tkQC11dGiLR+/kwvnPa4YPjalhp/7w20SCwW\n4RaaeaYdHM8f3TJPKDGt7k7+BGHPmr8/cQ0Jcm2jt8A6ouvoRUyTjMyNLOfhDfL5T1wwRYSSmFez\nWIh9uTOLsBzpZTOcZMo+phOgj57fy4EHBv=H67sf",
                TestPlugins.LICENSE_CHECKER, "trial-subscribe");
    }

    // "trial-resume" is absent. Evaluation is false here, and that flag separates this licence
    // from the stopped-trial one, which does offer the rel.
    @Test
    public void resumeTrialLinkDoesNotExistForUnsubscribedAndInactivePlugin() throws Exception
    {
        assertLinkDoesNotExist("AAACIg0ODAoPeNqVVMuOm0AQvPMVSDmDGBMcxRIHO/CypL9aSGeIq0dTnSfZxnzooe2/mFsW20Eph\nDpaAUWQ8JIZipj0M+EzLxZyNMIjRpvxKIWHTKmAZCJiZjB70DTXlrt8lb2qbs+qzm2cHktl0rLoF\nijQQ6fNM1WtdCHI1bQHbGor6o9nw9DgCENnZfF0lCrYvSnrVISxHXn0lZUxyMd6aJSWGzgwNSWZ0\nPURwfNqA9xjDZQk6YKFpE8/+fk3OMMsbOqTLrWwBBgs75DXJirJB2nNnVSmUmWFRUosdzX0FIBC/\nVP5+LjfN+rwt+QC5ryDeQG55qNFhEKIPuElEBa2cEAQrGIBVpDaW2nSpJ5GOr11ij2ecjIYUKG0K\nyTncyGQl4cuU4wRMRJs66gHRWizOkUJBHQW3SgamtY2hUO2n4Z9TPiqGYrKXRv7BmhVUAXn1YKJp\nyT3z4/DTpWh9IROEOu5PRDKOuvwFDBBE+2Iqg5TOq8nzjJWdsKVUZR+EAtAYYnZhJGcpdpApSnVV\nTrIud6N6Nm/vBYxIPVr8uGYHbFSOeqBI/3i3iIzNy7F1Xm4wNsn86KJS+vGemiMRciTA02Y2fwi/\n3YaHlbwuNpgVv8fYcrHtiuSNDkZFd0chaxrhODr4tkQC11dGiLR+/kwvnPa4YPjalhp/7w20SCwW\n4RaaeaYdHM8f3TJPKDGt7k7+BGHPmr8/cQ0Jcm2jt8A6ouvoRUyTjMyNLOfhDfL5T1wwRYSSmFez\nWIh9uTOLsBzpZTOcZMo+phOgj57fy4EHBv=H67sf",
                TestPlugins.LICENSE_CHECKER, "trial-resume");
    }

    // "trial-unsubscribe" is absent for this licence as well.
    @Test
    public void stopTrialLinkDoesNotExistForUnsubscribedAndInactivePlugin() throws Exception
    {
        assertLinkDoesNotExist("AAACIg0ODAoPeNqVVMuOm0AQvPMVSDmDGBMcxRIHO/CypL9aSGeIq0dTnSfZxnzooe2/mFsW20Eph\nDpaAUWQ8JIZipj0M+EzLxZyNMIjRpvxKIWHTKmAZCJiZjB70DTXlrt8lb2qbs+qzm2cHktl0rLoF\nijQQ6fNM1WtdCHI1bQHbGor6o9nw9DgCENnZfF0lCrYvSnrVISxHXn0lZUxyMd6aJSWGzgwNSWZ0\nPURwfNqA9xjDZQk6YKFpE8/+fk3OMMsbOqTLrWwBBgs75DXJirJB2nNnVSmUmWFRUosdzX0FIBC/\nVP5+LjfN+rwt+QC5ryDeQG55qNFhEKIPuElEBa2cEAQrGIBVpDaW2nSpJ5GOr11ij2ecjIYUKG0K\nyTncyGQl4cuU4wRMRJs66gHRWizOkUJBHQW3SgamtY2hUO2n4Z9TPiqGYrKXRv7BmhVUAXn1YKJp\nyT3z4/DTpWh9IROEOu5PRDKOuvwFDBBE+2Iqg5TOq8nzjJWdsKVUZR+EAtAYYnZhJGcpdpApSnVV\nTrIud6N6Nm/vBYxIPVr8uGYHbFSOeqBI/3i3iIzNy7F1Xm4wNsn86KJS+vGemiMRciTA02Y2fwi/\n3YaHlbwuNpgVv8fYcrHtiuSNDkZFd0chaxrhODr4tkQC11dGiLR+/kwvnPa4YPjalhp/7w20SCwW\n4RaaeaYdHM8f3TJPKDGt7k7+BGHPmr8/cQ0Jcm2jt8A6ouvoRUyTjMyNLOfhDfL5T1wwRYSSmFez\nWIh9uTOLsBzpZTOcZMo+phOgj57fy4EHBv=H67sf",
                TestPlugins.LICENSE_CHECKER, "trial-unsubscribe");
    }

    // "subscribe" is still offered when the licence is also inactive. The active flag, which is
    // the only difference from the yet-active scenario, does not change this link.
    @Test
    public void subscribeLinkExistsForUnsubscribedAndInactivePlugin() throws Exception
    {
        assertLinkExists("AAACIg0ODAoPeNqVVMuOm0AQvPMVSDmDGBMcxRIHO/CypL9aSGeIq0dTnSfZxnzooe2/mFsW20Eph\nDpaAUWQ8JIZipj0M+EzLxZyNMIjRpvxKIWHTKmAZCJiZjB70DTXlrt8lb2qbs+qzm2cHktl0rLoF\nijQQ6fNM1WtdCHI1bQHbGor6o9nw9DgCENnZfF0lCrYvSnrVISxHXn0lZUxyMd6aJSWGzgwNSWZ0\nPURwfNqA9xjDZQk6YKFpE8/+fk3OMMsbOqTLrWwBBgs75DXJirJB2nNnVSmUmWFRUosdzX0FIBC/\nVP5+LjfN+rwt+QC5ryDeQG55qNFhEKIPuElEBa2cEAQrGIBVpDaW2nSpJ5GOr11ij2ecjIYUKG0K\nyTncyGQl4cuU4wRMRJs66gHRWizOkUJBHQW3SgamtY2hUO2n4Z9TPiqGYrKXRv7BmhVUAXn1YKJp\nyT3z4/DTpWh9IROEOu5PRDKOuvwFDBBE+2Iqg5TOq8nzjJWdsKVUZR+EAtAYYnZhJGcpdpApSnVV\nTrIud6N6Nm/vBYxIPVr8uGYHbFSOeqBI/3i3iIzNy7F1Xm4wNsn86KJS+vGemiMRciTA02Y2fwi/\n3YaHlbwuNpgVv8fYcrHtiuSNDkZFd0chaxrhODr4tkQC11dGiLR+/kwvnPa4YPjalhp/7w20SCwW\n4RaaeaYdHM8f3TJPKDGt7k7+BGHPmr8/cQ0Jcm2jt8A6ouvoRUyTjMyNLOfhDfL5T1wwRYSSmFez\nWIh9uTOLsBzpZTOcZMo+phOgj57fy4EHBv=H67sf",
                TestPlugins.LICENSE_CHECKER, "subscribe");
    }

    // "unsubscribe" is absent, matching every other scenario whose attribute test expects
    // auto-renewal false.
    @Test
    public void unsubscribeLinkDoesNotExistForUnsubscribedAndInactivePlugin() throws Exception
    {
        assertLinkDoesNotExist("AAACIg0ODAoPeNqVVMuOm0AQvPMVSDmDGBMcxRIHO/CypL9aSGeIq0dTnSfZxnzooe2/mFsW20Eph\nDpaAUWQ8JIZipj0M+EzLxZyNMIjRpvxKIWHTKmAZCJiZjB70DTXlrt8lb2qbs+qzm2cHktl0rLoF\nijQQ6fNM1WtdCHI1bQHbGor6o9nw9DgCENnZfF0lCrYvSnrVISxHXn0lZUxyMd6aJSWGzgwNSWZ0\nPURwfNqA9xjDZQk6YKFpE8/+fk3OMMsbOqTLrWwBBgs75DXJirJB2nNnVSmUmWFRUosdzX0FIBC/\nVP5+LjfN+rwt+QC5ryDeQG55qNFhEKIPuElEBa2cEAQrGIBVpDaW2nSpJ5GOr11ij2ecjIYUKG0K\nyTncyGQl4cuU4wRMRJs66gHRWizOkUJBHQW3SgamtY2hUO2n4Z9TPiqGYrKXRv7BmhVUAXn1YKJp\nyT3z4/DTpWh9IROEOu5PRDKOuvwFDBBE+2Iqg5TOq8nzjJWdsKVUZR+EAtAYYnZhJGcpdpApSnVV\nTrIud6N6Nm/vBYxIPVr8uGYHbFSOeqBI/3i3iIzNy7F1Xm4wNsn86KJS+vGemiMRciTA02Y2fwi/\n3YaHlbwuNpgVv8fYcrHtiuSNDkZFd0chaxrhODr4tkQC11dGiLR+/kwvnPa4YPjalhp/7w20SCwW\n4RaaeaYdHM8f3TJPKDGt7k7+BGHPmr8/cQ0Jcm2jt8A6ouvoRUyTjMyNLOfhDfL5T1wwRYSSmFez\nWIh9uTOLsBzpZTOcZMo+phOgj57fy4EHBv=H67sf",
                TestPlugins.LICENSE_CHECKER, "unsubscribe");
    }

    // Off-market scenario. It reuses the stopped-trial licence string but queries
    // TestPlugins.INSTALLABLE, the plugin the class rule installed, instead of LICENSE_CHECKER.
    // Under the licence where LICENSE_CHECKER offers "trial-resume", this plugin must offer none
    // of the five rels. This first test covers "trial-subscribe".
    @Test
    public void freeTrialLinkDoesNotExistForOffMarketPlugin() throws Exception
    {
        assertLinkDoesNotExist("AAACLQ0ODAoPeNqVVMuOm0AQvPMVSDmDGGwnsSUOnkVpT0qhZTNUqLHHxMYxGxCxKdy428RFkUL/K\nfsGpbj5plj9au/WFriPDKemAqDZ2AAwodanLEnl57FcWESfSH/VqVarEUF+qW/7wg+wb2Ri0tOnD\nvMCG2ubS6IohTPR0QfNmPgwrf8fr3LqBDXsMx00sQnDEEVdJRWcZGs4dXJcoZS3TONCNZoFE5aE6\nTUS/rIqSzzhJGpZ4W79J7cy3S6lj8ORASe8U8VIhvMJhqzkN/PiC3YAhGPCCNIALQs/ujK0XMZTm\nMZmsdrfAzsao+TB9wlHfSM16xHZbZPUOgNPYL8iBKTGSfLjcVKJF7oJBGlDnFamP2chniheTjl5g\nRvnN+hi9zC67mAmIy1ZH51BWngKcWRE3oqkXeC6gpKHqGwvL7KjvdezgiVibTP9tnW9htckw/hYU\n97Izmno0YSuYJsZNV+VfGpqgnV3MUlIq/QIPfVGlCWikVqz4do3j5+D2/v6D0KADFuCFr1ejYlWs\nG+IBa58zFCzrxfGXn30GdpOdr5W6mdhjQQaeNoMoZUoz21mWwktZCTDCgJMKnL6O5RpzO2cz4ScU\nECxX/Iw2d+o5funj5Z1JVxO3a51RXpC4DVgXd/a8k4Tg8NnflnpVXER0rR18D6lRBlcHP/3BCKLy\n28ngggFk1oX4lktN69ef5Txa/ZbW3jrwB2lxbBn8pBXupS9/vDK6z/azL/v/Z0qLI7METnMOzVSw\nRXVwSFPKlsFMyC+HMIKBfFFpZaUpQLxM4ZgiFM82RaE4Mh6qYa=C89l4",
                TestPlugins.INSTALLABLE, "trial-subscribe");
    }

    // The only difference from resumeTrialLinkExistsForStoppedTrial is which plugin is asked.
    // Passing LICENSE_CHECKER here would turn this expectation into a failure.
    @Test
    public void resumeTrialLinkDoesNotExistForOffMarketPlugin() throws Exception
    {
        assertLinkDoesNotExist("AAACLQ0ODAoPeNqVVMuOm0AQvPMVSDmDGGwnsSUOnkVpT0qhZTNUqLHHxMYxGxCxKdy428RFkUL/K\nfsGpbj5plj9au/WFriPDKemAqDZ2AAwodanLEnl57FcWESfSH/VqVarEUF+qW/7wg+wb2Ri0tOnD\nvMCG2ubS6IohTPR0QfNmPgwrf8fr3LqBDXsMx00sQnDEEVdJRWcZGs4dXJcoZS3TONCNZoFE5aE6\nTUS/rIqSzzhJGpZ4W79J7cy3S6lj8ORASe8U8VIhvMJhqzkN/PiC3YAhGPCCNIALQs/ujK0XMZTm\nMZmsdrfAzsao+TB9wlHfSM16xHZbZPUOgNPYL8iBKTGSfLjcVKJF7oJBGlDnFamP2chniheTjl5g\nRvnN+hi9zC67mAmIy1ZH51BWngKcWRE3oqkXeC6gpKHqGwvL7KjvdezgiVibTP9tnW9htckw/hYU\n97Izmno0YSuYJsZNV+VfGpqgnV3MUlIq/QIPfVGlCWikVqz4do3j5+D2/v6D0KADFuCFr1ejYlWs\nG+IBa58zFCzrxfGXn30GdpOdr5W6mdhjQQaeNoMoZUoz21mWwktZCTDCgJMKnL6O5RpzO2cz4ScU\nECxX/Iw2d+o5funj5Z1JVxO3a51RXpC4DVgXd/a8k4Tg8NnflnpVXER0rR18D6lRBlcHP/3BCKLy\n28ngggFk1oX4lktN69ef5Txa/ZbW3jrwB2lxbBn8pBXupS9/vDK6z/azL/v/Z0qLI7METnMOzVSw\nRXVwSFPKlsFMyC+HMIKBfFFpZaUpQLxM4ZgiFM82RaE4Mh6qYa=C89l4",
                TestPlugins.INSTALLABLE, "trial-resume");
    }

    // "trial-unsubscribe" is absent for INSTALLABLE, just as it is for LICENSE_CHECKER under this
    // licence.
    @Test
    public void stopTrialLinkDoesNotExistForOffMarketPlugin() throws Exception
    {
        assertLinkDoesNotExist("AAACLQ0ODAoPeNqVVMuOm0AQvPMVSDmDGGwnsSUOnkVpT0qhZTNUqLHHxMYxGxCxKdy428RFkUL/K\nfsGpbj5plj9au/WFriPDKemAqDZ2AAwodanLEnl57FcWESfSH/VqVarEUF+qW/7wg+wb2Ri0tOnD\nvMCG2ubS6IohTPR0QfNmPgwrf8fr3LqBDXsMx00sQnDEEVdJRWcZGs4dXJcoZS3TONCNZoFE5aE6\nTUS/rIqSzzhJGpZ4W79J7cy3S6lj8ORASe8U8VIhvMJhqzkN/PiC3YAhGPCCNIALQs/ujK0XMZTm\nMZmsdrfAzsao+TB9wlHfSM16xHZbZPUOgNPYL8iBKTGSfLjcVKJF7oJBGlDnFamP2chniheTjl5g\nRvnN+hi9zC67mAmIy1ZH51BWngKcWRE3oqkXeC6gpKHqGwvL7KjvdezgiVibTP9tnW9htckw/hYU\n97Izmno0YSuYJsZNV+VfGpqgnV3MUlIq/QIPfVGlCWikVqz4do3j5+D2/v6D0KADFuCFr1ejYlWs\nG+IBa58zFCzrxfGXn30GdpOdr5W6mdhjQQaeNoMoZUoz21mWwktZCTDCgJMKnL6O5RpzO2cz4ScU\nECxX/Iw2d+o5funj5Z1JVxO3a51RXpC4DVgXd/a8k4Tg8NnflnpVXER0rR18D6lRBlcHP/3BCKLy\n28ngggFk1oX4lktN69ef5Txa/ZbW3jrwB2lxbBn8pBXupS9/vDK6z/azL/v/Z0qLI7METnMOzVSw\nRXVwSFPKlsFMyC+HMIKBfFFpZaUpQLxM4ZgiFM82RaE4Mh6qYa=C89l4",
                TestPlugins.INSTALLABLE, "trial-unsubscribe");
    }

    // "subscribe" is absent for INSTALLABLE under the stopped-trial licence.
    @Test
    public void subscribeLinkDoesNotExistForOffMarketPlugin() throws Exception
    {
        assertLinkDoesNotExist("AAACLQ0ODAoPeNqVVMuOm0AQvPMVSDmDGGwnsSUOnkVpT0qhZTNUqLHHxMYxGxCxKdy428RFkUL/K\nfsGpbj5plj9au/WFriPDKemAqDZ2AAwodanLEnl57FcWESfSH/VqVarEUF+qW/7wg+wb2Ri0tOnD\nvMCG2ubS6IohTPR0QfNmPgwrf8fr3LqBDXsMx00sQnDEEVdJRWcZGs4dXJcoZS3TONCNZoFE5aE6\nTUS/rIqSzzhJGpZ4W79J7cy3S6lj8ORASe8U8VIhvMJhqzkN/PiC3YAhGPCCNIALQs/ujK0XMZTm\nMZmsdrfAzsao+TB9wlHfSM16xHZbZPUOgNPYL8iBKTGSfLjcVKJF7oJBGlDnFamP2chniheTjl5g\nRvnN+hi9zC67mAmIy1ZH51BWngKcWRE3oqkXeC6gpKHqGwvL7KjvdezgiVibTP9tnW9htckw/hYU\n97Izmno0YSuYJsZNV+VfGpqgnV3MUlIq/QIPfVGlCWikVqz4do3j5+D2/v6D0KADFuCFr1ejYlWs\nG+IBa58zFCzrxfGXn30GdpOdr5W6mdhjQQaeNoMoZUoz21mWwktZCTDCgJMKnL6O5RpzO2cz4ScU\nECxX/Iw2d+o5funj5Z1JVxO3a51RXpC4DVgXd/a8k4Tg8NnflnpVXER0rR18D6lRBlcHP/3BCKLy\n28ngggFk1oX4lktN69ef5Txa/ZbW3jrwB2lxbBn8pBXupS9/vDK6z/azL/v/Z0qLI7METnMOzVSw\nRXVwSFPKlsFMyC+HMIKBfFFpZaUpQLxM4ZgiFM82RaE4Mh6qYa=C89l4",
                TestPlugins.INSTALLABLE, "subscribe");
    }

    // "unsubscribe" is absent too. Together with the four tests above, this confirms that
    // INSTALLABLE offers none of the five rels.
    @Test
    public void unsubscribeLinkDoesNotExistForOffMarketPlugin() throws Exception
    {
        assertLinkDoesNotExist("AAACLQ0ODAoPeNqVVMuOm0AQvPMVSDmDGGwnsSUOnkVpT0qhZTNUqLHHxMYxGxCxKdy428RFkUL/K\nfsGpbj5plj9au/WFriPDKemAqDZ2AAwodanLEnl57FcWESfSH/VqVarEUF+qW/7wg+wb2Ri0tOnD\nvMCG2ubS6IohTPR0QfNmPgwrf8fr3LqBDXsMx00sQnDEEVdJRWcZGs4dXJcoZS3TONCNZoFE5aE6\nTUS/rIqSzzhJGpZ4W79J7cy3S6lj8ORASe8U8VIhvMJhqzkN/PiC3YAhGPCCNIALQs/ujK0XMZTm\nMZmsdrfAzsao+TB9wlHfSM16xHZbZPUOgNPYL8iBKTGSfLjcVKJF7oJBGlDnFamP2chniheTjl5g\nRvnN+hi9zC67mAmIy1ZH51BWngKcWRE3oqkXeC6gpKHqGwvL7KjvdezgiVibTP9tnW9htckw/hYU\n97Izmno0YSuYJsZNV+VfGpqgnV3MUlIq/QIPfVGlCWikVqz4do3j5+D2/v6D0KADFuCFr1ejYlWs\nG+IBa58zFCzrxfGXn30GdpOdr5W6mdhjQQaeNoMoZUoz21mWwktZCTDCgJMKnL6O5RpzO2cz4ScU\nECxX/Iw2d+o5funj5Z1JVxO3a51RXpC4DVgXd/a8k4Tg8NnflnpVXER0rR18D6lRBlcHP/3BCKLy\n28ngggFk1oX4lktN69ef5Txa/ZbW3jrwB2lxbBn8pBXupS9/vDK6z/azL/v/Z0qLI7METnMOzVSw\nRXVwSFPKlsFMyC+HMIKBfFFpZaUpQLxM4ZgiFM82RaE4Mh6qYa=C89l4",
                TestPlugins.INSTALLABLE, "unsubscribe");
    }

    // Untrialed licence attributes. Unlike the other attribute tests, which check four flags with
    // matchers, this one checks whether whole fields are present or null.
    @Test
    public void untrialedPluginLicensedAttributes() throws Exception
    {
        // Installs the untrialed host licence directly rather than through a helper, because the
        // checks below read more than the installed plugin's links.
        asSysadmin.ops.setHostLicense("AAAB5w0ODAoPeNqFU01vm0AQvfMrVuqZiIW4mW6q6RlmegbIDDEaBz6vTEc0dP30V75927eQ7YUz7\nuFKj3y38an8QyS7yx8eZD3H+NhrARi9JiewBVcD1veN9N0fWyLULyid/FX3pi3/z06p3bUW/8TFK\nLOrOH1GIABO/BrF2CS2iUEM+HWeCynLXnN6k+67NF91pNhaqHrrGDbgBBoMiFXMW9406VtmmMfhP\nJpv9IVOVHS8ZAJklnu36OgahN1VuvcB+o1k8IRULmL3hyEArDUC+hrNH0FNb4U1Q9SPNvxgfN+J8\ndwmlZMLOKAtMcj5mysWHCY7eI4s5hTMI5JwU2l7yaS+qTsntwhePqeos/dNKf9IC7oCo7aSvKuH3\nGc3k4dLTtPlWlA+Ld2m8p7iAcyKhM+1h/i++CV48yUGLiYiFFQzOaLTXuMW/OSR2C3CspQ7nNRf9\nb9vLWuMk5RWUI5vfTL+6I9ZKMSZnPuGrtFHA/pHs2UzWn1JJvRAO0cUuT14i7n/yRyKanH1FH0is\nT+bJ+AScgGNKs2BzBabqo56xD2As4oMxOQ8t82qOyfCTDPLLrrFRjflwTQsdESZG/0Do/6KxnsqS\nX6lDn4N/JX0avFSa/a1JJ8iKo2ldNf/jWah3Ae2UilVfE4yZAYVTUqgm2dr54AN3R3fMAWzU/T4t\n/SKDbQvHxoReuL5AJo5Gmcy5lEYInXwUS==M94p3");
        // Fetches the licence representation for LICENSE_CHECKER after the licence has been set.
        // Reading it before the setHostLicense call would reflect whichever licence was installed
        // earlier.
        PluginLicenseRepresentation pluginLicense = asSysadmin.tester.getPluginLicense(TestPlugins.LICENSE_CHECKER);
        // No raw licence text is reported for the plugin under the untrialed licence.
        Assert.assertNull(pluginLicense.getRawLicense());
        // The links collection of the licence representation must still be present, even though no
        // raw licence is.
        Assert.assertNotNull(pluginLicense.getLinks());
        // This is a separate request, to the installed-plugin representation rather than the
        // licence one above. Under the untrialed licence it carries no licence details at all.
        Assert.assertNull(asSysadmin.tester.getInstalledPlugin(TestPlugins.LICENSE_CHECKER).getLicenseDetails());
    }

    // Trialed licence attributes. All four flags are expected true, and this is the only scenario
    // where evaluation and auto-renewal are both true.
    @Test
    public void trialedPluginLicensedAttributes() throws Exception
    {
        // Installs the same licence string that the trialed link tests use.
        asSysadmin.ops.setHostLicense("AAACKQ0ODAoPeNqVVE2TmkAQvfMrqMoZilHMrlZx1EWqORLMKxMKbpVaGVoCrTluDfE++xWtM4zwm\nxYJlr8+z0+/4kf5UxXPtXAVqtvp7EPLlobMg5tdHAyzkFU5uXgWm/Whh5xbkc+i9v06aJqQOEPQZ\nEqgO8ihKFgkhptnOkOPRAEFngIzC2rdGFnteZDkYGydtTkWwDUsmEkGZnwYoi58FKE3Eq/vg4tBY\nOetF6yxV/Nrf5q144Q2LxZwFkG/I+LXjsYqOjiWz09cmWrsZO3zACYRXislAKF13EQ/AYyaS1NQy\n99aloHvTFpWNKnKEO39xSzolIGgW2GeHQdcGj7nNMRQUnQxgAVCZsnOCC2rlZoJYB3ExZ2mmBPyh\nhVrjb4AqYhklZBc+QZ1T3rO+LLFrvZBO575ajzVBXGUMcpn3kxvfAJ2WwpNhJxEaxVMa2slFrTV6\nNWYrAvgzyn2/yUsSWMjsDqRSiPk9Rcl4KbXxTmZ4cQpK+Z6Z61M50OTQdnTPis58LBxaGhQacCDU\nu0aLRYNiR4LOpa57kU2d/zHg4A0DO4FGJ6cTxCGvPrK8FC8gOyWZPWNC0s+Vcfc+INoO+iKQqsuv\n0D3e/j36lf/jrIm3FdsA2TmcHJSAcfFsUzst7acOtvpE2aKE7nyHo5lOdTQ5OaZdvL5DtDnG34++\njHyeAc/HQbMrqZsGki58fyv8gztSFAibyowFvXfdjf+Btca7349i291/ayaDTUOGY0nH5dJ5wg4K\n1Cc8eW0uetkuSjATISCmbKK6c16NGGpq70IkW/5INXgU82vz");
        PluginLicenseRepresentation licenseDetails = asSysadmin.tester.getPluginLicense(TestPlugins.LICENSE_CHECKER);
        // allOf passes only if every listed matcher matches, so a single wrong flag fails the
        // whole assertion.
        Assert.assertThat(licenseDetails,
            CoreMatchers.allOf(UpmMatchers.pluginLicenseActive.is(true),
                UpmMatchers.pluginLicenseSubscription.is(true),
                UpmMatchers.pluginLicenseEvaluation.is(true),
                UpmMatchers.pluginLicenseAutoRenewal.is(true)));
    }

    // Inactive-trial attributes, using the stopped-trial licence string. Compared with the trialed
    // expectations, active and auto-renewal drop to false, while subscription and evaluation stay
    // true.
    @Test
    public void inactiveTrialPluginLicensedAttributes() throws Exception
    {
        asSysadmin.ops.setHostLicense("AAACLQ0ODAoPeNqVVMuOm0AQvPMVSDmDGGwnsSUOnkVpT0qhZTNUqLHHxMYxGxCxKdy428RFkUL/K\nfsGpbj5plj9au/WFriPDKemAqDZ2AAwodanLEnl57FcWESfSH/VqVarEUF+qW/7wg+wb2Ri0tOnD\nvMCG2ubS6IohTPR0QfNmPgwrf8fr3LqBDXsMx00sQnDEEVdJRWcZGs4dXJcoZS3TONCNZoFE5aE6\nTUS/rIqSzzhJGpZ4W79J7cy3S6lj8ORASe8U8VIhvMJhqzkN/PiC3YAhGPCCNIALQs/ujK0XMZTm\nMZmsdrfAzsao+TB9wlHfSM16xHZbZPUOgNPYL8iBKTGSfLjcVKJF7oJBGlDnFamP2chniheTjl5g\nRvnN+hi9zC67mAmIy1ZH51BWngKcWRE3oqkXeC6gpKHqGwvL7KjvdezgiVibTP9tnW9htckw/hYU\n97Izmno0YSuYJsZNV+VfGpqgnV3MUlIq/QIPfVGlCWikVqz4do3j5+D2/v6D0KADFuCFr1ejYlWs\nG+IBa58zFCzrxfGXn30GdpOdr5W6mdhjQQaeNoMoZUoz21mWwktZCTDCgJMKnL6O5RpzO2cz4ScU\nECxX/Iw2d+o5funj5Z1JVxO3a51RXpC4DVgXd/a8k4Tg8NnflnpVXER0rR18D6lRBlcHP/3BCKLy\n28ngggFk1oX4lktN69ef5Txa/ZbW3jrwB2lxbBn8pBXupS9/vDK6z/azL/v/Z0qLI7METnMOzVSw\nRXVwSFPKlsFMyC+HMIKBfFFpZaUpQLxM4ZgiFM82RaE4Mh6qYa=C89l4");
        PluginLicenseRepresentation licenseDetails = asSysadmin.tester.getPluginLicense(TestPlugins.LICENSE_CHECKER);
        // The expected combination is active false, subscription true, evaluation true,
        // auto-renewal false. The evaluation flag alone separates it from the
        // unsubscribed-and-inactive case.
        Assert.assertThat(licenseDetails,
            CoreMatchers.allOf(UpmMatchers.pluginLicenseActive.is(false),
                UpmMatchers.pluginLicenseSubscription.is(true),
                UpmMatchers.pluginLicenseEvaluation.is(true),
                UpmMatchers.pluginLicenseAutoRenewal.is(false)));
    }

    // Subscribed attributes, using the same licence as the subscribed link tests.
    @Test
    public void subscribedPluginLicensedAttributes() throws Exception
    {
        asSysadmin.ops.setHostLicense("AAACHg0ODAoPeNqVVEtvm0AQvvMrVuoZxJrErS1l2NZRjzDnUovDRJ5WrZ0yLAptw57/fAKbL+JMD\nI34OMzS84st+KUgZYrJQMOcjo/1898i67BTKHGVui8xCiSMGZ71t2fqrQ4e/Fchk0k+Rqxfv94IX\nH2rjsDcRSZA0UYh4FMWLpGM37X+xoNAJGTCvX9U3aVzEGkXxH8hSSye35fp0bIhkLIE8ShOBO/MC\nkbAXr227BtAeTYKc6mC6LAY+0qoQvcPLeGhxso1bCLZLcI84NnlqQcqM6av5PjdVoMqHHD7RHAcq\n3tYU8uxgaBzAQ+cKN5QKk0MHIthJQjoUdZsATFkyS4JsxLGjdBoy1Pe8AQTVsDZrMgkY7ESA3yQJ\nAY864i9spITShfWQSet5UWcBWGsNY0GsuXJjsf4x9w6HYFuO1DTHvnuyEKAO1Qc2pvQ425wXZ94u\nZNzIjVp2XdEn4sXqiwYY0JVRxDg76Y6xN1j6fEqG7NCIUKKWmeceBh8/mtwmP+bmDbfrQlMfy1/7\nJsB2/BumaPUOQMnzjgQyDWUuNpXirRgF2DQUNkaU+nwp/JOT2OfgVeriQOVeY4y/ohoLEp/jGS65\nP6VmbX62tUWPgjx4pSFkyU/FvtQGZN3gxwdV+sUqNnc7qJ7lRDExmXzhMGU0h1+Njr9sgjSsYFac\nzOCdt3FmCszdeK20TiiGHBUot8+c5zA0Ht7/fW9zownFLqLUEFmoUhfmYEwFgu3RmE34VbV8dmnM\ndPmCl1XmagJ+hucIXHoa9+cJVsl/a==I15bo");
        PluginLicenseRepresentation licenseDetails = asSysadmin.tester.getPluginLicense(TestPlugins.LICENSE_CHECKER);
        // This is the trialed combination with evaluation turned false. Active, subscription and
        // auto-renewal remain true.
        Assert.assertThat(licenseDetails,
            CoreMatchers.allOf(UpmMatchers.pluginLicenseActive.is(true),
                UpmMatchers.pluginLicenseSubscription.is(true),
                UpmMatchers.pluginLicenseEvaluation.is(false),
                UpmMatchers.pluginLicenseAutoRenewal.is(true)));
    }

    // Attributes for an unsubscribed licence that is still active, using the licence from the
    // yet-active link tests.
    @Test
    public void unsubscribedYetActivePluginLicensedAttributes() throws Exception
    {
        asSysadmin.ops.setHostLicense("AAACIQ0ODAoPeNqVVEuTmkAQvvMrqMoZihFNXKs4+MRSSEy1ZLUXFu4HKCnKqBXbibb/OfS7Lr9O6\nEEYOC5/a/wiO9FYmUxTXyrlJdoCaHbtoj8TlHh1hMUF1Kfm08t7awhNzT+on53ma+eqoMn70MkRn\nXPIRppUPNjoQQO2ZdMxWfvgW4erfRvOuQoXegPbEqPMgQgD3HfESs3hpWxpLb6SOHABLzJN7Te4Y\nLF/9WsV0dzWmNP3A+0Hmiq+EF9QlWbpLDwv3MlXfJesJLDXS0FP9ESEmWxYQsP6b89gGv8KpPOw6\nf4+H2rBagvG+Tc7xg2iBA8b5KIAGBTk1NwVv9DTHLVSuUEGcbtIPHdZW8nErPPPm0WdPqvc+NlcN\n6z5foG8aNqRjg2Buy0LoK1HeAwHMoDIKqmC45oxlfbeq7ohnrGgoEKkmv391TassC4OsaNmg4Q0+\nSXL91gDykCNP3Q8WTpirT1hWNeP7GBfN3LfaCDogn5+28P7dDQLKJCYbXDf7vFhJL5+bMTwjqSZJ\nTw/3SoC6kCVO5ItQKfMU0ktKMPUnD7xw77oHSXLoXGPypV7cTOJ7FpDm7wv74Spb2eU+SIyO+E9Q\n8LxUpwQOfKOuAqKA9jgx9lE7WK+QtiLsUqdqAPiQ8GVA5ACeD325VYhSlj0s3Yyg2a4qOq8tdJw0\nCD0ttH0BB4DNQJMMFJn4+RmJjKY2fe577fa06z0/jODb+lSUEkUHUpeJuTQAevbX74L7aiKtHROk\nBM0UsDXFJtl7QVfcNeV+yK8sQa49slNyq==B32uk");
        PluginLicenseRepresentation licenseDetails = asSysadmin.tester.getPluginLicense(TestPlugins.LICENSE_CHECKER);
        // This differs from the subscribed expectations only in auto-renewal, which is false here.
        // In the link tests, that same flip swaps "unsubscribe" for "subscribe".
        Assert.assertThat(licenseDetails,
            CoreMatchers.allOf(UpmMatchers.pluginLicenseActive.is(true),
                UpmMatchers.pluginLicenseSubscription.is(true),
                UpmMatchers.pluginLicenseEvaluation.is(false),
                UpmMatchers.pluginLicenseAutoRenewal.is(false)));
    }

    // Attributes for the unsubscribed-and-inactive licence, using the same string as the matching
    // link tests.
    @Test
    public void unsubscribedAndInactivePluginLicensedAttributes() throws Exception
    {
        asSysadmin.ops.setHostLicense("AAACIg0ODAoPeNqVVMuOm0AQvPMVSDmDGBMcxRIHO/CypL9aSGeIq0dTnSfZxnzooe2/mFsW20Eph\nDpaAUWQ8JIZipj0M+EzLxZyNMIjRpvxKIWHTKmAZCJiZjB70DTXlrt8lb2qbs+qzm2cHktl0rLoF\nijQQ6fNM1WtdCHI1bQHbGor6o9nw9DgCENnZfF0lCrYvSnrVISxHXn0lZUxyMd6aJSWGzgwNSWZ0\nPURwfNqA9xjDZQk6YKFpE8/+fk3OMMsbOqTLrWwBBgs75DXJirJB2nNnVSmUmWFRUosdzX0FIBC/\nVP5+LjfN+rwt+QC5ryDeQG55qNFhEKIPuElEBa2cEAQrGIBVpDaW2nSpJ5GOr11ij2ecjIYUKG0K\nyTncyGQl4cuU4wRMRJs66gHRWizOkUJBHQW3SgamtY2hUO2n4Z9TPiqGYrKXRv7BmhVUAXn1YKJp\nyT3z4/DTpWh9IROEOu5PRDKOuvwFDBBE+2Iqg5TOq8nzjJWdsKVUZR+EAtAYYnZhJGcpdpApSnVV\nTrIud6N6Nm/vBYxIPVr8uGYHbFSOeqBI/3i3iIzNy7F1Xm4wNsn86KJS+vGemiMRciTA02Y2fwi/\n3YaHlbwuNpgVv8fYcrHtiuSNDkZFd0chaxrhODr4tkQC11dGiLR+/kwvnPa4YPjalhp/7w20SCwW\n4RaaeaYdHM8f3TJPKDGt7k7+BGHPmr8/cQ0Jcm2jt8A6ouvoRUyTjMyNLOfhDfL5T1wwRYSSmFez\nWIh9uTOLsBzpZTOcZMo+phOgj57fy4EHBv=H67sf");
        PluginLicenseRepresentation licenseDetails = asSysadmin.tester.getPluginLicense(TestPlugins.LICENSE_CHECKER);
        // This differs from the yet-active expectations only in active, which is false here.
        // Subscription is true in all five flag-based attribute tests.
        Assert.assertThat(licenseDetails,
            CoreMatchers.allOf(UpmMatchers.pluginLicenseActive.is(false),
                UpmMatchers.pluginLicenseSubscription.is(true),
                UpmMatchers.pluginLicenseEvaluation.is(false),
                UpmMatchers.pluginLicenseAutoRenewal.is(false)));
    }

    // Installs the given host licence, then checks that the plugin offers the link with the given rel
    private void assertLinkExists(String hostLicense, TestPlugins plugin, String linkRel) throws Exception
    {
        // The licence is set before the plugin is fetched, so the links read back reflect this
        // licence rather than the one a previous test left behind.
        asSysadmin.ops.setHostLicense(hostLicense);
        // Only the presence of the rel as a key in the plugin's links is checked, not the link
        // target, so an entry with any value passes. A failure is a bare assertTrue that does not
        // name the rel.
        Assert.assertTrue(asSysadmin.tester.getInstalledPlugin(plugin).getLinks().containsKey(linkRel));
    }

    // Installs the given host licence, then checks that the plugin does not offer the link with the given rel
    private void assertLinkDoesNotExist(String hostLicense, TestPlugins plugin, String linkRel) throws Exception
    {
        // The ordering rule is the same as in assertLinkExists: the licence is installed first,
        // then the plugin is read.
        asSysadmin.ops.setHostLicense(hostLicense);
        // This is the negative form of the check above. It passes as long as no entry is keyed by
        // this rel, whatever other links the plugin offers, so it cannot detect a rel that has
        // been renamed.
        Assert.assertFalse(asSysadmin.tester.getInstalledPlugin(plugin).getLinks().containsKey(linkRel));
    }
}
