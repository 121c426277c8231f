/*
 * UI tests for the OSGi page of the plugin manager. Each test reads the page from the shared
 * testPage state, which pageRule wraps around every test. The first two tests expand the row of
 * the NOT_RELOADABLE test bundle and check that it opens without an error. The third filters the
 * list by keyword and checks the count.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.upm.pageobjects.OSGiPage;
import com.atlassian.upm.pageobjects.PluginRow;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.UpmUiTestBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.TestPlugins.NOT_RELOADABLE;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OSGiTabTest extends UpmUiTestBase
{
    /**
     * Static, so every test in the class shares one page state. pageRule ties that state to each
     * test run.
     */
    private static PageState<OSGiPage> testPage = pageState(OSGiPage.class);

    @Rule
    public TestRule pageRule = pageStateRule(testPage);

    @Test
    public void assertThatTestBundleImportPackageHeaderIsExpandable()
    {
        PluginRow expandedPluginRow = testPage.getPage().expandPluginRow(NOT_RELOADABLE);
        assertTrue(expandedPluginRow.isExpanded());
    }

    @Test
    public void assertThatTestBundleImportPackageHeaderExpandsWithoutError()
    {
        PluginRow expandedPluginRow = testPage.getPage().expandPluginRow(NOT_RELOADABLE);
        assertFalse(expandedPluginRow.hasError());
    }

    @Test
    public void assertThatFilteringByKeywordFiltersByKeyword()
    {
        testPage.getPage().filterOsgiAddons("test-plugin-v2-bundled");
        // The fixed 5 must match how many OSGi entries contain this keyword. Adding or removing
        // bundles with that text in their names breaks this test.
        assertEquals(5, testPage.getPage().getOsgiAddonCount());
    }
}
