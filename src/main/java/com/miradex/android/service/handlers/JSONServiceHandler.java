/*
 * Main-thread handler that takes the status and payload a JSONServiceOperation delivers and
 * reports them to a ServiceDelegate. Jackson parses the payload into the reply class given at
 * construction, for example CollectionMetadata. The delegate then gets either that object or a
 * failure, with the message's what as the service id. JSONServiceOperation also uses the shared
 * mapper to write its POST bodies.
 */
package com.miradex.android.service.handlers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.miradex.android.service.ServiceDelegate;
import com.miradex.android.util.LogWrapper;
import com.texterity.webreader.view.data.response.WSBase;

/**
 * Turns a JSONServiceOperation's message into its reply class on the main thread. The message's
 * what is the operation's service id.
 */
public class JSONServiceHandler extends Handler {
    private static final String TAG = "JSONServiceHandler";

    public static final String STATUS = "com.texterity.status";
    public static final String PAYLOAD = "com.texterity.payload";

    /** Reply fields are read straight into the fields of the reply classes. */
    public static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    protected ServiceDelegate delegate;
    @SuppressWarnings("rawtypes")
    protected Class metadataClass;

    public JSONServiceHandler(ServiceDelegate delegate, @SuppressWarnings("rawtypes") Class metadataClass) {
        // Bound to the main looper, so delegates, mostly activities, run on the UI thread.
        super(Looper.getMainLooper());
        this.delegate = delegate;
        this.metadataClass = metadataClass;
    }

    /**
     * Status 0 parses the payload for didFinishServiceOperation; another status, or a payload
     * that does not parse, calls didFailServiceOperation.
     */
    @Override
    public void handleMessage(Message message) {
        Bundle data = message.getData();
        WSBase result = null;
        // A missing status reads as -1 and counts as a failure.
        if (data.getInt(STATUS, -1) == 0) {
            try {
                result = populatePayload(data.getString(PAYLOAD), mapper);
            } catch (Exception e) {
                LogWrapper.e(TAG, LogWrapper.getStackTraceString(e));
            }
        }
        // A payload of the JSON literal null parses to a null result and also counts as failure. A
        // parse error is logged and fails the same way.
        if (result != null) {
            delegate.didFinishServiceOperation(result, message.what);
        } else {
            delegate.didFailServiceOperation(null, message.what);
        }
    }

    @SuppressWarnings("unchecked")
    public WSBase populatePayload(String payload, ObjectMapper mapper) throws Exception {
        return (WSBase) mapper.readValue(payload, metadataClass);
    }
}
