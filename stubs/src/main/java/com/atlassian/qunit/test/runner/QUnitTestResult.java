// Stand-in for the maker's QUnit runner: the outcome of one QUnit test page, written as a JUnit-style
// report (TEST-qunit-<page>.xml) and as text.
package com.atlassian.qunit.test.runner;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class QUnitTestResult
{
    private final String name;
    private final int total;
    private final int failures;
    private final List<String> failedTests;

    public QUnitTestResult(String name, int total, int failures, List<String> failedTests)
    {
        this.name = name;
        this.total = total;
        this.failures = failures;
        this.failedTests = failedTests;
    }

    /**
     * The number of failed assertions.
     */
    public int getFailures()
    {
        return failures;
    }

    public void write(File outdir) throws IOException
    {
        Escaper xml = XmlEscapers.xmlAttributeEscaper();
        StringBuilder report = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<testsuite name=\"")
                .append(xml.escape(name)).append("\" tests=\"").append(total).append("\" failures=\"").append(failures).append("\">\n");
        for (String test : failedTests)
        {
            report.append("  <testcase name=\"").append(xml.escape(test)).append("\"><failure/></testcase>\n");
        }
        report.append("</testsuite>\n");
        String file = "TEST-qunit-" + name.replaceAll("[^A-Za-z0-9_.-]+", "_") + ".xml";
        Files.write(new File(outdir, file).toPath(), report.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void writeToStream(PrintStream out)
    {
        out.println("QUnit " + name + ": " + total + " assertions, " + failures + " failed");
        for (String test : failedTests)
        {
            out.println("  failed: " + test);
        }
    }
}
