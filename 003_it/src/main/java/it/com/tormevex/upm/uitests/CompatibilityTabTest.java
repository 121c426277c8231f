/*
 * Browser tests for the compatibility check page, which sorts installed plugins into separate
 * lists for a chosen product version. A class rule runs once as sysadmin. It replaces the
 * marketplace data with four fake plugins whose versions carry min and max app build bounds of
 * 999999998, then installs all four. The static PageState is shared by every test through
 * pageRule. Most tests call selectVersion first and then read one list or act on one row. The
 * disable test re-enables its plugin in a finally block, so the shared setup stays as the class
 * rule left it.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.marketplace.fake.data.PluginJarBuilder;
import com.atlassian.upm.pageobjects.CompatibilityCheck;
import com.atlassian.upm.pageobjects.PluginRow;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester.InstallParams;
import com.atlassian.upm.test.RestTester.StateChangingOperations;
import com.atlassian.upm.test.RestTester.UnsafeTestTask;
import com.atlassian.upm.test.UpmUiTestBase;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.List;
import java.util.Locale;

import org.codehaus.jettison.json.JSONException;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeVersion;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.buildPluginXml;
import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.defaultPluginName;
import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static com.atlassian.upm.test.rule.TestRules.setupRule;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CompatibilityTabTest extends UpmUiTestBase {
    /**
     * Plugin keys shared by the fake marketplace data, the install step and the assertions. List
     * assertions compare against defaultPluginName of a key, not the key itself.
     */
    private static final String compatiblePlugin = "test-plugin-1-compatible";
    private static final String updateRequiredPlugin = "test-plugin-2-update-required";
    private static final String updateRequiredAfterProductUpdatePlugin = "test-plugin-3-update-required-after-product-update";
    private static final String incompatiblePlugin = "test-plugin-4-incompatible";

    @ClassRule
    public static TestRule setupData = setupRule(asSysadmin, new UnsafeTestTask() {
        public void run(final StateChangingOperations ops) throws Exception {
            // Only the first version of each fake plugin carries plugin XML. With 999999999
            // selected, the bounds play out as follows. The compatible plugin has no bounds at
            // all. The update-required plugin's 1.0 stops at max 999999998, while its 1.1 has no
            // bound. The third plugin's 1.1 stops at 999999998 and its 1.2 starts at min
            // 999999998. The incompatible plugin has only 1.0, capped at 999999998.
            ops.setFakeMpacOverrides(
                    mpacOverrides()
                            .plugins(
                                    fakePlugin(compatiblePlugin)
                                            .versions(
                                                    fakeVersion("1.0")
                                                            .pluginXml(buildPluginXml(compatiblePlugin)),
                                                    fakeVersion("1.1")
                                            ),
                                    fakePlugin(updateRequiredPlugin)
                                            .versions(
                                                    fakeVersion("1.0")
                                                            .maxAppBuildNumber(999999998L)
                                                            .pluginXml(buildPluginXml(updateRequiredPlugin)),
                                                    fakeVersion("1.1")
                                            ),
                                    fakePlugin(updateRequiredAfterProductUpdatePlugin)
                                            .versions(
                                                    fakeVersion("1.1")
                                                            .maxAppBuildNumber(999999998L)
                                                            .pluginXml(buildPluginXml(updateRequiredAfterProductUpdatePlugin)),
                                                    fakeVersion("1.2")
                                                            .minAppBuildNumber(999999998L)
                                            ),
                                    fakePlugin(incompatiblePlugin)
                                            .versions(
                                                    fakeVersion("1.0")
                                                            .maxAppBuildNumber(999999998L)
                                                            .pluginXml(buildPluginXml(incompatiblePlugin))
                                            )
                            )
            );
            // Installs by key only after the overrides above have been set, all four in one call.
            ops.installPluginsAndVerify(
                    compatiblePlugin,
                    updateRequiredPlugin,
                    updateRequiredAfterProductUpdatePlugin,
                    incompatiblePlugin);
        }
    });

    /**
     * Static, so every test works through one page handle.
     */
    private static PageState<CompatibilityCheck> testPage = pageState(CompatibilityCheck.class);

    @Rule
    public TestRule pageRule = pageStateRule(testPage);

    @Test
    public void noPluginsVisible() {
        // Before any version is selected, the page is expected to list no plugins at all.
        Iterable<String> visiblePlugins = testPage.getPage().getVisiblePlugins();
        assertTrue(Iterables.isEmpty(visiblePlugins));
    }

    @Test
    public void recentProductShowsWarningMessage() throws Exception {
        // 999999999 is one above the 999999998 used in every bound above, and for it the warning
        // is expected to show.
        testPage.getPage().selectVersion(999999999L);
        assertTrue(testPage.getPage().isRecentProductWarningDisplayed());
    }

    @Test
    public void nonRecentProductDoesNotShowWarningMessage() throws Exception {
        // 999999998 equals the bounds in the fake data, and for this value no warning is expected.
        testPage.getPage().selectVersion(999999998L);
        assertFalse(testPage.getPage().isRecentProductWarningDisplayed());
    }

    @Test
    public void versionCompatibilityTabIncludesTestPluginInCompatibleCategory() throws Exception {
        testPage.getPage().selectVersion(999999999L);
        Iterable<String> visibleCompatiblePlugins = testPage.getPage().getVisibleCompatiblePlugins();
        // The compatible plugin has no build bounds on any version, so nothing excludes it at
        // 999999999.
        assertThat(visibleCompatiblePlugins, hasItem(defaultPluginName(compatiblePlugin)));
    }

    @Test
    public void pluginsInProductUpdateCategoryHaveDisableButton() throws JSONException {
        testPage.getPage().selectVersion(999999999L);
        // pluginIsDisablable takes the plugin key, while the list getters return display names.
        assertTrue(testPage.getPage().pluginIsDisablable(updateRequiredAfterProductUpdatePlugin));
    }

    @Test
    public void pluginsInProductUpdateCategoryDisableButtonWorks() throws Exception {
        testPage.getPage().selectVersion(999999999L);
        // The row is fetched before disabling, so the same row object is checked afterwards.
        PluginRow pluginRow = testPage.getPage().getPluginRow(updateRequiredAfterProductUpdatePlugin);
        try {
            testPage.getPage().disable(updateRequiredAfterProductUpdatePlugin);
            assertTrue(pluginRow.isDisabled());
        } finally {
            // Runs even when the assertion fails. It re-enables the plugin and clears undo state
            // so later tests find it enabled, as the class rule installed it.
            asSysadmin.ops.enablePlugin(updateRequiredAfterProductUpdatePlugin);
            asSysadmin.ops.clearUndoState();
        }
    }

    @Test
    public void versionCompatibilityTabIncludesTestPluginInProductUpdateCategory() throws JSONException, IOException {
        testPage.getPage().selectVersion(999999999L);
        Iterable<String> visibleProductUpdatePlugins = testPage.getPage().getVisibleProductUpdatePlugins();
        // Its 1.1 is capped at 999999998, and only 1.2, with min 999999998, covers 999999999. The
        // page is expected to list it under product update.
        assertThat(visibleProductUpdatePlugins, hasItem(defaultPluginName(updateRequiredAfterProductUpdatePlugin)));
    }

    @Test
    public void versionCompatibilityTabIncludesPluginNotOnMpacInUnknownCategory() throws Exception {
        // This key is absent from the fake marketplace overrides, so the page has no marketplace
        // entry for it. It is looked up by the name set in its descriptor.
        String pluginKey = "test-unknown-plugin";
        String pluginName = "Unknown Plugin";

        // Builds a plugin jar from a descriptor with a custom name; that name is the string the
        // unknown list is expected to show.
        File artifact = new PluginJarBuilder(buildPluginXml(pluginKey).name(pluginName).build())
                .buildJarFile();

        asSysadmin.ops.installPluginAndWaitForCompletion(InstallParams.forPluginKey(pluginKey).withFile(artifact));
        testPage.getPage().selectVersion(999999999L);
        Iterable<String> visibleUnknownPlugins = testPage.getPage().getVisibleUnknownPlugins();
        assertThat(visibleUnknownPlugins, hasItem(pluginName));
    }

    @Test
    public void versionCompatibilityTabIncludesTestPluginInIncompatibleCategory() throws Exception {
        testPage.getPage().selectVersion(999999999L);
        Iterable<String> visibleIncompatiblePlugins = testPage.getPage().getVisibleIncompatiblePlugins();
        // Its single version is capped at 999999998, so no version covers 999999999.
        assertThat(visibleIncompatiblePlugins, hasItem(defaultPluginName(incompatiblePlugin)));
    }

    @Test
    public void versionCompatibilityTabSortsUnknownCategory() throws JSONException, IOException {
        testPage.getPage().selectVersion(999999998L);
        // Copies the names in page order. The assertion passes only if sorting the copy leaves the
        // order unchanged.
        ImmutableList list = ImmutableList.copyOf(testPage.getPage().getVisibleUnknownPlugins());
        List<String> expectedSortedList = new CompatibilityOrdering().sortedCopy(list);
        assertThat(list, equalTo(expectedSortedList));
    }

    /**
     * Orders names with a Collator for the JVM default locale, so the expected order follows that
     * locale's collation rules rather than raw char values.
     */
    private static final class CompatibilityOrdering extends Ordering<String> {
        private final Collator collator = Collator.getInstance(Locale.getDefault());

        public int compare(String p1, String p2) {
            return collator.compare(p1, p2);
        }
    }
}
