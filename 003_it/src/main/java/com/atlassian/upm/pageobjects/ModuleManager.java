/*
 * Finds the modules in one plugin's module list, scoped under that plugin's row, and wraps each
 * found element so a test can ask whether its disable button shows.
 */
package com.atlassian.upm.pageobjects;

import com.atlassian.pageobjects.elements.PageElement;

import org.openqa.selenium.By;

/**
 * The list of an installed plugin's modules, opened from its details.
 */
public class ModuleManager extends UpmComponent
{
    public ModuleManager(String pluginKey)
    {
        super(By.cssSelector(PluginRow.selector(pluginKey) + " .upm-module-list"));
    }

    public Module getModule(String moduleKey)
    {
        // Matches the module by its data-key attribute, with the key placed in the selector as
        // given.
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
            // Searches only inside this module's element, so another module's disable button does
            // not count.
            return element.find(By.cssSelector(PluginAction.DISABLE.selector())).isVisible();
        }
    }
}
