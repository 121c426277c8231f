package com.atlassian.upm.pageobjects;

/**
 * The actions that a plugin's buttons offer, each with the data-action value of its button.
 */
public enum PluginAction
{
    INSTALL("install"),
    UNINSTALL("uninstall"),
    DISABLE("disable"),
    BUY("buy"),
    /**
     * Here the data-action value differs from the name: TRIAL_SUBSCRIBE matches "try", and
     * MAKE_REQUEST matches "request".
     */
    TRIAL_SUBSCRIBE("try"),
    MAKE_REQUEST("request");

    private final String action;

    PluginAction(String action)
    {
        this.action = action;
    }

    /**
     * The selector of the action's buttons.
     */
    public String selector()
    {
        // E.g. DISABLE gives [data-action='disable'], which matches any element with that
        // attribute.
        return "[data-action='" + action + "']";
    }
}
