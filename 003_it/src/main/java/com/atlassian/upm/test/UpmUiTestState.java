package com.atlassian.upm.test;

import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.TestedProduct;
import com.atlassian.upm.test.login.FastLoginUtil;
import com.atlassian.webdriver.pageobjects.WebDriverTester;
import com.google.inject.Inject;

import java.net.URI;

/**
 * Collection of static references to values for testing the UPM's webDriver interactions (e.g. the product and its URI)
 * and useful methods related to the product (like "logout").
 */
public class UpmUiTestState {
    /**
     * Injected statically; every method here needs it set first or fails on null.
     */
    @Inject
    protected static TestedProduct<WebDriverTester> product;

    public static TestedProduct<WebDriverTester> getProduct() {
        return product;
    }

    public static URI getBaseUri() {
        return URI.create(product.getProductInstance().getBaseUrl());
    }

    public static void logout() {
        FastLoginUtil.logout(product);
    }

    /**
     * Always logs out first, so the page is loaded as exactly this user. Users without
     * credentials, such as the anonymous user, just visit the page unauthenticated.
     */
    public static <T extends Page> T loginAsAndLoad(TestUser user, Class<T> pageClass, Object... params) {
        logout();
        if (user.getCredentials().isPresent()) {
            TestUser.Credentials userCredentials = user.getCredentials().get();
            // The admin flag is passed through so the login helper can treat admin users
            // differently.
            return FastLoginUtil.loginWithAndBind(product, userCredentials.username, userCredentials.password, user.isAdmin(), pageClass, params);
        } else {
            return product.visit(pageClass, params);
        }
    }
}
