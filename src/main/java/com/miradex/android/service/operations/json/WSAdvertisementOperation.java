/*
 * Builds requests to the WSAdvertisement.json service, whose JSON replies a JSONServiceHandler
 * parses into AdvertisementMetadata for the delegate. Each static factory makes an operation
 * through the constructor and then fills in its URL from the parameter map, so a factory has to be
 * used to get a usable URL. The three factories differ only in the query they add and in their
 * cache settings.
 */
package com.miradex.android.service.operations.json;

import android.content.Context;

import com.miradex.android.service.ServiceDelegate;
import com.miradex.android.service.TexterityService;
import com.miradex.android.service.handlers.JSONServiceHandler;
import com.miradex.android.service.operations.JSONServiceOperation;
import com.texterity.webreader.view.data.response.AdvertisementMetadata;

import java.util.Map;

public class WSAdvertisementOperation extends JSONServiceOperation
{
    @SuppressWarnings("unused")
    private static final String TAG = "AdvertisementOperation";

    private static final String SERVICE_FILE = "WSAdvertisement.json";

    @SuppressWarnings("rawtypes")
    private static final Class  METADATA_CLASS = AdvertisementMetadata.class;

    public WSAdvertisementOperation(
        Context context,
        TexterityService service,
        ServiceDelegate delegate)
    {
        super(
              service,
              1);
        handler = new JSONServiceHandler(delegate, METADATA_CLASS);
        // Cache reads start off here, and only the sponsored factory turns them back on.
        setReadFromCache(false);
    }

    public static WSAdvertisementOperation createSponsoredAdvertisementOperation(
        Context context,
        TexterityService service,
        ServiceDelegate delegate)
    {
        WSAdvertisementOperation operation = new WSAdvertisementOperation(context, service, delegate);
        Map<String, String> params = operation.getParamMap();
        // Sponsored requests add type=sponsored. Unlike the other two factories, they may be
        // answered from cache while an update runs in the background.
        params.put("type", "sponsored");
        operation.url = operation.createServiceUrl(context, SERVICE_FILE, null, params);
        operation.setUpdateInBackground(true);
        operation.setReadFromCache(true);
        return (operation);
    }

    public static WSAdvertisementOperation createAdvertisementOperation(
        Context context,
        TexterityService service,
        ServiceDelegate delegate)
    {
        WSAdvertisementOperation operation =
                new WSAdvertisementOperation(context, service, delegate);
        // No parameter map is passed, so none of the extras that the other factories add are sent.
        operation.url = operation.createServiceUrl(context, SERVICE_FILE, null, null);
        return (operation);
    }

    public static WSAdvertisementOperation createAllAdvertisementOperation(
        Context context,
        TexterityService service,
        ServiceDelegate delegate)
    {
        WSAdvertisementOperation operation = new WSAdvertisementOperation(context, service, delegate);
        Map<String, String> params = operation.getParamMap();
        // Adds returntype=all. Cache reads stay off, as the constructor set them.
        params.put("returntype", "all");
        operation.url = operation.createServiceUrl(context, SERVICE_FILE, null, params);
        return (operation);
    }
}
