/*
 * Reply record of FeedData entries, with a getter and a setter for the list. As a WSBase it can
 * serve as a JSONServiceHandler reply class.
 */
package com.texterity.webreader.view.data.response;

import com.texterity.cms.data.FeedData;

import java.util.LinkedList;

public class FeedMetadata extends WSBase
{
    private LinkedList<FeedData> feeds;

    public LinkedList<FeedData> getFeeds()
    {
        return feeds;
    }

    public void setFeeds(LinkedList<FeedData> feeds)
    {
        this.feeds = feeds;
    }
}
