package com.atlassian.upm.pageobjects;

import com.atlassian.utt.matchers.NamedFunction;

import org.openqa.selenium.By;

import static com.atlassian.utt.matchers.NamedFunction.namedFunction;

/**
 * The test MyAtlassian page that the plugin manager sends the browser to for a plugin licence: it shows what
 * it was asked for and posts a licence back.
 */
public class FakeMacLicensePage extends UpmComponent
{
    public FakeMacLicensePage()
    {
        super(By.id("fake-mac"));
    }

    public static NamedFunction<FakeMacLicensePage, String> macPluginKey()
    {
        return namedFunction("plugin key", FakeMacLicensePage::getPluginKey);
    }

    public static NamedFunction<FakeMacLicensePage, String> macMessage()
    {
        return namedFunction("message", FakeMacLicensePage::getMessage);
    }

    public String getPluginKey()
    {
        // Read as a field value, not as text.
        return find(By.id("fake-mac-plugin-key")).getValue();
    }

    public String getMessage()
    {
        return text(By.id("fake-mac-message"));
    }

    public void setLicenseString(String license)
    {
        // Clearing first makes the new licence replace any earlier text.
        find(By.id("fake-mac-license")).clear().type(license);
    }

    /**
     * Posts the licence back to the plugin manager, which shows its page of installed plugins.
     */
    public PluginManager acceptAndPostLicense()
    {
        // After the post, the browser returns to the plugin manager, so that page is bound.
        find(By.id("fake-mac-accept")).click();
        return pageBinder.bind(PluginManager.class);
    }
}
