// Stand-in for the maker's QUnit runner: one QUnit test page that the product lists.
package com.atlassian.qunit.test.runner;

public class QUnitTestMeta
{
    private final String testFilePath;

    public QUnitTestMeta(String testFilePath)
    {
        this.testFilePath = testFilePath;
    }

    /**
     * The test page's address.
     */
    public String getTestFilePath()
    {
        return testFilePath;
    }

    @Override
    public String toString()
    {
        return testFilePath;
    }
}
