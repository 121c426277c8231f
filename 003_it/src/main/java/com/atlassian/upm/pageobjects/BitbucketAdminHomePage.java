package com.atlassian.upm.pageobjects;

import com.atlassian.webdriver.bitbucket.page.admin.AdminHomePage;

import org.openqa.selenium.By;

/**
 * Bitbucket's administration page, with the plugin manager's link to the marketplace in it.
 */
public class BitbucketAdminHomePage extends AdminHomePage
{
    public boolean hasMarketplaceWebItem()
    {
        // Checks only that the plugin manager's marketplace link is visible on the page.
        return elementFinder.find(By.id("upm-admin-marketplace-link")).isVisible();
    }
}
