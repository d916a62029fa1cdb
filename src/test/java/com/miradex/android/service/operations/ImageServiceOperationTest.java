/*
 * Tests image loading through TexterityService. Several images load into their WSImageView while a
 * missing one fails, and cancelImageRequests stops only the shown requests for one URL. All events
 * go to one shared Recorder, so counts include every load in the test.
 */
package com.miradex.android.service.operations;

import static com.miradex.android.AppHost.startedService;
import static com.miradex.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.miradex.android.AppHost.Recorder;
import com.miradex.android.R;
import com.miradex.android.service.TexterityService;
import com.miradex.android.widgets.WSImageView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageServiceOperationTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();

    private String url(String name) {
        // Image URLs sit under images/ of ws_base_url, so the same server answers them.
        return app.getString(R.string.ws_base_url) + "images/" + name;
    }

    private WSImageView load(TexterityService service, String name, boolean returnData) {
        WSImageView view = new WSImageView(app);
        // The last argument is returnData; the view is returned so the test can check its
        // drawable.
        service.addOperationToQueue(new ImageServiceOperation(service, url(name), view, recorder, returnData), recorder);
        return view;
    }

    @Test
    public void imagesLoadIntoTheirViewsAndAMissingOneFails() throws Exception {
        TexterityService service = startedService();
        WSImageView[] views = {load(service, "cover.png", true), load(service, "sponsor.png", true), load(service, "house.png", true)};
        WSImageView missing = load(service, "missing.png", true);
        waitFor(() -> recorder.events.size() == 4);
        // Compared as sets, because the four loads may end in any order.
        assertEquals(new HashSet<>(Arrays.asList("loaded " + url("cover.png"), "loaded " + url("sponsor.png"),
                "loaded " + url("house.png"), "failed " + url("missing.png"))), new HashSet<>(recorder.events));
        for (WSImageView view : views) {
            assertNotNull(view.getDrawable());
        }
        // A failed load leaves the view without a drawable.
        assertNull(missing.getDrawable());
    }

    @Test
    public void cancelImageRequestsStopsOnlyThatUrlsShownRequests() throws Exception {
        TexterityService service = startedService();
        WSImageView running = load(service, "cover.png", true);
        // returnData false makes this a cache-only request for the same URL, which cancelling that
        // URL must leave running.
        ImageServiceOperation cacheOnly = new ImageServiceOperation(service, url("cover.png"), new WSImageView(app), recorder, false);
        service.addOperationToQueue(cacheOnly, recorder);
        WSImageView queued = load(service, "cover.png", true);
        WSImageView other = load(service, "sponsor.png", true);
        // Cancels right after queueing, so the running and queued cover requests end with no event
        // and no drawable.
        service.cancelImageRequests(url("cover.png"));
        waitFor(() -> recorder.events.size() == 1);
        // Waiting and idling give any late cover event time to appear before the list is compared.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("loaded " + url("sponsor.png")), recorder.events);
        assertNotNull(other.getDrawable());
        assertNull(running.getDrawable());
        assertNull(queued.getDrawable());
        // Only requests that return data count as shown, so the cache-only one is not stopped.
        assertFalse(cacheOnly.stopped);
    }
}
