/*
 * Page object for the expanded details of one plugin listing, bound by plugin key. It checks which
 * sections and links show, counts scopes and recommendations through CSS selectors, and clicks
 * install, trial or a recommended plugin.
 */
package com.atlassian.upm.pageobjects;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.upm.test.TestPlugins;

import org.openqa.selenium.By;

/**
 * The details of a plugin's listing on the marketplace page, and the messages that its actions report.
 */
public class AvailablePluginDetails extends PluginDetails
{
    public AvailablePluginDetails(String pluginKey)
    {
        super(pluginKey);
    }

    public boolean isErrorMessage()
    {
        return isVisible(By.cssSelector(".upm-details .upm-error"));
    }

    public boolean hasAvailablePluginVersion()
    {
        return isVisible(By.className("upm-available-version"));
    }

    public boolean hasScopeList()
    {
        return isVisible(By.className("upm-scopes"));
    }

    public int getScopeCount()
    {
        // Counts the list items under the scopes element through the list of their texts.
        return texts(".upm-scopes li").size();
    }

    /**
     * The message that the last action reported, once there is one.
     */
    public PageElement getMessageText()
    {
        // Returns the element without waiting, so the caller decides whether to poll it or read it
        // at once.
        return find(By.className("upm-message"));
    }

    public void waitForReviewContainer()
    {
        // Polls until the container is visible, whereas hasReviewContainer checks only once.
        Poller.waitUntilTrue(find(By.className("upm-review-container")).timed().isVisible());
    }

    public boolean hasReviewContainer()
    {
        return isVisible(By.className("upm-review-container"));
    }

    public boolean hasWatchLink()
    {
        return isVisible(By.className("upm-watch"));
    }

    public boolean hasUnwatchLink()
    {
        return isVisible(By.className("upm-unwatch"));
    }

    public boolean hasPluginDescriptorLink()
    {
        return isVisible(By.className("upm-descriptor-link"));
    }

    public void tryPlugin()
    {
        clickButton(PluginAction.TRIAL_SUBSCRIBE);
    }

    public ConfirmDialog installRemotablePlugin()
    {
        clickButton(PluginAction.INSTALL);
        // The install click here is expected to open a confirm dialog, which is bound and
        // returned.
        return pageBinder.bind(ConfirmDialog.class);
    }

    public boolean hasRecommendationsContainer()
    {
        return isVisible(By.className("upm-recommendations"));
    }

    public int getRecommendationsCount()
    {
        return texts(".upm-recommendations .upm-recommendation").size();
    }

    private PageElement recommendation(TestPlugins plugin)
    {
        // Picks the recommendation by its data-key attribute; for example, key com.example.a gives
        // [data-key='com.example.a'] under the recommendations list.
        return find(By.cssSelector(".upm-recommendations .upm-recommendation[data-key='" + plugin.getKey() + "']"));
    }

    public boolean isRecommended(TestPlugins plugin)
    {
        // Uses the same per-key selector as selectRecommendedPlugin, so a check and a click target
        // the same element.
        return recommendation(plugin).isVisible();
    }

    public void selectRecommendedPlugin(TestPlugins plugin)
    {
        recommendation(plugin).click();
    }
}
