/*
 * Tests TexterityService: binding and the first fetch, completion of queued JSON operations,
 * two-at-a-time pools with front-of-queue order, cancellation by requester, the cached collection
 * and TexterityServiceIntent's flags. Pool tests use operations from pools() that add their name
 * to started when they begin. Each then spins until its name is in released or its stopped flag is
 * set, so the test decides exactly when a pool slot frees. Both lists are CopyOnWriteArrayList
 * because operation threads write them while the test thread reads.
 */
package com.miradex.android.service;

import static com.miradex.android.AppHost.start;
import static com.miradex.android.AppHost.startedService;
import static com.miradex.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.miradex.android.AppHost.Recorder;
import com.miradex.android.TexterityApplication;
import com.miradex.android.activities.TexterityTabActivity;
import com.miradex.android.service.operations.JSONServiceOperation;
import com.miradex.android.service.operations.ServiceOperation;
import com.miradex.android.service.operations.json.WSCollectionOperation;
import com.miradex.android.service.operations.json.WSDocumentOperation;
import com.miradex.android.service.operations.json.WSFeedOperation;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TexterityServiceTest {
    private final List<String> started = new CopyOnWriteArrayList<>();

    @Test
    public void startBindsServiceFetchesCollectionAndUnbindsOnDestroy() throws Exception {
        TexterityApplication app = (TexterityApplication) RuntimeEnvironment.getApplication();
        ActivityController<TexterityTabActivity> controller = start();
        waitFor(() -> app.getSubscriberId() != null);
        assertTrue(controller.get().getTexterityService() != null);
        assertEquals("docs/spring-2026", app.getCollection().getDocuments().get(0).getUrl());
        // The subscriber id is also stored in the PREFS_NAME preferences under subscriberId.
        assertEquals(app.getSubscriberId(), app.getSharedPreferences(TexterityApplication.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("subscriberId", null));
        controller.destroy();
        // Destroying the activity must unbind the one connection it made.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void queuedJsonOperationsAllEnd() throws Exception {
        TexterityService service = startedService();
        Recorder recorder = new Recorder();
        service.addOperationToQueue(WSFeedOperation.createFeedOperation(RuntimeEnvironment.getApplication(), service, recorder), recorder);
        service.addOperationToQueue(WSCollectionOperation.createCollectionOperation(RuntimeEnvironment.getApplication(), service, recorder), recorder);
        // docs/none has no document, so this one fails. The ids seen are 3 for the feed, 2 for the
        // collection and 13 for the document.
        service.addOperationToQueue(WSDocumentOperation.createDocumentOperation(RuntimeEnvironment.getApplication(), service, recorder, "docs/none", null), recorder);
        waitFor(() -> recorder.events.size() == 3);
        // containsAll, because the three may end in any order.
        assertTrue(recorder.events.containsAll(Arrays.asList("finish 3", "finish 2", "fail 13")));
    }

    @Test
    public void eachPoolRunsTwoInOrderWithFrontOfQueueFirst() throws Exception {
        for (BiFunction<TexterityService, String, ServiceOperation> pool : pools()) {
            TexterityService service = startedService();
            // Both lists are fields shared by the loop's rounds, so each round starts them empty.
            started.clear();
            released.clear();
            for (String name : new String[] {"a", "b", "c"}) {
                // The second argument is the requester key that cancelRequests matches; all three
                // share "r".
                service.addOperationToQueue(pool.apply(service, name), "r");
            }
            waitFor(() -> started.size() == 2);
            Thread.sleep(100);
            // After a further wait still only two have started, which shows each pool runs at most
            // two and c waits.
            assertEquals(2, started.size());
            assertTrue(started.containsAll(Arrays.asList("a", "b")));
            // d goes to the front, so releasing a frees a slot that d, not c, takes; releasing b
            // then starts c.
            service.addOperationToFrontOfQueue(pool.apply(service, "d"), "r");
            released.add("a");
            waitFor(() -> started.size() == 3);
            assertEquals("d", started.get(2));
            released.add("b");
            waitFor(() -> started.size() == 4);
            assertEquals("c", started.get(3));
            // Releasing the last two ends their loops.
            released.addAll(Arrays.asList("c", "d"));
        }
    }

    @Test
    public void cancelRequestsDropsQueuedAndStopsRunningOnes() throws Exception {
        for (BiFunction<TexterityService, String, ServiceOperation> pool : pools()) {
            TexterityService service = startedService();
            started.clear();
            released.clear();
            service.addOperationToQueue(pool.apply(service, "x1"), "x");
            service.addOperationToQueue(pool.apply(service, "y1"), "y");
            service.addOperationToQueue(pool.apply(service, "x2"), "x");
            // Two requesters interleaved: x1 and y1 start first while x2 and y2 wait.
            service.addOperationToQueue(pool.apply(service, "y2"), "y");
            waitFor(() -> started.size() == 2);
            // Cancelling x drops x2 from the queue and sets stopped on the running x1, whose loop
            // then ends. y2 can only start in the slot x1 frees, so waiting for it proves x1 was
            // stopped.
            service.cancelRequests("x");
            waitFor(() -> started.contains("y2"));
            Thread.sleep(100);
            assertFalse(started.contains("x2"));
            released.addAll(Arrays.asList("y1", "y2"));
        }
    }

    @Test
    public void getDataFromCacheReadsTheStoredCollection() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Recorder recorder = new Recorder();
        // Before the app has started and with no service, nothing is read from the cache.
        assertNull(WSCollectionOperation.createCollectionOperation(app, null, recorder).getDataFromCache());
        TexterityService service = startedService();
        assertEquals(((TexterityApplication) app).getSubscriberId(),
                WSCollectionOperation.createCollectionOperation(app, service, recorder).getDataFromCache().getSubscriberId());
    }

    @Test
    public void serviceIntentKeepsFlagsTypeAndExtras() {
        Recorder recorder = new Recorder();
        Bundle data = new Bundle();
        data.putString("k", "v");
        TexterityServiceIntent plain = new TexterityServiceIntent(4, recorder, data);
        // The three-argument form turns all three flags on and makes a JSON operation.
        assertTrue(plain.isCacheData() && plain.isReadFromCache() && plain.isReturnData());
        assertEquals(TexterityServiceIntent.OPERATION_TYPE_JSON, plain.getOperationType());
        Bundle more = new Bundle();
        more.putString("k", "w");
        // addData overwrites an existing key, so k becomes w.
        plain.addData(more);
        assertEquals("w", plain.getStringExtra("k"));
        // Flags are given in the order cacheData, readFromCache, returnData, as the next assertion
        // reads them.
        TexterityServiceIntent flags = new TexterityServiceIntent(4, recorder, false, true, false, data);
        assertTrue(!flags.isCacheData() && flags.isReadFromCache() && !flags.isReturnData());
        assertEquals("v", flags.getStringExtra("k"));
        // The image form takes the delegate first, then the service id and the operation type.
        TexterityServiceIntent image = new TexterityServiceIntent(recorder, 5, TexterityServiceIntent.OPERATION_TYPE_IMAGE);
        assertEquals(TexterityServiceIntent.OPERATION_TYPE_IMAGE, image.getOperationType());
        assertEquals(5, image.getServiceId());
    }

    /**
     * Declared after the tests, but like every instance field it is set up when the test instance
     * is built, before any test runs.
     */
    private final List<String> released = new CopyOnWriteArrayList<>();

    /** Operations of each pool that wait until they are released or stopped. */
    private List<BiFunction<TexterityService, String, ServiceOperation>> pools() {
        // The first builds a JSONServiceOperation with service id 0 and the second a plain
        // ServiceOperation, so each pool is driven through the same steps.
        return Arrays.asList(
                (service, name) -> new JSONServiceOperation(service, 0) {
                    @Override
                    protected void runRequest() throws Exception {
                        started.add(name);
                        // Polls every five milliseconds: stopped lets a cancellation end the loop,
                        // and released lets the test end it.
                        while (!stopped && !released.contains(name)) {
                            Thread.sleep(5);
                        }
                    }
                },
                (service, name) -> new ServiceOperation(service) {
                    @Override
                    protected void runRequest() throws Exception {
                        started.add(name);
                        while (!stopped && !released.contains(name)) {
                            Thread.sleep(5);
                        }
                    }
                });
    }
}
