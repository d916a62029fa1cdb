/*
 * Fetches the collection from the WSCollection.json service, sending the device id. Storing the
 * parsed CollectionMetadata in the application is a side effect of parsing. CollectionHandler
 * wraps the base JSON parsing: each payload that maps to CollectionMetadata replaces the
 * application's collection, updates the subscriber id when one is given, and saves the
 * preferences. getDataFromCache sends a cached payload through the same handler, so reading the
 * cache changes application state just as a network reply does.
 */
package com.miradex.android.service.operations.json;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.miradex.android.TexterityApplication;
import com.miradex.android.auth.AuthenticationHelper;
import com.miradex.android.service.ServiceDelegate;
import com.miradex.android.service.TexterityService;
import com.miradex.android.service.handlers.JSONServiceHandler;
import com.miradex.android.service.operations.JSONServiceOperation;
import com.texterity.webreader.view.data.response.CollectionMetadata;
import com.texterity.webreader.view.data.response.WSBase;

import java.util.Map;

public class WSCollectionOperation extends JSONServiceOperation
{
    @SuppressWarnings("unused")
    private static final String        TAG            = "CollectionOperation";

    private static final String        SERVICE_FILE   = "WSCollection.json";
    private static final Class<CollectionMetadata>         METADATA_CLASS = CollectionMetadata.class;

    public WSCollectionOperation(
        Context context,
        TexterityService service,
        ServiceDelegate delegate)
    {
        super(
              service,
              2);
        handler = new CollectionHandler(delegate, METADATA_CLASS);
        // Normal runs do not read the cache, and getDataFromCache reads it directly instead.
        setReadFromCache(false);
    }

    public static WSCollectionOperation createCollectionOperation(
        Context context,
        TexterityService service,
        ServiceDelegate delegate)
    {
        WSCollectionOperation operation =
                new WSCollectionOperation(context, service, delegate);
        Map<String, String> params = operation.getParamMap();
        params.put("phoneId", AuthenticationHelper.getDeviceId());
        operation.url = operation.createServiceUrl(context, SERVICE_FILE, null, params);
        return (operation);
    }

    /**
     * Returns null when nothing is cached or when reading, parsing or the cast fails. Any
     * exception is printed, not thrown.
     */
    public CollectionMetadata getDataFromCache()
    {
        try
        {
            if (cacheFile == null)
            {
                // The cache file name is derived from the URL and the parameter string, computed
                // once and then kept in cacheFile.
                cacheFile = getCacheFileName(url, getParamString());
            }
            String payload = getCachedData();

            if (payload != null)
            {
                // Uses the shared JSONServiceHandler mapper, since no mapper is supplied here.
                return((CollectionMetadata)((JSONServiceHandler)handler).populatePayload(payload, JSONServiceHandler.mapper));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return (null);
    }

    /**
     * Adds the application update on top of the base JSON parsing.
     */
    class CollectionHandler extends JSONServiceHandler
    {
        public CollectionHandler(ServiceDelegate delegate, Class<CollectionMetadata> metadataClass)
        {
            super(delegate, metadataClass);
        }

        @Override
        public WSBase populatePayload(String payload, ObjectMapper mapper) throws Exception
        {
            WSBase metadata = super.populatePayload(payload, mapper);

            if ((metadata != null) && (metadata instanceof CollectionMetadata))
            {
                TexterityApplication appContext = (TexterityApplication)TexterityApplication.getAppContext();
                // The collection and the subscriber id are both set before savePrefs runs.
                appContext.setCollection((CollectionMetadata)metadata);

                String subscriberId = ((CollectionMetadata)metadata).getSubscriberId();
                // A null subscriber id keeps whatever id the application already holds.
                if (subscriberId != null)
                {
                    appContext.setSubscriberId(subscriberId);
                }

                // persist the updated preferences
                appContext.savePrefs();
            }

            return(metadata);
        }
    }
}
