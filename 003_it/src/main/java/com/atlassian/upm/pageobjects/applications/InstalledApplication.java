/*
 * Drives one row of the installed-applications list, found by its data-key, through its licence
 * and install actions. Each action is a child with a data-action attribute. Actions that leave the
 * page click and then bind the test shopping cart, while actions that stay on it wait on something
 * read back from the row, such as the uninstalled notification or the licence details. The static
 * selector lets the page test for the row without binding it.
 */
package com.atlassian.upm.pageobjects.applications;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.upm.pageobjects.ConfirmDialog;
import com.atlassian.upm.pageobjects.UpmComponent;

import org.openqa.selenium.By;

/**
 * An application in the list of installed (or licensed) applications, with its licence and notifications.
 */
public class InstalledApplication extends UpmComponent
{
    public InstalledApplication(String applicationKey)
    {
        super(By.cssSelector(selector(applicationKey)));
    }

    static String selector(String applicationKey)
    {
        return "#upm-installed-applications .upm-application[data-key='" + applicationKey + "']";
    }

    /**
     * For example action("renew") finds [data-action='renew'] inside this row only.
     */
    private PageElement action(String action)
    {
        return find(By.cssSelector("[data-action='" + action + "']"));
    }

    public String getApplicationName()
    {
        return text(By.className("upm-application-name"));
    }

    public String getApplicationVersion()
    {
        return text(By.className("upm-application-version"));
    }

    public String getUserCountDetailsText()
    {
        return text(By.className("upm-application-user-count"));
    }

    public String getLicenseDetails()
    {
        return text(By.className("upm-application-license-details"));
    }

    public InlineApplicationNotification getNotificationOfType(InlineApplicationNotification.Type type)
    {
        // A new wrapper is built on each call, so the notification is looked up again every time.
        return new InlineApplicationNotification(find(By.cssSelector(type.selector())));
    }

    public boolean hasNotificationOfType(InlineApplicationNotification.Type type)
    {
        return getNotificationOfType(type).isVisible();
    }

    private FakeShoppingCartApplicationLicensePage goToShoppingCart(String action)
    {
        action(action).click();
        return pageBinder.bind(FakeShoppingCartApplicationLicensePage.class);
    }

    public FakeShoppingCartApplicationLicensePage clickBuyLink()
    {
        return goToShoppingCart("buy");
    }

    public FakeShoppingCartApplicationLicensePage clickUpgradeLink()
    {
        return goToShoppingCart("upgrade");
    }

    public FakeShoppingCartApplicationLicensePage clickRenewLink()
    {
        return goToShoppingCart("renew");
    }

    public void clickTryLink()
    {
        action("try").click();
    }

    /**
     * Installs the licensed application and waits until it no longer shows as not installed.
     */
    public void clickInstallLink()
    {
        action("install").click();
        // Waiting for the uninstalled notification to go away means later reads see the installed
        // state.
        waitUntil(() -> !hasNotificationOfType(InlineApplicationNotification.Type.UNINSTALLED));
    }

    public boolean canUninstall()
    {
        return action("uninstall").isVisible();
    }

    /**
     * Uninstalls the application and removes its licence.
     */
    public void uninstall()
    {
        uninstall(true);
    }

    public void uninstallButKeepLicense()
    {
        uninstall(false);
    }

    private void uninstall(boolean removeLicense)
    {
        action("uninstall").click();
        ConfirmDialog dialog = pageBinder.bind(ConfirmDialog.class);
        // The remove-licence box is looked up on the whole page, because the dialog is not inside
        // this row. It is clicked only when it shows and differs from the wanted state.
        PageElement removeLicenseBox = elementFinder.find(By.id("upm-uninstall-remove-license"));
        if (removeLicenseBox.isVisible() && removeLicenseBox.isSelected() != removeLicense)
        {
            removeLicenseBox.click();
        }
        dialog.confirm();
        // After confirming, the row either leaves the page or stays with the uninstalled
        // notification, and either one ends the wait.
        waitUntil(() -> !root().isPresent() || hasNotificationOfType(InlineApplicationNotification.Type.UNINSTALLED));
    }

    public boolean canEditLicenseKeyUnlicensed()
    {
        return action("add-license").isVisible();
    }

    public boolean canDeleteLicenseKey()
    {
        return action("delete-license").isVisible();
    }

    /**
     * Deletes the licence and waits until the application shows it is unlicensed.
     */
    public void deleteLicenseKey()
    {
        action("delete-license").click();
        pageBinder.bind(ConfirmDialog.class).confirm();
        // The add-license action showing is what this class treats as an unlicensed row.
        waitUntil(this::canEditLicenseKeyUnlicensed);
    }

    /**
     * Enters a licence key in the application's licence form and sends it; when waitForUpdate is set, waits until
     * the licence details have changed (the key may instead open the dialog of licences that must change with it).
     */
    public void submitNewLicenseKey(String license, boolean waitForUpdate)
    {
        // With no licence details element the old text counts as empty, so any non-empty details
        // after submitting end the wait.
        String before = find(By.className("upm-application-license-details")).isPresent() ? getLicenseDetails() : "";
        (canEditLicenseKeyUnlicensed() ? action("add-license") : action("edit-license")).click();
        // The key goes into the row's licence textarea; clearing first replaces any earlier key.
        find(By.cssSelector("textarea.upm-license-key")).clear().type(license);
        action("submit-license").click();
        // Without the wait the call returns right after submitting, which suits keys that open a
        // further dialog instead of updating the details.
        if (waitForUpdate)
        {
            waitUntil(() -> find(By.className("upm-application-license-details")).isVisible() && !getLicenseDetails().equals(before));
        }
    }

    public void submitInitialLicenseKey(String license)
    {
        // Same as submitNewLicenseKey with the wait for changed details.
        submitNewLicenseKey(license, true);
    }

    public void submitFirstLicenseKey(String license)
    {
        submitNewLicenseKey(license, true);
    }

    public void submitPlatformLicenseKey(String license)
    {
        submitNewLicenseKey(license, true);
    }
}
