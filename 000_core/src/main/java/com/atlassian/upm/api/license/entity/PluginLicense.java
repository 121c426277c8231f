package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import org.joda.time.DateTime;

/**
 * A plug-in's license as the plugin manager reads it, alone or embedded in the host license.
 */
public interface PluginLicense
{
    String getPluginKey();

    boolean isEmbeddedWithinHostLicense();

    boolean isValid();

    boolean isActive();

    boolean isEvaluation();

    /**
     * An absent fact is none(), and Option.some refuses null, so a present fact always holds a
     * value.
     */
    Option<LicenseError> getError();

    Option<Integer> getEdition();

    Option<DateTime> getExpiryDate();

    Option<DateTime> getMaintenanceExpiryDate();

    Option<DateTime> getSubscriptionEndDate();
}
