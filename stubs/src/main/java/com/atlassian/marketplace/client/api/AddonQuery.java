// Stand-in for the maker's marketplace client: the query for add-ons, here only its views.
package com.atlassian.marketplace.client.api;

public final class AddonQuery
{
    private AddonQuery()
    {
    }

    /**
     * The marketplace's lists of add-ons.
     */
    public enum View
    {
        FEATURED, HIGHEST_RATED, POPULAR, RECENTLY_UPDATED
    }
}
