package com.atlassian.upm.pageobjects.applications;

import com.atlassian.upm.pageobjects.UpmComponent;
import com.atlassian.utt.matchers.NamedFunction;

import org.openqa.selenium.By;

import static com.atlassian.utt.matchers.NamedFunction.namedFunction;

/**
 * The test shopping cart that the page sends the browser to for an application licence: it shows what it was
 * asked for and posts a licence back.
 */
public class FakeShoppingCartApplicationLicensePage extends UpmComponent
{
    public FakeShoppingCartApplicationLicensePage()
    {
        super(By.id("fake-cart"));
    }

    private String value(String id)
    {
        // Reads the fields' values, not their text, because the cart shows what it was asked for
        // in form fields.
        return find(By.id(id)).getValue();
    }

    public static NamedFunction<FakeShoppingCartApplicationLicensePage, String> shoppingCartAppId()
    {
        return namedFunction("application id", page -> page.value("fake-cart-app-id"));
    }

    public static NamedFunction<FakeShoppingCartApplicationLicensePage, String> shoppingCartAppIdType()
    {
        return namedFunction("application id type", page -> page.value("fake-cart-app-id-type"));
    }

    public static NamedFunction<FakeShoppingCartApplicationLicensePage, String> shoppingCartUnitCountString()
    {
        // The count comes back as the field's string, so comparing it with a number needs a
        // conversion first.
        return namedFunction("unit count", page -> page.value("fake-cart-unit-count"));
    }

    public static NamedFunction<FakeShoppingCartApplicationLicensePage, String> shoppingCartAppMessage()
    {
        return namedFunction("message", page -> page.text(By.id("fake-cart-message")));
    }

    public FakeShoppingCartApplicationLicensePage setLicenseString(String license)
    {
        // Clears the field first, so the new licence replaces any licence typed earlier instead of
        // being added to it.
        find(By.id("fake-cart-license")).clear().type(license);
        return this;
    }

    /**
     * Posts the licence back; the browser returns to the page of applications.
     */
    public ManageApplicationsPage acceptAndPostLicense()
    {
        find(By.id("fake-cart-accept")).click();
        // Binding waits until the applications page shows its container or its permission error.
        return pageBinder.bind(ManageApplicationsPage.class);
    }
}
