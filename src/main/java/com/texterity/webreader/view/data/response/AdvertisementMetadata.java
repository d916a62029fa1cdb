/*
 * Reply record extending WSBase whose list has only a getter; the list is null when the field was
 * never filled.
 */
package com.texterity.webreader.view.data.response;

import java.util.LinkedList;

/**
 * The image URLs of the advertisements asked for.
 */
public class AdvertisementMetadata extends WSBase
{
    private LinkedList<String> advertisements;

    public LinkedList<String> getAdvertisements()
    {
        return advertisements;
    }
}
