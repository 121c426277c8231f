// Stand-in for the maker's QUnit runner: a QUnit test page. QUnit shows its counts in #qunit-testresult once
// the run is over, and marks each failed test's entry in #qunit-tests with the class fail.
package com.atlassian.qunit.test.runner;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.pageobjects.page.WebDriverPage;

import java.util.stream.Collectors;

import org.openqa.selenium.By;

public class QUnitTestPage extends WebDriverPage
{
    public QUnitTestPage(QUnitTestMeta test)
    {
        super(test.getTestFilePath());
    }

    /**
     * Waits up to timeoutMillis for the run to end.
     */
    public QUnitTestResult getResult(long timeoutMillis)
    {
        PageElement total = elementFinder.find(By.cssSelector("#qunit-testresult .total"));
        Poller.waitUntilTrue(total.withTimeout(timeoutMillis).timed().isPresent());
        return new QUnitTestResult(getUrl(), Integer.parseInt(total.getText().trim()),
                Integer.parseInt(elementFinder.find(By.cssSelector("#qunit-testresult .failed")).getText().trim()),
                elementFinder.findAll(By.cssSelector("#qunit-tests > li.fail > strong")).stream()
                        .map(PageElement::getText).collect(Collectors.toList()));
    }
}
