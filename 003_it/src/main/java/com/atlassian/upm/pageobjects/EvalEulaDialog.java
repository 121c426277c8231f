/*
 * Page object for the terms-of-use dialog, which it finds by id. accept clicks confirm and waits
 * for the dialog to close, and dialogMessage wraps getMessage under a name for matchers.
 */
package com.atlassian.upm.pageobjects;

import com.atlassian.utt.matchers.NamedFunction;

import org.openqa.selenium.By;

import static com.atlassian.utt.matchers.NamedFunction.namedFunction;

/**
 * The dialog that asks to accept the terms of use before an evaluation.
 */
public class EvalEulaDialog extends UpmComponent
{
    /**
     * Package-visible so AvailablePlugin can check whether this dialog shows before the
     * credentials dialog.
     */
    static final String ID = "upm-eval-eula-dialog";

    public EvalEulaDialog()
    {
        super(By.id(ID));
    }

    public static NamedFunction<EvalEulaDialog, String> dialogMessage()
    {
        return namedFunction("message", EvalEulaDialog::getMessage);
    }

    public String getMessage()
    {
        return text(By.className("upm-dialog-message"));
    }

    public void accept()
    {
        clickAndWaitUntilClosed(By.className("upm-confirm"));
    }
}
