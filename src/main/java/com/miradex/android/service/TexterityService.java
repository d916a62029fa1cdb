/*
 * Runs network operations in two independent pools, one for JSON operations and one for all
 * others, each with a running list and a first-in-first-out waiting queue. Bound clients get the
 * instance through the binder and submit operations tagged with a requester string. Each operation
 * starts at once if its pool has a free slot and waits in the queue otherwise. operationEnded,
 * called when an operation finishes, frees its slot and starts the next waiting one. All
 * operations share one static thread-safe HTTP client, which refreshHttpClient can replace, and
 * the two cancel methods stop matching operations by requester or by image URL.
 */
package com.miradex.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.miradex.android.service.operations.ImageServiceOperation;
import com.miradex.android.service.operations.JSONServiceOperation;
import com.miradex.android.service.operations.ServiceOperation;

import java.util.LinkedList;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TexterityService extends Service {
    private static final String TAG = "TexterityService";

    /**
     * Each cap applies to its own pool, so at most two JSON and two other operations run at once,
     * four in total.
     */
    private static final int MAX_JSON_OPERATIONS = 2;
    private static final int MAX_SERVICE_OPERATIONS = 2;
    /**
     * operationLock guards runningOperations and operationQueue; jsonOperationLock guards the two
     * JSON lists. The pools never share a lock, so a busy pool does not block the other.
     */
    private final Object operationLock = new Object();
    private final Object jsonOperationLock = new Object();
    private LinkedList<ServiceOperation> operationQueue;
    private LinkedList<ServiceOperation> runningOperations;
    private LinkedList<JSONServiceOperation> jsonOperationQueue;
    private LinkedList<JSONServiceOperation> runningJsonOperations;

    private final IBinder binder = new TexterityServiceBinder();

    /**
     * One client shared by every operation the service starts, created once when the class loads.
     */
    private static DefaultHttpClient httpClient = TexterityService.getThreadSafeHttpClient();

    public static DefaultHttpClient getThreadSafeHttpClient() {
        HttpParams params = new BasicHttpParams();

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // Values are in milliseconds: a read may wait up to 60 seconds, while a connection attempt
        // gives up after 3 seconds.
        HttpConnectionParams.setSoTimeout(params, 60000);
        HttpConnectionParams.setConnectionTimeout(params, 3000);
        HttpConnectionParams.setStaleCheckingEnabled(params, true);

        // special case: larger socket buffer for one specific device
        if(Build.MODEL.equalsIgnoreCase("ARD6400L") && Build.PRODUCT.equalsIgnoreCase("htc_mecha")) {
            HttpConnectionParams.setSocketBufferSize(params, 8192);
        }

        // The thread-safe connection manager lets the concurrent operations of both pools use the
        // same client.
        ClientConnectionManager connectionManager =
                new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(connectionManager, params);
    }

    public static void refreshHttpClient() {
        // Operations started after this call get the new client; operations already started keep
        // the one given to them in startOperation.
        httpClient = getThreadSafeHttpClient();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The lists exist only after onCreate, so the queue methods depend on it having run.
        runningOperations = new LinkedList<ServiceOperation>();
        runningJsonOperations = new LinkedList<JSONServiceOperation>();
        operationQueue = new LinkedList<ServiceOperation>();
        jsonOperationQueue = new LinkedList<JSONServiceOperation>();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the same binder on every bind; its getService gives bound clients such as
        // ServiceConnectionHelper direct access to this instance.
        return binder;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }


    /* *********************** Operations queue management ******************************/
    public void addOperationToQueue(ServiceOperation operation, Object requester) {
        // The requester's toString() is stored on the operation and is the only key cancelRequests
        // uses, so a later cancel must pass an object whose toString() is equal.
        assert requester != null : "Service requester should not be null";
        if (operation instanceof JSONServiceOperation) {
            addJsonOperationToQueue((JSONServiceOperation) operation, requester);
        } else {
            operation.setRequester(requester.toString());
            synchronized (operationLock) {
                // Starts at once while a slot is free; otherwise the operation waits at the end of
                // the queue in arrival order.
                if (runningOperations.size() < MAX_SERVICE_OPERATIONS) {
                    startOperation(operation);
                } else {
                    operationQueue.add(operation);
                }
            }
        }
    }

    public void addOperationToFrontOfQueue(ServiceOperation operation, Object requester) {
        assert requester != null : "Service requester should not be null";
        if (operation instanceof JSONServiceOperation) {
            addJsonOperationToFrontOfQueue((JSONServiceOperation) operation, requester);
        } else {
            operation.setRequester(requester.toString());
            synchronized (operationLock) {
                // Example: with two running and queue [A, B], a new C gives [C, A, B] and is the
                // next to start when a slot frees.
                if (runningOperations.size() < MAX_SERVICE_OPERATIONS) {
                    startOperation(operation);
                } else if (operationQueue.size() > 0) {
                    operationQueue.add(0, operation);
                } else {
                    // With an empty queue the front and the end are the same position.
                    operationQueue.add(operation);
                }
            }
        }
    }

    public void addJsonOperationToQueue(JSONServiceOperation operation, Object requester) {
        assert requester != null : "Service requester should not be null";
        operation.setRequester(requester.toString());
        synchronized (jsonOperationLock) {
            if (runningJsonOperations.size() < MAX_JSON_OPERATIONS) {
                startJsonOperation(operation);
            } else {
                jsonOperationQueue.add(operation);
            }
        }
    }

    public void addJsonOperationToFrontOfQueue(JSONServiceOperation operation, Object requester) {
        assert requester != null : "Service requester should not be null";
        operation.setRequester(requester.toString());
        synchronized (jsonOperationLock) {
            if (runningJsonOperations.size() < MAX_JSON_OPERATIONS) {
                startJsonOperation(operation);
            } else if (jsonOperationQueue.size() > 0) {
                jsonOperationQueue.add(0, operation);
            } else {
                jsonOperationQueue.add(operation);
            }
        }
    }

    /**
     * Every caller holds operationLock, so the running-list add and the slot count stay
     * consistent.
     */
    private void startOperation(ServiceOperation operation) {
        runningOperations.add(operation);
        operation.setHttpClient(httpClient);
        operation.startOperation();
    }

    private void startJsonOperation(JSONServiceOperation operation) {
        // Java monitors are reentrant, so taking jsonOperationLock again is harmless when the
        // caller already holds it.
        synchronized (jsonOperationLock) {
            runningJsonOperations.add(operation);
            operation.setHttpClient(httpClient);
            operation.startOperation();
        }
    }

    /**
     * Removing the finished operation frees a slot, and at most one waiting operation is started
     * in its place.
     */
    public void operationEnded(ServiceOperation operation) {
        if (operation instanceof JSONServiceOperation) {
            jsonOperationEnded((JSONServiceOperation) operation);
        } else {
            synchronized (operationLock) {
                // remove uses equals, so an operation not in the list changes nothing, yet
                // startNextOperation still runs and can fill a free slot.
                runningOperations.remove(operation);
                startNextOperation();
            }
        }
    }

    public void jsonOperationEnded(JSONServiceOperation operation) {
        synchronized (jsonOperationLock) {
            runningJsonOperations.remove(operation);
            startNextJsonOperation();
        }
    }

    private void startNextOperation() {
        // Both conditions are checked, so a call with a full pool or an empty queue does nothing.
        if (operationQueue.size() > 0 && runningOperations.size() < MAX_SERVICE_OPERATIONS) {
            startOperation(operationQueue.removeFirst());
        }
    }

    private void startNextJsonOperation() {
        if (jsonOperationQueue.size() > 0 && runningJsonOperations.size() < MAX_JSON_OPERATIONS) {
            startJsonOperation(jsonOperationQueue.removeFirst());
        }
    }

    /**
     * Returns the client current at call time, so a reference taken before refreshHttpClient keeps
     * pointing at the old client.
     */
    public static HttpClient getHttpClient() {
        return httpClient;
    }

    public void cancelRequests(Object requester) {
        String requesterName = requester.toString();
        LinkedList<ServiceOperation> operationsToDequeue;
        synchronized (operationLock) {
            try {
                operationsToDequeue = new LinkedList<>();
                // cancel any pending
                for (ServiceOperation operation : operationQueue) {
                    Object opReq = operation.getRequester();
                    if (opReq != null && opReq.equals(requesterName)) {
                        // A waiting operation leaves the queue only if stopOperation reports
                        // success. Matches are collected and removed after the loop, because
                        // removing from the list during iteration would throw
                        // ConcurrentModificationException.
                        if (operation.stopOperation()) {
                            operationsToDequeue.add(operation);
                        }
                    }
                }
                operationQueue.removeAll(operationsToDequeue);
                // cancel any running
                for (ServiceOperation operation : runningOperations) {
                    Object opReq = operation.getRequester();
                    if (opReq != null && opReq.equals(requesterName)) {
                        // Running matches are only asked to stop and stay in the running list;
                        // they leave it, and free their slot, through operationEnded.
                        operation.stopOperation();
                    }
                }
            } catch (Exception e) {
            }
        }
        LinkedList<JSONServiceOperation> jsonOperationsToDequeue;
        // An exception in the first pass is ignored, and this JSON pass still runs.
        synchronized (jsonOperationLock) {
            try {
                jsonOperationsToDequeue = new LinkedList<>();
                // cancel any pending
                for (JSONServiceOperation operation : jsonOperationQueue) {
                    Object opReq = operation.getRequester();
                    if (opReq != null && opReq.equals(requesterName)) {
                        if (operation.stopOperation()) {
                            jsonOperationsToDequeue.add(operation);
                        }
                    }
                }
                jsonOperationQueue.removeAll(jsonOperationsToDequeue);
                // cancel any running
                for (JSONServiceOperation operation : runningJsonOperations) {
                    Object opReq = operation.getRequester();
                    if (opReq != null && opReq.equals(requesterName)) {
                        operation.stopOperation();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Searches only the non-JSON pool, and matches only ImageServiceOperation entries with an
     * equal URL whose isReturnData is true; other image operations for the same URL are left
     * running or queued.
     */
    public void cancelImageRequests(String imageRequestUrl) {
        LinkedList<ServiceOperation> operationsToDequeue;
        synchronized (operationLock) {
            try {
                operationsToDequeue = new LinkedList<>();
                //cancel any pending
                for (ServiceOperation operation : operationQueue) {
                    if (operation instanceof ImageServiceOperation) {
                        if (operation.getUrl().equals(imageRequestUrl) && ((ImageServiceOperation)operation).isReturnData()) {
                            if (operation.stopOperation()) {
                                operationsToDequeue.add(operation);
                            }
                        }
                    }
                }
                operationQueue.removeAll(operationsToDequeue);
                //cancel any running
                for(ServiceOperation operation : runningOperations) {
                    if (operation instanceof ImageServiceOperation) {
                        if (operation.getUrl().equals(imageRequestUrl) && ((ImageServiceOperation)operation).isReturnData()) {
                            operation.stopOperation();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public class TexterityServiceBinder extends Binder {
        public TexterityService getService() {
            return TexterityService.this;
        }
    }
}
