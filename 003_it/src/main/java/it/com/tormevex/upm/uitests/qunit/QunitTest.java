/*
 * Runs QUnit JavaScript test suites in the browser through page objects and writes the result XML
 * to a directory picked once in the constructor. Each test builds a helper from that directory and
 * the product's page binder, then runs only the test files whose path contains the given module
 * key.
 */
package it.com.tormevex.upm.uitests.qunit;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.qunit.test.runner.QUnitPageObjectsHelper;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.qunit.helper.UPMQUnitPageObjectsHelper;
import com.atlassian.upm.test.runner.UpmUiTestRunner;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.qunit.test.runner.QUnitPageObjectsHelper.testFilePathContains;

@RunWith(UpmUiTestRunner.class)
public class QunitTest extends UpmUiTestBase
{
    private final File outdir;

    public QunitTest()
    {
        String location = System.getProperty("reportsDirectory");

        // isEmpty is true for both null and "", so an unset or blank property falls back to the
        // JVM temp directory.
        if (StringUtils.isEmpty(location))
        {
            System.err.println("Writing result XML to tmp, reportsDirectory not defined");
            location = System.getProperty("java.io.tmpdir");
        }

        this.outdir = new File(location);
    }

    @Ignore
    @Test
    public void testUpmQunit() throws Exception {
        // The UPM-specific helper is used here, while the other test uses the base
        // QUnitPageObjectsHelper.
        UPMQUnitPageObjectsHelper helper = new UPMQUnitPageObjectsHelper(outdir, product.getPageBinder());
        helper.runTests(testFilePathContains("com.atlassian.upm.atlassian-universal-plugin-manager-javascript-tests"));
    }

    /**
     * TestGroups limits this test to products matching "jira*".
     */
    @Ignore
    @Test
    @TestGroups(value = "jira*", reason = "Manage Applications not supported in all products")
    public void testManageAppsQunit() throws Exception {
        QUnitPageObjectsHelper helper = new QUnitPageObjectsHelper(outdir, product.getPageBinder());
        helper.runTests(testFilePathContains("com.atlassian.upm.upm-application-plugin-javascript-tests"));
    }
}
