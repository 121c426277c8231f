package com.atlassian.upm.pageobjects;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.Queries;
import com.atlassian.pageobjects.elements.timeout.Timeouts;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.openqa.selenium.By;

/**
 * A part of a page (a row, a dialog, a panel) found inside its root element, and bound once that shows.
 */
public abstract class UpmComponent
{
    @Inject
    protected PageBinder pageBinder;
    @Inject
    protected PageElementFinder elementFinder;
    @Inject
    protected Timeouts timeouts;

    private final By locator;

    protected UpmComponent(By locator)
    {
        this.locator = locator;
    }

    /**
     * Runs when the binder binds the component, so a binding returns only once the root shows.
     */
    @WaitUntil
    protected void waitUntilShown()
    {
        Poller.waitUntilTrue(root().timed().isVisible());
    }

    /**
     * The element that holds the component.
     */
    protected PageElement root()
    {
        // The element is looked up again on each call, so it follows the page when the page
        // re-renders.
        return elementFinder.find(locator);
    }

    public boolean isVisible()
    {
        return root().isVisible();
    }

    protected void clickAndWaitUntilClosed(By by)
    {
        find(by).click();
        // Waits on the component's root, not on the button. A dialog that stays open, for example
        // on an error, ends in a poller timeout.
        Poller.waitUntilFalse(root().timed().isVisible());
    }

    protected PageElement find(By by)
    {
        return root().find(by);
    }

    protected boolean isVisible(By by)
    {
        // Answers false when the component is not on the page, instead of asking about a child of
        // a missing root.
        return root().isPresent() && find(by).isVisible();
    }

    protected String text(By by)
    {
        return find(by).getText().trim();
    }

    protected void waitUntil(Supplier<Boolean> condition)
    {
        waitUntil(timeouts, condition);
    }

    static void waitUntil(Timeouts timeouts, Supplier<Boolean> condition)
    {
        Poller.waitUntilTrue(Queries.forSupplier(timeouts, condition));
    }

    /**
     * Waits until the page shows the dialog or what comes once it is past, and tells whether it is the dialog.
     */
    protected boolean dialogShowsBefore(String dialog, String next)
    {
        // Either selector ends the wait. The dialog is then checked again, so when both show the
        // answer is the dialog.
        waitUntil(() -> shows(dialog) || shows(next));
        return shows(dialog);
    }

    private boolean shows(String selector)
    {
        return elementFinder.find(By.cssSelector(selector)).isVisible();
    }

    /**
     * The trimmed texts of the visible elements.
     */
    static List<String> visibleTexts(List<PageElement> elements)
    {
        // Hidden elements are dropped before reading, since WebDriver gives an empty text for
        // them.
        return elements.stream().filter(PageElement::isVisible).map(e -> e.getText().trim()).collect(Collectors.toList());
    }

    /**
     * The texts of the visible elements inside the component that match the selector.
     */
    protected List<String> texts(String selector)
    {
        return visibleTexts(root().findAll(By.cssSelector(selector)));
    }

    /**
     * Clicks the component's button that shows the text, then binds what it leads to.
     */
    protected <P> P clickButtonNamed(String text, Class<P> next)
    {
        // Only visible buttons whose trimmed text equals the text exactly are considered, and the
        // first in page order is clicked. If none matches, the test fails with an AssertionError
        // that names the root.
        root().findAll(By.cssSelector("button, a.aui-button")).stream()
                .filter(b -> b.isVisible() && b.getText().trim().equals(text)).findFirst()
                .orElseThrow(() -> new AssertionError("No button \"" + text + "\" in " + root()))
                .click();
        // Binding comes after the click, so it waits for whatever the click opens.
        return pageBinder.bind(next);
    }
}
