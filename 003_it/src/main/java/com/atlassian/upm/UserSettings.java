package com.atlassian.upm;

/**
 * The settings that each user keeps for themselves, by the key the user settings resource names
 * them with.
 */
public enum UserSettings
{
    /**
     * The resource knows the setting by this key string, not by the constant's name.
     */
    ACCEPTED_MARKETPLACE_EULA("accepted-marketplace-eula");

    private final String key;

    UserSettings(String key)
    {
        this.key = key;
    }

    public String getKey()
    {
        return key;
    }
}
