/*
 * Base for network requests. TexterityService gives the operation a client and starts it on a
 * thread of its own, and a subclass does the work in runRequest through execute. stopped, ended
 * and the current request are volatile because stopOperation runs on a different thread from run.
 * run reports operationEnded in every case, including after exceptions, which are logged here.
 */
package com.miradex.android.service.operations;

import com.miradex.android.service.TexterityService;
import com.miradex.android.util.LogWrapper;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * One network request that TexterityService runs off the main thread with the client it was
 * given. However the request ends, the operation reports operationEnded, which frees its slot.
 */
public abstract class ServiceOperation implements Runnable {
    private static final String TAG = "ServiceOperation";

    protected TexterityService service;
    protected String url;
    private HttpClient httpClient;
    private String requester;
    private volatile HttpRequestBase request;
    protected volatile boolean stopped;
    private volatile boolean ended;

    protected ServiceOperation(TexterityService service) {
        this.service = service;
    }

    public void startOperation() {
        // Starts one new thread per operation. setHttpClient must be called first, because execute
        // uses the client.
        new Thread(this).start();
    }

    /**
     * A stopped operation calls no delegate; a running request is aborted. Returns false when the
     * operation had already ended.
     */
    public boolean stopOperation() {
        stopped = true;
        HttpRequestBase running = request;
        if (running != null) {
            running.abort();
        }
        return !ended;
    }

    public void run() {
        try {
            // An operation stopped before its thread started skips the request but still reports
            // operationEnded.
            if (!stopped) {
                runRequest();
            }
        } catch (Exception e) {
            LogWrapper.e(TAG, LogWrapper.getStackTraceString(e));
        } finally {
            ended = true;
            service.operationEnded(this);
        }
    }

    protected abstract void runRequest() throws Exception;

    protected HttpResponse execute(HttpRequestBase request) throws IOException {
        // Stored before the call, so a stopOperation that arrives during the request can abort it.
        this.request = request;
        return httpClient.execute(request);
    }

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public String getUrl() {
        return url;
    }

    public String getRequester() {
        return requester;
    }

    public void setRequester(String requester) {
        this.requester = requester;
    }
}
