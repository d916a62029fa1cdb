/*
 * Builds the request that registers a push token for a subscriber: WSPushToken.json with
 * subscriberId and token as URL parameters, service id 15, and a reply parsed as a plain WSBase.
 * Cache reading and caching are both off, so every run goes to the network.
 */
package com.miradex.android.service.operations.json;

import android.content.Context;

import com.miradex.android.TexterityApplication;
import com.miradex.android.service.ServiceDelegate;
import com.miradex.android.service.TexterityService;
import com.miradex.android.service.handlers.JSONServiceHandler;
import com.miradex.android.service.operations.JSONServiceOperation;
import com.texterity.webreader.view.data.response.WSBase;

import java.util.Map;

/**
 * Sends a push token (an ADM registration id or an FCM token) for a subscriber.
 */
public class WSPushTokenOperation extends JSONServiceOperation
{
    private static final String SERVICE_FILE = "WSPushToken.json";

    public WSPushTokenOperation(
        Context context,
        TexterityService service,
        ServiceDelegate delegate)
    {
        super(
              service,
              15);
        // With WSBase as the reply class, the delegate gets a bare WSBase or the failure call.
        handler = new JSONServiceHandler(delegate, WSBase.class);
        setReadFromCache(false);
        setCacheData(false);
    }

    /**
     * A null subscriberId sends the application's own.
     */
    public static WSPushTokenOperation createPushTokenOperation(
        Context context,
        TexterityService service,
        ServiceDelegate delegate,
        String subscriberId,
        String token)
    {
        WSPushTokenOperation operation = new WSPushTokenOperation(context, service, delegate);
        if (subscriberId == null)
        {
            // The cast works because the app context is the TexterityApplication stored in its own
            // onCreate.
            subscriberId = ((TexterityApplication) TexterityApplication.getAppContext()).getSubscriberId();
        }
        Map<String, String> params = operation.getParamMap();
        params.put("subscriberId", subscriberId);
        params.put("token", token);
        // The parameters go into the URL here; runAsPost stays false, so the request is a GET with
        // no body.
        operation.url = operation.createServiceUrl(context, SERVICE_FILE, null, params);
        return (operation);
    }
}
