package com.atlassian.upm.api.license.entity;

/**
 * Why a plug-in license is not valid.
 */
public enum LicenseError
{
    /**
     * PluginLicense.getError holds one of these when an error is present.
     */
    EXPIRED, USER_MISMATCH, EDITION_MISMATCH
}
