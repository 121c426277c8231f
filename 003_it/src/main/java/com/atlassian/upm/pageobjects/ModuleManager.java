package com.atlassian.upm.pageobjects;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;

import org.openqa.selenium.By;

/**
 * The list of an installed plugin's modules, opened from its details.
 */
public class ModuleManager extends UpmComponent
{
    private final String pluginKey;

    public ModuleManager(String pluginKey)
    {
        this.pluginKey = pluginKey;
    }

    @WaitUntil
    protected void waitForModules()
    {
        Poller.waitUntilTrue(root().timed().isVisible());
    }

    @Override
    protected PageElement root()
    {
        return elementFinder.find(By.cssSelector(PluginRow.selector(pluginKey) + " .upm-module-list"));
    }

    public Module getModule(String moduleKey)
    {
        return new Module(find(By.cssSelector(".upm-module[data-key='" + moduleKey + "']")));
    }

    public static class Module
    {
        private final PageElement element;

        Module(PageElement element)
        {
            this.element = element;
        }

        public boolean isDisableButtonVisible()
        {
            return element.find(By.cssSelector(PluginAction.DISABLE.selector())).isVisible();
        }
    }
}
