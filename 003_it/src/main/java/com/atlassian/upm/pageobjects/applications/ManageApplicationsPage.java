/*
 * Page object for the applications page of versions and licences. It narrows the inherited
 * container to the applications panel, and counts the page as loaded when either that panel or a
 * permission error shows, so users without permission can still bind it. Installed and available
 * entries are bound by application key, and the has methods test presence with the same selectors
 * without waiting. Uploads count the flags before sending and wait until one more appears.
 */
package com.atlassian.upm.pageobjects.applications;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.upm.pageobjects.AuiFlagNotifications;
import com.atlassian.upm.pageobjects.AuiFlagNotifications.Flag;
import com.atlassian.upm.pageobjects.AuiFlagNotifications.FlagType;
import com.atlassian.upm.pageobjects.ConfirmDialog;
import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.pageobjects.UploadPluginDialog;
import com.atlassian.upm.pageobjects.UpmPage;
import com.atlassian.upm.test.TestApplication;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.function.Consumer;

import org.hamcrest.Matcher;
import org.openqa.selenium.By;

/**
 * The page of the product's applications: the installed ones with their licences, and the ones available to try.
 */
public class ManageApplicationsPage extends UpmPage
{
    public ManageApplicationsPage()
    {
        super("/plugins/servlet/applications/versions-licenses");
    }

    public static Matcher<Flag> applicationUploadSucceeded()
    {
        // Matches a flag by its type, so a test can pick the upload result out of the page's
        // flags.
        return AuiFlagNotifications.flagNotificationType().is(FlagType.SUCCESS);
    }

    public static Matcher<Flag> applicationUploadFailed()
    {
        return AuiFlagNotifications.flagNotificationType().is(FlagType.ERROR);
    }

    @Override
    protected PageElement container()
    {
        return elementFinder.find(By.id("upm-manage-applications"));
    }

    // A user without permission gets the page's error in place of its content.
    @Override
    protected void waitUntilLoaded()
    {
        // Replaces the inherited wait, which waits for the container and so would not end on the
        // error page; the loading indicator is not checked here.
        waitUntil(() -> container().isVisible() || isVisible("upm-permission-error"));
    }

    public void waitUntilPageIsLoaded()
    {
        waitUntilLoaded();
    }

    public boolean isUserPermittedToViewPage()
    {
        // Reads false on the permission error, because the container does not show then.
        return container().isVisible();
    }

    public List<String> getTopLevelMessages()
    {
        return textsOf("#upm-applications-messages .aui-message");
    }

    public List<Flag> getFlagNotifications()
    {
        return AuiFlagNotifications.read(elementFinder);
    }

    public InstalledApplication getApplication(TestApplication application)
    {
        return pageBinder.bind(InstalledApplication.class, application.getKeyValue());
    }

    public boolean hasApplication(TestApplication application)
    {
        // Tests presence only, with no wait, so it returns false at once when the row is absent.
        return elementFinder.find(By.cssSelector(InstalledApplication.selector(application.getKeyValue()))).isPresent();
    }

    public boolean applicationIsInstalled(TestApplication application)
    {
        // An application listed with the uninstalled notification counts as not installed. The
        // presence check comes first so an absent row is not bound and waited on.
        return hasApplication(application) && !getApplication(application).hasNotificationOfType(InlineApplicationNotification.Type.UNINSTALLED);
    }

    public AvailableApplication getAvailableApplication(TestApplication application)
    {
        return pageBinder.bind(AvailableApplication.class, application.getKeyValue());
    }

    public boolean hasAvailableApplication(TestApplication application)
    {
        return elementFinder.find(By.cssSelector(AvailableApplication.selector(application.getKeyValue()))).isPresent();
    }

    public ConfirmDialog waitForCustomerAgreementDialog()
    {
        return pageBinder.bind(ConfirmDialog.class);
    }

    public ApplicationEvalRedirectDialog waitForAppEvalRedirectDialog()
    {
        return waitForEvalRedirectDialog();
    }

    public FakeShoppingCartApplicationLicensePage waitForFakeShoppingCartApplicationLicensePage()
    {
        return pageBinder.bind(FakeShoppingCartApplicationLicensePage.class);
    }

    public ServerToDcLicenseIncompatibleDialog waitForServerToDcDialog()
    {
        return pageBinder.bind(ServerToDcLicenseIncompatibleDialog.class);
    }

    /**
     * Uploads the application and waits for the flag that reports the upload.
     */
    public void uploadApplication(File file)
    {
        upload(dialog -> dialog.uploadFile(file));
    }

    public void uploadApplication(URI uri)
    {
        upload(dialog -> dialog.uploadFromUri(uri));
    }

    private void upload(Consumer<UploadPluginDialog> send)
    {
        // The count is taken before the dialog opens, so flags already showing do not end the
        // wait. For example with 2 flags showing, the wait ends once 3 show, whether the new one
        // reports success or error.
        int flags = getFlagNotifications().size();
        send.accept(openUploadDialog());
        waitUntil(() -> getFlagNotifications().size() > flags);
    }

    private UploadPluginDialog openUploadDialog()
    {
        // Opens the dialog from the page's own upload link; binding waits until the dialog shows.
        click("upm-upload-application");
        return pageBinder.bind(UploadPluginDialog.class);
    }

    /**
     * Uploads a plugin, not an application: the page sends the browser on to the plugin manager.
     */
    public PluginManager uploadPlugin(File file)
    {
        openUploadDialog().uploadFile(file);
        // There is no flag wait here, because the browser leaves this page, so the plugin manager
        // is bound instead.
        return pageBinder.bind(PluginManager.class);
    }
}
