// Stand-in for the maker's QUnit runner: runs the QUnit test pages that the product lists as links on
// /plugins/servlet/qunit and that a filter picks, writes each result into the output directory, and fails
// once all have run if any had failures.
package com.atlassian.qunit.test.runner;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.pageobjects.page.WebDriverPage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;
import org.openqa.selenium.By;

public class QUnitPageObjectsHelper
{
    private static final long RUN_TIMEOUT_MILLIS = 300000;

    protected final File outdir;
    protected final PageBinder pageBinder;
    protected QUnitTestPage testPage;
    private final List<String> failedTests = new ArrayList<>();

    public QUnitPageObjectsHelper(File outdir, PageBinder pageBinder)
    {
        this.outdir = outdir;
        this.pageBinder = pageBinder;
    }

    public static Matcher<QUnitTestMeta> testFilePathContains(final String part)
    {
        return new TypeSafeMatcher<QUnitTestMeta>()
        {
            @Override
            protected boolean matchesSafely(QUnitTestMeta test)
            {
                return test.getTestFilePath().contains(part);
            }

            @Override
            public void describeTo(Description description)
            {
                description.appendText("a test file path containing ").appendValue(part);
            }
        };
    }

    public List<QUnitTestMeta> getTests(Matcher<QUnitTestMeta> filter)
    {
        List<QUnitTestMeta> tests = new ArrayList<>();
        for (PageElement link : pageBinder.navigateToAndBind(TestIndexPage.class).links())
        {
            QUnitTestMeta test = new QUnitTestMeta(link.getAttribute("href"));
            if (filter.matches(test))
            {
                tests.add(test);
            }
        }
        return tests;
    }

    public void runTests(Matcher<QUnitTestMeta> filter) throws Exception
    {
        outdir.mkdirs();
        for (QUnitTestMeta test : getTests(filter))
        {
            testPage = pageBinder.navigateToAndBind(QUnitTestPage.class, test);
            QUnitTestResult result = testPage.getResult(RUN_TIMEOUT_MILLIS);
            result.write(outdir);
            if (result.getFailures() > 0)
            {
                recordFailedTest(testPage);
            }
        }
        if (!failedTests.isEmpty())
        {
            throw new AssertionError("QUnit test pages with failures: " + failedTests);
        }
    }

    protected void recordFailedTest(QUnitTestPage page)
    {
        failedTests.add(page.getUrl());
    }

    private static class TestIndexPage extends WebDriverPage
    {
        TestIndexPage()
        {
            super("/plugins/servlet/qunit");
        }

        List<PageElement> links()
        {
            return elementFinder.findAll(By.cssSelector("a[href]"));
        }
    }
}
