/*
 * Reads the dialog shown after updating all plugins. Static named functions expose its heading,
 * intro text, visible messages and action rows to matchers. getActions binds each visible action
 * row as an UpdateAllResultAction rooted at that row, and close clicks the close control and waits
 * until the dialog hides.
 */
package com.atlassian.upm.pageobjects;

import com.atlassian.utt.matchers.NamedFunction;

import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;

import static com.atlassian.utt.matchers.NamedFunction.namedFunction;

/**
 * The dialog that reports what updating all plugins did, with the actions that some updates still need.
 */
public class UpdateAllResultDialog extends UpmComponent
{
    public UpdateAllResultDialog()
    {
        super(By.id("upm-update-all-result-dialog"));
    }

    public static NamedFunction<UpdateAllResultDialog, String> updateAllHeading()
    {
        return namedFunction("heading", d -> d.text(By.className("upm-dialog-heading")));
    }

    public static NamedFunction<UpdateAllResultDialog, String> updateAllIntroText()
    {
        return namedFunction("intro text", d -> d.text(By.className("upm-update-all-intro")));
    }

    public static NamedFunction<UpdateAllResultDialog, Iterable<UpdateAllResultAction>> updateAllActions()
    {
        return namedFunction("actions", UpdateAllResultDialog::getActions);
    }

    public static NamedFunction<UpdateAllResultDialog, Iterable<String>> updateAllMessages()
    {
        return namedFunction("messages", d -> d.texts(".upm-update-all-message"));
    }

    public List<UpdateAllResultAction> getActions()
    {
        // Hidden action rows are dropped, so an empty list means no action shows. Each remaining
        // element is passed to the binder as the constructor argument of UpdateAllResultAction.
        return root().findAll(By.className("upm-update-all-action")).stream()
                .filter(e -> e.isVisible())
                .map(e -> pageBinder.bind(UpdateAllResultAction.class, e))
                .collect(Collectors.toList());
    }

    public void close()
    {
        clickAndWaitUntilClosed(By.className("upm-dialog-close"));
    }
}
