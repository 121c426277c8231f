/*
 * Wraps one action row of the update-all result dialog around an element passed in at binding. Its
 * named functions read the row's message and the texts of its visible buttons for matchers, and
 * clickButton clicks the visible button with the given trimmed text and binds the page it leads
 * to.
 */
package com.atlassian.upm.pageobjects;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.utt.matchers.NamedFunction;

import org.openqa.selenium.By;

import static com.atlassian.utt.matchers.NamedFunction.namedFunction;

/**
 * An updated plugin that still needs an action (a licence, its next steps), as the update-all dialog lists it.
 */
public class UpdateAllResultAction extends UpmComponent
{
    private final PageElement element;

    public UpdateAllResultAction(PageElement element)
    {
        // The locator goes unused because root() below returns the given element, and every lookup
        // and the visibility wait go through root().
        super(null);
        this.element = element;
    }

    @Override
    protected PageElement root()
    {
        return element;
    }

    public static NamedFunction<UpdateAllResultAction, String> actionMessage()
    {
        return namedFunction("message", a -> a.text(By.className("upm-action-message")));
    }

    public static NamedFunction<UpdateAllResultAction, Iterable<String>> actionButtons()
    {
        return namedFunction("buttons", a -> a.texts("button, a.aui-button"));
    }

    public <P> P clickButton(String text, Class<P> next)
    {
        return clickButtonNamed(text, next);
    }
}
