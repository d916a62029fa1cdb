/*
 * Read-only entry for one document of a collection reply, holding only its url.
 */
package com.texterity.webreader.view.data.response;

/**
 * A document of the collection; its url is the document part of the service URLs about it.
 */
public class DocumentMetadata extends WSBase
{
    private String url;

    public String getUrl()
    {
        return url;
    }
}
