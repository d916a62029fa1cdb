/*
 * Holds the product id strings a product-list reply carries, read back through getProducts.
 */
package com.texterity.webreader.view.data.response;

import java.util.LinkedList;

/**
 * The product ids that the store asked for sells.
 */
public class InAppProductsMetadata extends WSBase
{
    private LinkedList<String> products;

    public LinkedList<String> getProducts()
    {
        return products;
    }
}
