package com.atlassian.upm.license.internal;

/**
 * The licence state that a remote plugin's licence token stands for.
 */
public enum LicenseTokenState
{
    /**
     * Jackson reads and writes enums by name, so renaming a constant changes its JSON form.
     */
    NONE, ACTIVE_TRIAL
}
