/*
 * Feed entry of a title and a date, both read-only, with no setters.
 */
package com.texterity.cms.data;

import java.util.Date;

public class FeedData
{
    private String title;
    private Date date;

    public String getTitle()
    {
        return title;
    }

    public Date getDate()
    {
        return date;
    }
}
