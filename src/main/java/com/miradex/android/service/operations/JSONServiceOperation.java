/*
 * JSON request that runs on the operation thread. It sends a GET, or a POST with a JSON body, to
 * url, adds the device id header when the request is secure, and hands the status and text to the
 * handler through deliver. Replies with status 0 are cached in a file named from the URL and
 * parameter string, and a later run can serve that file before the network or instead of it.
 * Subclasses set handler and url, fill getParamMap and choose the flags before the operation
 * starts; readFromCache and cacheData start as true.
 */
package com.miradex.android.service.operations;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.miradex.android.R;
import com.miradex.android.TexterityApplication;
import com.miradex.android.auth.AuthenticationHelper;
import com.miradex.android.service.TexterityService;
import com.miradex.android.service.handlers.JSONServiceHandler;
import com.miradex.android.service.operations.json.WSBugReportOperation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * A request for one JSON service file. The reply goes to the handler on the main thread as a
 * message whose what is the service id, with com.texterity.status (0 for success, else the HTTP
 * status or -1) and com.texterity.payload (the reply text).
 */
public class JSONServiceOperation extends ServiceOperation {
    protected Handler handler;
    protected File cacheFile;
    /** Sends the parameters as a JSON body, under jsonRequest when it is set. */
    protected boolean runAsPost;
    protected String jsonRequest;

    private final int serviceId;
    /**
     * Insertion order is kept, so the same parameters added in the same order give the same
     * parameter string and the same cache file name.
     */
    private final Map<String, String> paramMap = new LinkedHashMap<String, String>();
    private boolean readFromCache = true;
    private boolean cacheData = true;
    private boolean updateInBackground;
    private boolean secure;

    public JSONServiceOperation(TexterityService service, int serviceId) {
        super(service);
        this.serviceId = serviceId;
    }

    /**
     * The parameters, when given, are sent with the URL as they are; a caller encodes a value
     * that needs it.
     */
    public static String createServiceUrl(Context context, String serviceFile, String docUrl,
                                          Map<String, String> params) {
        return createServiceUrl(context, serviceFile, docUrl, params, true);
    }

    public static String createServiceUrl(Context context, String serviceFile, String docUrl,
                                          Map<String, String> params, boolean sendParams) {
        // Example: docUrl "abc" and serviceFile "WSX.json" give the base URL followed by
        // "abc/WSX.json". A null docUrl leaves out that folder.
        String url = TexterityApplication.getAppContext().getString(R.string.ws_base_url)
                + (docUrl != null ? docUrl + "/" : "") + serviceFile;
        return sendParams ? url + WSBugReportOperation.getParamString(params) : url;
    }

    /**
     * A cached reply is delivered first; the network is then asked only when updateInBackground
     * is set. A secure request names the device in its headers.
     */
    @Override
    protected void runRequest() throws Exception {
        // A subclass may set cacheFile itself; otherwise the name is worked out once, here on the
        // operation thread.
        if (cacheFile == null) {
            cacheFile = getCacheFileName(url, getParamString());
        }
        String cached = readFromCache ? getCachedData() : null;
        // With both flags on, the delegate hears twice: first the cached reply, then the network
        // result, which may be a failure.
        if (cached != null) {
            deliver(0, cached);
            if (!updateInBackground) {
                return;
            }
        }
        int status = -1;
        String payload = null;
        try {
            HttpRequestBase request;
            if (runAsPost) {
                HttpPost post = new HttpPost(url);
                // Example: jsonRequest "request" with params {a=1} sends {"request":{"a":"1"}};
                // with jsonRequest null the body is {"a":"1"}.
                Object body = jsonRequest != null ? Collections.singletonMap(jsonRequest, paramMap) : paramMap;
                post.setEntity(new StringEntity(JSONServiceHandler.mapper.writeValueAsString(body), ContentType.APPLICATION_JSON));
                request = post;
            } else {
                request = new HttpGet(url);
            }
            if (secure) {
                // The map starts empty, so the only header added is phoneId with the device id.
                for (Map.Entry<String, String> arg : AuthenticationHelper.getVerificationArgs(new HashMap<String, String>()).entrySet()) {
                    request.addHeader(arg.getKey(), arg.getValue());
                }
            }
            // execute records the request so that stopOperation can abort it. An abort surfaces as
            // an IOException, which is caught below; its delivery is then dropped by the stopped
            // check.
            HttpResponse response = execute(request);
            payload = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            int code = response.getStatusLine().getStatusCode();
            // Example: 200 gives status 0 and 404 gives 404. An IOException keeps -1, with the
            // exception text as the payload.
            status = code == 200 ? 0 : code;
        } catch (IOException e) {
            payload = e.toString();
        }
        // Only successes are cached, so a failed refresh leaves the earlier cached reply in place.
        if (status == 0 && cacheData) {
            Files.write(cacheFile.toPath(), payload.getBytes(StandardCharsets.UTF_8));
        }
        deliver(status, payload);
    }

    private void deliver(int status, String payload) {
        // The message is never sent; it only carries what and the bundle. Posting a Runnable lets
        // the stopped flag be read on the main thread just before the delegate runs, so a request
        // stopped after its reply arrived still reports nothing.
        final Message message = handler.obtainMessage(serviceId);
        Bundle data = message.getData();
        data.putInt(JSONServiceHandler.STATUS, status);
        data.putString(JSONServiceHandler.PAYLOAD, payload);
        handler.post(new Runnable() {
            public void run() {
                if (!stopped) {
                    handler.handleMessage(message);
                }
            }
        });
    }

    protected File getCacheFileName(String url, String paramString) {
        return new File(TexterityApplication.getAppContext().getCacheDir(),
                "ws-" + Integer.toHexString((url + paramString).hashCode()) + ".json");
    }

    protected String getCachedData() throws IOException {
        // Returns null when there is no file, which sends runRequest to the network.
        return cacheFile.exists() ? new String(Files.readAllBytes(cacheFile.toPath()), StandardCharsets.UTF_8) : null;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public String getParamString() {
        return WSBugReportOperation.getParamString(paramMap);
    }

    public void setReadFromCache(boolean readFromCache) {
        this.readFromCache = readFromCache;
    }

    public void setCacheData(boolean cacheData) {
        this.cacheData = cacheData;
    }

    public void setUpdateInBackground(boolean updateInBackground) {
        this.updateInBackground = updateInBackground;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }
}
