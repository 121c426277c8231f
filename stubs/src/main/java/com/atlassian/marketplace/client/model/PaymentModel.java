// Stand-in for the maker's marketplace client model: how an add-on version is paid for.
package com.atlassian.marketplace.client.model;

public enum PaymentModel
{
    FREE, PAID_VIA_ATLASSIAN
}
