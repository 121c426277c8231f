/*
 * Page object for the credentials dialog, which it finds by element id. The type methods clear and
 * fill a field and return the dialog so calls chain. The two accept methods split by the outcome a
 * test expects: a closed dialog with a traced load, or a visible error.
 */
package com.atlassian.upm.pageobjects;

import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.utt.matchers.NamedFunction;

import org.openqa.selenium.By;

import static com.atlassian.utt.matchers.NamedFunction.namedFunction;

/**
 * The dialog that asks for MyAtlassian credentials (to get an evaluation licence or to check purchases).
 */
public class AtlassianIdDialog extends UpmComponent
{
    /**
     * Package-visible so other page objects can build a selector from it, as AvailablePlugin does
     * to check which dialog shows first.
     */
    static final String ID = "upm-atlassian-id-dialog";

    public AtlassianIdDialog()
    {
        super(By.id(ID));
    }

    public static NamedFunction<AtlassianIdDialog, String> dialogPrompt()
    {
        // Wraps getPrompt under the name prompt, so matcher failures say which value differed.
        return namedFunction("prompt", AtlassianIdDialog::getPrompt);
    }

    public String getPrompt()
    {
        return text(By.className("upm-dialog-prompt"));
    }

    public AtlassianIdDialog typeUsername(String username)
    {
        // Cleared first so the field ends up holding only the given text, not text added to an
        // earlier value.
        find(By.name("username")).clear().type(username);
        return this;
    }

    public AtlassianIdDialog typePassword(String password)
    {
        find(By.name("password")).clear().type(password);
        return this;
    }

    /**
     * Sends the credentials and waits until the dialog closes; the tracer marks the list load before it.
     */
    public Tracer acceptExpectingSuccess()
    {
        // The mark is taken before the click so the returned tracer can wait for the load that
        // confirming starts, not for an earlier one.
        Tracer tracer = Tracer.mark(elementFinder);
        clickAndWaitUntilClosed(By.className("upm-confirm"));
        return tracer;
    }

    public void acceptExpectingError()
    {
        find(By.className("upm-confirm")).click();
        // Waits until the error element is visible, so a following getRequestError reads a shown
        // message.
        Poller.waitUntilTrue(find(By.className("upm-request-error")).timed().isVisible());
    }

    public String getRequestError()
    {
        return text(By.className("upm-request-error"));
    }

    public String getForgotPasswordLinkHref()
    {
        return find(By.className("upm-forgot-password")).getAttribute("href");
    }

    public void cancel()
    {
        clickAndWaitUntilClosed(By.className("upm-cancel"));
    }
}
