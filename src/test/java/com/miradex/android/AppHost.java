/*
 * Drives the app under Robolectric for the tests. standIn() creates one WebServiceStandIn on the
 * port of ws_base_url. start() creates TexterityService and registers its binder before the
 * launcher activity binds, and startedService() also waits until the app has its collection.
 * Operations are queued with run() and watched through a Recorder delegate, while waitFor() keeps
 * the main looper turning so posted callbacks land. Requests the server receives collect in its
 * received list, which start() clears, so each start's checks see only its own requests.
 */
package com.miradex.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.miradex.android.activities.TexterityTabActivity;
import com.miradex.android.service.ImageServiceDelegate;
import com.miradex.android.service.ServiceDelegate;
import com.miradex.android.service.TexterityService;
import com.miradex.android.service.operations.ServiceOperation;
import com.miradex.android.widgets.WSImageView;
import com.texterity.webreader.view.data.response.WSBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import webservice.WebServiceStandIn;

/**
 * The host's part, as Android plays it, against the web-service stand-in. Run alone
 * (mvn test -Dtest=AppHost) it starts the app and prints its log until the stand-in has the
 * push token; the tests start the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Static, so every call in the JVM reuses one server and port; nothing here stops or replaces
     * it.
     */
    private static WebServiceStandIn standIn;

    @Test
    public void run() throws Exception {
        // Sends Robolectric's captured Log output to standard output, so the app's log shows while
        // it runs.
        ShadowLog.stream = System.out;
        start();
        // Each received request is a map whose file entry names the JSON reply it asked for. The
        // run ends once one asked for WSPushToken.json, or fails after ten seconds.
        waitFor(() -> standIn.received.stream().anyMatch(r -> "WSPushToken.json".equals(r.get("file"))));
    }

    /** Starts the stand-in, once, on the port of ws_base_url. */
    public static WebServiceStandIn standIn() throws Exception {
        if (standIn == null) {
            Application app = RuntimeEnvironment.getApplication();
            // Taking the port from ws_base_url makes the app's own requests reach this server; the
            // data folder is resolved against the working directory.
            standIn = new WebServiceStandIn(Uri.parse(app.getString(R.string.ws_base_url)).getPort(),
                    new File("stubs/webservice/data"));
        }
        return standIn;
    }

    /** Creates TexterityService, hands its binder to bindService, then creates the launcher. */
    public static ActivityController<TexterityTabActivity> start() throws Exception {
        // Calls standIn() first, so the server exists before the app sends anything, then forgets
        // earlier requests.
        standIn().received.clear();
        Application app = RuntimeEnvironment.getApplication();
        TexterityService service = Robolectric.setupService(TexterityService.class);
        // Must come before buildActivity: with the binding registered, the activity's bindService
        // gets the binder of this already-created service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TexterityService.class), service.onBind(null));
        return Robolectric.buildActivity(TexterityTabActivity.class).setup();
    }

    /** Starts the app, waits until it has its collection, and returns its service. */
    public static TexterityService startedService() throws Exception {
        TexterityApplication app = (TexterityApplication) RuntimeEnvironment.getApplication();
        ActivityController<TexterityTabActivity> controller = start();
        // Both must hold: the collection shows the first fetch finished, and the service shows the
        // activity has bound.
        waitFor(() -> app.getCollection() != null && controller.get().getTexterityService() != null);
        return controller.get().getTexterityService();
    }

    /** Queues the operation and waits until its delegate has heard the given number of events. */
    public static Recorder run(TexterityService service, Recorder recorder, ServiceOperation operation, int events)
            throws InterruptedException {
        service.addOperationToQueue(operation, recorder);
        // Counts are cumulative, since a reused recorder keeps earlier events: a second operation
        // on the same recorder passes 2, not 1.
        waitFor(() -> recorder.events.size() >= events);
        return recorder;
    }

    /** Runs the services the app started, as Android would, and returns how many. */
    public static int runStartedServices() {
        int count = 0;
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop drains the queue and a
        // later call finds only services started since.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                if (service != TexterityService.class) { // bound, and so run, by the host already
                    // Runs onCreate, then onStartCommand with flags 0 and start id 1, on the
                    // intent the app sent.
                    Robolectric.buildService(service.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
                    count++;
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return count;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the main-looper messages the app's threads have posted; the sleep gives
            // those threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A delegate that keeps what it hears. */
    public static class Recorder implements ServiceDelegate, ImageServiceDelegate {
        /**
         * results gets a reply only on finish, while events gets a line for every callback. After
         * a failure, results indexes no longer match events indexes.
         */
        public final List<WSBase> results = new ArrayList<>();
        public final List<String> events = new ArrayList<>();

        public void didFinishServiceOperation(WSBase wsReturn, int serviceId) {
            results.add(wsReturn);
            events.add("finish " + serviceId);
        }

        public void didFailServiceOperation(WSBase wsReturn, int serviceId) {
            events.add("fail " + serviceId);
        }

        public void serviceConnected() {
        }

        public void serviceDisconnected() {
        }

        public void didFinishLoadingImage(String imageUrl, WSImageView view) {
            events.add("loaded " + imageUrl);
        }

        public void didFailLoadingImage(String imageUrl, WSImageView view) {
            events.add("failed " + imageUrl);
        }
    }
}
