/*
 * Reply record of a document's url and title, both read-only. It extends WSBase so it can pass
 * through JSONServiceHandler.
 */
package com.texterity.webreader.view.data;

import com.texterity.webreader.view.data.response.WSBase;

public class DocumentDetails extends WSBase
{
    private String url;
    private String title;

    public String getUrl()
    {
        return url;
    }

    public String getTitle()
    {
        return title;
    }
}
