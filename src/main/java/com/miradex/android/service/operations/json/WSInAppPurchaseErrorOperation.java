/*
 * Reports a failed in-app purchase to the WSInAppPurchaseError.json service as a POST, with
 * jsonRequest set to PurchaseRequest. The purchase data, store, transaction and error details go
 * in as parameters. The factory fills the parameter map, leaves out optional fields that are null,
 * and builds the URL last. The constructor has already turned off cache reads and writes and set
 * the secure flag. A plain JSONServiceHandler parses the reply into PurchaseMetadata.
 */
package com.miradex.android.service.operations.json;

import android.content.Context;

import com.miradex.android.TexterityApplication;
import com.miradex.android.service.ServiceDelegate;
import com.miradex.android.service.TexterityService;
import com.miradex.android.service.handlers.JSONServiceHandler;
import com.miradex.android.service.operations.JSONServiceOperation;
import com.miradex.android.util.LogWrapper;
import com.texterity.webreader.view.data.response.PurchaseMetadata;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class WSInAppPurchaseErrorOperation extends JSONServiceOperation
{
    @SuppressWarnings("unused")
    private static final String TAG = "WSInAppPurchaseErrorOperation";

    private static final String SERVICE_FILE = "WSInAppPurchaseError.json";
    @SuppressWarnings("rawtypes")
    private static final Class METADATA_CLASS = PurchaseMetadata.class;

    private static final String DEVICE_ID_KEY = "deviceId";
    private static final String ERROR_MESSAGE_KEY = "errorMessage";
    private static final String PURCHASE_REQUEST = "PurchaseRequest";
    private static final String TRANSACTION_DATE_KEY = "transactionDate";
    private static final String USER_ID_KEY = "userId";
    private static final String STORE_KEY = "store";
    private static final String TRANSACTION_ID_KEY = "transactionId";
    private static final String PRODUCT_ID_KEY = "productId";
    private static final String SIGNATURE_KEY = "signature";
    private static final String SIGNED_DATA_KEY = "signedData";

    public WSInAppPurchaseErrorOperation(
        Context context,
        TexterityService service,
        ServiceDelegate delegate)
    {
        super(
              service,
              14);
        handler = new JSONServiceHandler(delegate, METADATA_CLASS);
        setReadFromCache(false);
        setCacheData(false);
        setSecure(true);
        runAsPost = true;
    }

    public static WSInAppPurchaseErrorOperation createPurchaseErrorOperation(
        Context context,
        TexterityService service,
        ServiceDelegate delegate,
        String signedData,
        String signature,
        String purchasedProductId,
        String transactionId,
        String userId,
        Date transactionDate,
        String errorMessage)
    {
        WSInAppPurchaseErrorOperation operation =
                new WSInAppPurchaseErrorOperation(context, service, delegate);
        operation.jsonRequest = PURCHASE_REQUEST;
        Map<String, String> params = operation.getParamMap();

        // The device id is added only when the context passed in is the application object itself,
        // so an activity context leaves it out.
        if ((context != null) && (context instanceof TexterityApplication))
        {
            params.put(DEVICE_ID_KEY, ((TexterityApplication)context.getApplicationContext()).getDeviceIdentifier());
        }
        // Amazon purchase data is sent without the JSON check
        if (TexterityApplication.isAmazonApp() || ((signedData != null) && signedData.startsWith("{") && signedData.endsWith("}")))
        {
            // For non-Amazon builds, signedData is sent only when it starts with { and ends with
            // }. Anything else, including null, is logged and left out.
            params.put(SIGNED_DATA_KEY, signedData);
        }
        else
        {
            LogWrapper.e(TAG, "not valid json " + signedData);
        }
        LogWrapper.d(TAG, "signature: " + signature);
        // signature and transactionId are always put into the map, unlike the product id, user id
        // and error message, which are skipped when null.
        params.put(SIGNATURE_KEY, signature);

        if (purchasedProductId != null)
        {
            params.put(PRODUCT_ID_KEY, purchasedProductId);
        }
        params.put(TRANSACTION_ID_KEY, transactionId);
        if (TexterityApplication.isAmazonApp())
        {
            params.put(STORE_KEY, "amazon");
        }
        else
        {
            params.put(STORE_KEY, "google");
        }
        if (userId != null)
        {
            params.put(USER_ID_KEY, userId);
        }
        if (transactionDate == null)
        {
            // A missing transaction date is replaced by the current time.
            transactionDate = new Date();
        }
        // Only this value is URL-encoded here, so a space becomes + and each colon becomes %3A.
        // The other values go in as given.
        params.put(TRANSACTION_DATE_KEY, URLEncoder.encode(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").
                format(transactionDate)));
        if (errorMessage != null)
        {
            params.put(ERROR_MESSAGE_KEY, errorMessage);
        }
        operation.url = operation.createServiceUrl(context, SERVICE_FILE,
                                                    null, params, false);
        operation.runAsPost = true;
        return (operation);
    }
}
