/*
 * Page object for the Confluence web sudo authentication screen, which can carry a destination
 * query parameter. After it types a password and clicks the authenticate button, it binds the page
 * the caller asks for.
 */
package com.atlassian.upm.test.confluence;

import com.atlassian.confluence.webdriver.pageobjects.page.ConfluenceWebSudoPage;
import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.ElementBy;
import com.atlassian.pageobjects.elements.PageElement;

import javax.inject.Inject;

public class UpmConfluenceWebSudoPage extends ConfluenceWebSudoPage {

    private static final String URI = "/authenticate.action";

    @Inject
    private PageBinder pageBinder;
    @ElementBy(id = "password")
    private PageElement passwordTextbox;
    @ElementBy(id = "authenticateButton")
    private PageElement confirmButton;

    private final String destination;

    public UpmConfluenceWebSudoPage() {
        this.destination = null;
    }

    public UpmConfluenceWebSudoPage(final String destination) {
        this.destination = destination;
    }

    @Override
    public String getUrl() {
        // Without a destination the bare path is used. With destination "x" the URL is
        // /authenticate.action?destination=x, with the value appended as given and not encoded.
        if (destination != null) {
            return URI + "?destination=" + destination;
        } else {
            return URI;
        }
    }

    @Override
    public <T extends Page> T confirm(final Class<T> targetPage) {
        // Always submits the fixed password admin.
        return confirm("admin", targetPage);
    }

    @Override
    public <T extends Page> T confirm(final String password, final Class<T> targetPage, final Object... args) {
        passwordTextbox.type(password);
        confirmButton.click();
        // Binds the target page with the given arguments right after the form is submitted.
        return pageBinder.bind(targetPage, args);
    }
}
