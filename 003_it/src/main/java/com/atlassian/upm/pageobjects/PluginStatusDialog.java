/*
 * Wraps the status dialog found by its id. It reads the dialog's message, clicks a footer button
 * chosen by its text, or closes the dialog. The static methods return named functions over a
 * dialog, each reading one field such as the plugin's name, version, vendor, logo URL, footer
 * links or footer buttons. Matchers built on them can then refer to each field by that name.
 */
package com.atlassian.upm.pageobjects;

import com.atlassian.utt.matchers.NamedFunction;

import org.openqa.selenium.By;

import static com.atlassian.utt.matchers.NamedFunction.namedFunction;

/**
 * The dialog that reports how an installation, update or licence change went, with the plugin it was about.
 */
public class PluginStatusDialog extends UpmComponent
{
    static final String ID = "upm-plugin-status-dialog";

    public PluginStatusDialog()
    {
        super(By.id(ID));
    }

    public static NamedFunction<PluginStatusDialog, String> dialogText()
    {
        return namedFunction("text", PluginStatusDialog::getText);
    }

    public static NamedFunction<PluginStatusDialog, String> dialogPluginName()
    {
        return namedFunction("plugin name", d -> d.text(By.className("upm-plugin-name")));
    }

    public static NamedFunction<PluginStatusDialog, String> dialogPluginVersion()
    {
        return namedFunction("plugin version", d -> d.text(By.className("upm-plugin-version")));
    }

    public static NamedFunction<PluginStatusDialog, String> dialogPluginVendor()
    {
        return namedFunction("plugin vendor", d -> d.text(By.className("upm-plugin-vendor")));
    }

    public static NamedFunction<PluginStatusDialog, String> dialogLogoUrl()
    {
        return namedFunction("logo URL", d -> d.find(By.cssSelector("img.upm-plugin-logo")).getAttribute("src"));
    }

    public static NamedFunction<PluginStatusDialog, Iterable<String>> dialogLinks()
    {
        // Footer anchors styled as buttons are left out here and picked up by dialogButtons
        // instead, so each footer control appears in only one of the two lists.
        return namedFunction("links", d -> d.texts(".upm-dialog-footer a:not(.aui-button)"));
    }

    public static NamedFunction<PluginStatusDialog, Iterable<String>> dialogButtons()
    {
        return namedFunction("buttons", d -> d.texts(".upm-dialog-footer button, .upm-dialog-footer a.aui-button"));
    }

    public String getText()
    {
        return text(By.className("upm-dialog-message"));
    }

    public <P> P clickButton(String text, Class<P> next)
    {
        return clickButtonNamed(text, next);
    }

    public void close()
    {
        clickAndWaitUntilClosed(By.className("upm-dialog-close"));
    }
}
