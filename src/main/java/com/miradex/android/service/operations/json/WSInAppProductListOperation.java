/*
 * Asks the WSInAppProductList.json service for the in-app products and parses the reply into
 * InAppProductsMetadata. The factory adds verification arguments from AuthenticationHelper plus
 * the name of the store, and then builds the URL. The constructor turns off cache reads and sets
 * the secure flag, so every product list request is made fresh.
 */
package com.miradex.android.service.operations.json;

import android.content.Context;

import com.miradex.android.TexterityApplication;
import com.miradex.android.auth.AuthenticationHelper;
import com.miradex.android.service.ServiceDelegate;
import com.miradex.android.service.TexterityService;
import com.miradex.android.service.handlers.JSONServiceHandler;
import com.miradex.android.service.operations.JSONServiceOperation;
import com.texterity.webreader.view.data.response.InAppProductsMetadata;

import java.util.Map;

public class WSInAppProductListOperation extends JSONServiceOperation
{
    @SuppressWarnings("unused")
    private static final String TAG = "WSInAppProductListOperation";

    private static final String SERVICE_FILE = "WSInAppProductList.json";
    @SuppressWarnings("rawtypes")
    private static final Class METADATA_CLASS = InAppProductsMetadata.class;

    public WSInAppProductListOperation(
        Context context,
        TexterityService service,
        ServiceDelegate delegate)
    {
        super(
              service,
              11);
        handler = new JSONServiceHandler(delegate, METADATA_CLASS);
        setReadFromCache(false);
        setSecure(true);
    }

    public static WSInAppProductListOperation createProductListOperation(
        Context context,
        TexterityService service,
        ServiceDelegate delegate)
    {
        WSInAppProductListOperation operation =
                new WSInAppProductListOperation(context, service, delegate);
        // The map that getVerificationArgs returns is the one that gets the store and is used for
        // the URL.
        Map<String, String> params = AuthenticationHelper.getVerificationArgs(operation.getParamMap());
        // Amazon builds send store=amazon, and every other build sends store=google.
        if (TexterityApplication.isAmazonApp())
        {
            params.put("store", "amazon");
        }
        else
        {
            params.put("store", "google");
        }
        operation.url = operation.createServiceUrl(context, SERVICE_FILE, null, params);
        return (operation);
    }
}
