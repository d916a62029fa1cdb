/*
 * Collection reply holding the subscriber id and the documents, both read-only.
 * TexterityTabActivity takes its arrival as the signal to register for push.
 */
package com.texterity.webreader.view.data.response;

import java.util.LinkedList;

public class CollectionMetadata extends WSBase
{
    private String subscriberId;
    private LinkedList<DocumentMetadata> documents;

    public String getSubscriberId()
    {
        return subscriberId;
    }

    public LinkedList<DocumentMetadata> getDocuments()
    {
        return documents;
    }
}
