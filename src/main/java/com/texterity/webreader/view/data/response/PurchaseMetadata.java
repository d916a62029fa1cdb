/*
 * Carries a product id and its purchased flag from a purchase reply; both are read only through
 * the two getters.
 */
package com.texterity.webreader.view.data.response;

/**
 * The server's answer to a purchase report: the product and whether it is purchased.
 */
public class PurchaseMetadata extends WSBase
{
    private String productId;
    private boolean purchased;

    public String getProductId()
    {
        return productId;
    }

    public boolean isPurchased()
    {
        return purchased;
    }
}
