/*
 * Fetches the details of one document from the WSDocument.json service, keyed by the document's
 * URL, and a plain JSONServiceHandler parses the reply into DocumentDetails. Every document
 * request may be answered from cache and has the secure flag set.
 */
package com.miradex.android.service.operations.json;

import android.app.Activity;
import android.content.Context;

import com.miradex.android.service.ServiceDelegate;
import com.miradex.android.service.TexterityService;
import com.miradex.android.service.handlers.JSONServiceHandler;
import com.miradex.android.service.operations.JSONServiceOperation;
import com.texterity.webreader.view.data.DocumentDetails;

import java.util.Map;

public class WSDocumentOperation extends JSONServiceOperation
{
    @SuppressWarnings("unused")
    private static final String TAG = "DocumentOperation";

    private static final String SERVICE_FILE = "WSDocument.json";
    @SuppressWarnings("rawtypes")
    private static final Class METADATA_CLASS = DocumentDetails.class;

    public WSDocumentOperation(
        Context context,
        TexterityService service,
        ServiceDelegate delegate,
        String docUrl)
    {
        super(
              service,
              13);
        handler = new JSONServiceHandler(delegate, METADATA_CLASS);
        // Cache reads are allowed, and the secure flag is on for each request built here.
        setReadFromCache(true);
        setSecure(true);
    }

    public static WSDocumentOperation createDocumentOperation(
        Context context,
        TexterityService service,
        ServiceDelegate delegate,
        String docUrl,
        Activity activity)
    {
        WSDocumentOperation operation = new WSDocumentOperation(context,
                                                                service,
                                                                delegate,
                                                                docUrl);
        Map<String, String> paramMap = operation.getParamMap();
        // The document URL is passed as the third argument, so each document gets its own service
        // URL. The parameter map is passed even when nothing has been added to it.
        operation.url = operation.createServiceUrl(context, SERVICE_FILE,
                                                   docUrl, paramMap);
        return (operation);
    }
}
