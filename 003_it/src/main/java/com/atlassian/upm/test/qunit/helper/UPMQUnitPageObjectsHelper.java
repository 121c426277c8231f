/*
 * Runs QUnit test pages one at a time and saves what each reports. runTests passes every test
 * matching the filter, in order, to runTest. runTest binds the test page, waits for its result,
 * writes it to the output directory and to standard output, and records the page as failed when
 * any failure is counted.
 */
package com.atlassian.upm.test.qunit.helper;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.qunit.test.runner.QUnitPageObjectsHelper;
import com.atlassian.qunit.test.runner.QUnitTestMeta;
import com.atlassian.qunit.test.runner.QUnitTestPage;
import com.atlassian.qunit.test.runner.QUnitTestResult;

import java.io.File;

import org.hamcrest.Matcher;

public class UPMQUnitPageObjectsHelper extends QUnitPageObjectsHelper
{
    public UPMQUnitPageObjectsHelper(File outdir, PageBinder pageBinder)
    {
        super(outdir, pageBinder);
    }

    @Override
    public void runTests(Matcher<QUnitTestMeta> filter) throws Exception{
        // The result each runTest returns is dropped here; failures show only through
        // recordFailedTest.
        for (QUnitTestMeta test: getTests(filter)) {
            runTest(test);
        }
    }

    public QUnitTestResult runTest(QUnitTestMeta qUnitTestMeta) throws Exception
    {
        testPage = pageBinder.navigateToAndBind(QUnitTestPage.class, qUnitTestMeta);
        QUnitTestResult result = testPage.getResult(300000); // 5mins
        if (!outdir.exists())
        {
            // Creating the directory first means result.write has somewhere to write on the first
            // run.
            outdir.mkdirs();
        }
        result.write(outdir);
        // Also write the reports to std out
        result.writeToStream(System.out);
        if (result.getFailures() > 0) {
            recordFailedTest(testPage);
        }
        return result;
    }
}
