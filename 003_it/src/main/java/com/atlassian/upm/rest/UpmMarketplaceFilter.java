package com.atlassian.upm.rest;

import java.util.Locale;

/**
 * The lists of marketplace plugins that the available-plugins resource serves.
 */
public enum UpmMarketplaceFilter
{
    RECENTLY_UPDATED, FEATURED, HIGHEST_RATED, MOST_POPULAR;

    public String getKey()
    {
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
