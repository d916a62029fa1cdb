/*
 * Describes one service request as an Intent that carries its own fields: a service id, the
 * delegate to report to, an operation type and three cache flags, with request data kept in the
 * Intent extras. The flags default to true and the type to JSON unless a constructor or setter
 * changes them.
 */
package com.miradex.android.service;

import android.content.Intent;
import android.os.Bundle;

/***********************************************************************
 * Intent describing a service request
 */
public class TexterityServiceIntent extends Intent {

    /**
     * Extra key under which a request URL can be stored in the Intent's extras.
     */
    public static final String TEXTERITY_EXTRA_URL = "texterity:url";

    public static final int OPERATION_TYPE_JSON = 0;
    public static final int OPERATION_TYPE_IMAGE = 1;

    private int serviceId; // - constant identifying the service request
    private ServiceDelegate delegate;

    /**
     * Stays at 0, which is OPERATION_TYPE_JSON, in every constructor except the delegate-first
     * one.
     */
    private int operationType; // - either json operation or image operation - default is JSON
    private boolean cacheData = true;
    private boolean readFromCache = true;
    private boolean returnData = true;

    public TexterityServiceIntent(int serviceId, ServiceDelegate delegate) {
        super();
        this.serviceId = serviceId;
        this.delegate = delegate;
    }

    public TexterityServiceIntent(int serviceId, ServiceDelegate delegate, Bundle data) {
        super();
        this.serviceId = serviceId;
        this.delegate = delegate;
        // The bundle's entries are copied into the extras; addData does the same later and
        // overwrites keys already present.
        this.putExtras(data);
    }

    /**
     * The delegate comes first here, unlike in the other constructors, so argument order decides
     * which overload runs.
     */
    public TexterityServiceIntent(ServiceDelegate delegate, int serviceId, int operationType) {
        super();
        this.delegate = delegate;
        this.serviceId = serviceId;
        this.operationType = operationType;
    }

    public TexterityServiceIntent(int serviceId, ServiceDelegate delegate,
                                  boolean cacheData, boolean readFromCache, boolean returnData,
                                  Bundle data) {
        // Builds through the bundle constructor, then overrides the three flags that would
        // otherwise stay true.
        this(serviceId, delegate, data);
        this.cacheData = cacheData;
        this.readFromCache = readFromCache;
        this.returnData = returnData;
    }

    public void addData(Bundle data) {
        this.putExtras(data);
    }

    public ServiceDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(ServiceDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean isCacheData() {
        return cacheData;
    }

    public void setCacheData(boolean cacheData) {
        this.cacheData = cacheData;
    }

    public boolean isReadFromCache() {
        return readFromCache;
    }

    public void setReadFromCache(boolean readFromCache) {
        this.readFromCache = readFromCache;
    }

    public boolean isReturnData() {
        return returnData;
    }

    public void setReturnData(boolean returnData) {
        this.returnData = returnData;
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public int getOperationType() {
        return operationType;
    }
}
