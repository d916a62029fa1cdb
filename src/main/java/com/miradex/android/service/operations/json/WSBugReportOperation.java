/*
 * Sends a bug report to the WSBugReport.json service as a one-off GET on a new background thread,
 * and only logs the length of the reply. The factory gathers the app, OS and report fields and
 * percent-encodes each one through addArgument. It then builds the URL with
 * JSONServiceOperation.createServiceUrl, starts the thread and returns at once. getParamString is
 * a separate helper that turns a map like this into a query string.
 */
package com.miradex.android.service.operations.json;

import android.content.Context;
import android.net.Uri;

import com.miradex.android.service.TexterityService;
import com.miradex.android.service.operations.JSONServiceOperation;
import com.miradex.android.util.LogWrapper;
import com.texterity.webreader.view.data.response.PagesMetadata;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class WSBugReportOperation
{
    /**
     * The enum name, EXCEPTION or DEV_REPORT, is what gets sent as bugReportType.
     */
    public enum BugType
    {
        EXCEPTION,
        DEV_REPORT
    }

    @SuppressWarnings("unused")
    private static final String  TAG                    = "BugReportOperation";

    private static final String  SERVICE_FILE           = "WSBugReport.json";
    @SuppressWarnings("rawtypes")
    private static final Class   METADATA_CLASS         = PagesMetadata.class;

    public static WSBugReportOperation createBugReportOperation(
        Context context,
        String appName,
        String appVersion,
        String osVersion,
        String shortName,
        String bugReport,
        BugType type)
    {
        WSBugReportOperation operation = new WSBugReportOperation();

        Map<String, String> params = new HashMap<String, String>();
        params = WSBugReportOperation.addArgument(params, "appName", appName);
        params = WSBugReportOperation.addArgument(params, "appVersion", appVersion);
        // os is always the fixed value Android, while the other fields come from the caller.
        params = WSBugReportOperation.addArgument(params, "os", "Android");
        params = WSBugReportOperation.addArgument(params, "osVersion", osVersion);
        params = WSBugReportOperation.addArgument(params, "bugReportType", type.toString());
        params = WSBugReportOperation.addArgument(params, "shortName", shortName);
        params = WSBugReportOperation.addArgument(params, "bugReport", bugReport);
        // createServiceUrl sends the map with the URL, each value once, as addArgument encoded it.
        String url =
                JSONServiceOperation.createServiceUrl(context, SERVICE_FILE, null, params);
        LogWrapper.e(TAG, url);
        // The shared client is used from the worker thread, so the network call never blocks the
        // caller.
        final HttpClient client = TexterityService.getThreadSafeHttpClient();

        // The thread is started and never joined. The caller gets no result, and failures of
        // either kind only reach the log.
        final Thread t = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // we just need to initiate this and get the response
                    HttpGet get = new HttpGet(url);
                    HttpResponse response = client.execute(get);

                    HttpEntity entity = response.getEntity();
                    if (entity != null)
                    {
                        // Closing the content releases the connection to the client's pool.
                        entity.getContent().close();
                        LogWrapper.d(TAG, "Response from exception handler " + entity.getContentLength());
                    }

                }
                catch (SocketTimeoutException e)
                {
                    LogWrapper.e(TAG, LogWrapper.getStackTraceString(e));
                }
                catch (Exception e)
                {
                    LogWrapper.e(TAG, LogWrapper.getStackTraceString(e));
                }
            }
        };
        t.start();

        // The returned object carries no request state, because the request is already running on
        // its own thread.
        return (operation);

    }

    public static Map<String, String> addArgument(
        Map<String, String> map,
        String key,
        String arg)
    {
        // Uri.encode percent-encodes everything except unreserved characters, so "Out of memory"
        // becomes "Out%20of%20memory". The value stored in the map is already encoded.
        arg = Uri.encode(arg);

        map.put(key, arg);
        return (map);
    }

    public static String getParamString(Map<String, String> map)
    {
        if (map == null)
        {
            return ("");
        }
        // Each pair appends key=value& after the leading ?, and then the last character is
        // removed. For a map holding a=1 and b=2, the text grows to ?a=1&b=2& and ends as
        // ?a=1&b=2, in either order. An empty map leaves only ?, which is then removed, so the
        // result is an empty string.
        StringBuilder sb = new StringBuilder("?");

        // HashMap iteration order is not fixed, so parameter order in the URL can vary. The values
        // are taken as addArgument already encoded them.
        for (String key : map.keySet())
        {
            String value = map.get(key);
            sb.append(key).append("=").append(value).append("&");
        }
        sb.deleteCharAt(sb.length() - 1);
        LogWrapper.d(TAG, "getParamString: " + sb.toString());
        return (sb.toString());
    }
}
