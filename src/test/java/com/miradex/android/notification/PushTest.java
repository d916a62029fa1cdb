/*
 * Checks push registration against the requests the server receives. The ADM path registers once
 * and sends its id. The FCM token is sent at start and on refresh, but only while a subscriber and
 * the tab activity exist. ADM messages post a notification. tokens() turns every received request
 * into one "subscriberId token" line, so the assertions compare whole request lists.
 */
package com.miradex.android.notification;

import static com.miradex.android.AppHost.runStartedServices;
import static com.miradex.android.AppHost.standIn;
import static com.miradex.android.AppHost.start;
import static com.miradex.android.AppHost.startedService;
import static com.miradex.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.amazon.device.messaging.ADM;
import com.google.firebase.iid.FirebaseInstanceId;
import com.miradex.android.R;
import com.miradex.android.TexterityApplication;
import com.miradex.android.activities.TexterityTabActivity;
import com.miradex.android.notification.adm.ADMIntentService;
import com.miradex.android.notification.adm.AdmHelper;
import com.miradex.android.notification.fcm.FirebaseInstanceIdServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final TexterityApplication app = (TexterityApplication) RuntimeEnvironment.getApplication();

    /**
     * Every request counts, whatever its file; a missing key prints as null in the line.
     */
    private static List<String> tokens() throws Exception {
        List<String> tokens = new ArrayList<>();
        for (Map<String, String> received : standIn().received) {
            tokens.add(received.get("subscriberId") + " " + received.get("token"));
        }
        return tokens;
    }

    @Test
    public void amazonBuildRegistersWithAdmOnceAndSendsTheId() throws Exception {
        // Setting this manufacturer sends the app down the ADM path in this test.
        ShadowBuild.setManufacturer("Amazon");
        startedService();
        List<Map<String, String>> received = standIn().received;
        // runStartedServices never returns below 0, so the first term is always true. It only
        // serves to run, on each pass, the services the app has started, such as the ADM one,
        // until a request arrives.
        waitFor(() -> runStartedServices() >= 0 && !received.isEmpty());
        String registrationId = new ADM(app).getRegistrationId();
        assertTrue(registrationId.startsWith("amzn1.adm-registration."));
        // Exactly one request: the subscriber id with the ADM registration id.
        assertEquals(List.of(app.getSubscriberId() + " " + registrationId), tokens());
        // Clearing the collection and starting again checks a second start. After a short wait no
        // service may be queued, and the helper still holds the same registration id.
        app.setCollection(null);
        startedService();
        Thread.sleep(100);
        assertEquals(0, runStartedServices());
        assertEquals(registrationId, AdmHelper.getInstance().getRegistrationId());
    }

    @Test
    public void fcmTokenIsSentAtStartAndOnRefreshOnlyWithASubscriberAndTabActivity() throws Exception {
        List<Map<String, String>> received = standIn().received;
        ActivityController<TexterityTabActivity> controller = start();
        // The first start sends the token once. The service runs below add a request only while
        // both a subscriber and the activity exist.
        waitFor(() -> received.size() == 1);
        String subscriberId = app.getSubscriberId();
        String token = FirebaseInstanceId.getInstance().getToken();
        Robolectric.buildService(FirebaseInstanceIdServiceImpl.class).create().startCommand(0, 1);
        waitFor(() -> received.size() == 2);
        assertEquals(List.of(subscriberId + " " + token, subscriberId + " " + token), tokens());
        // Without a subscriber, neither a refresh nor a direct sendRegistrationToServer call may
        // add a request.
        app.setSubscriberId(null);
        Robolectric.buildService(FirebaseInstanceIdServiceImpl.class).create().startCommand(0, 1);
        FirebaseInstanceIdServiceImpl.sendRegistrationToServer(token, controller.get());
        app.setSubscriberId(subscriberId);
        // With the subscriber back but the activity destroyed, a refresh must still send nothing.
        controller.destroy();
        Robolectric.buildService(FirebaseInstanceIdServiceImpl.class).create().startCommand(0, 1);
        // Waiting and then idling lets any late send land before the count is checked, so the
        // count must stay at two.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received.size());
    }

    @Test
    public void admMessagePostsANotificationWithItsTextOrTheDefault() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The RECEIVE action with a default extra makes that extra the notification text.
        Robolectric.buildService(ADMIntentService.class, new Intent("com.amazon.device.messaging.intent.RECEIVE")
                .putExtra("default", "The spring issue is out")).create().startCommand(0, 1);
        waitFor(() -> shadowOf(manager).size() == 1);
        assertEquals("The spring issue is out", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // Without a default extra, the text becomes the new_issue_default_message string; the
        // check waits on the first notification's text rather than on a count.
        Robolectric.buildService(ADMIntentService.class, new Intent("com.amazon.device.messaging.intent.RECEIVE")
                .putExtra("other", "x")).create().startCommand(0, 1);
        waitFor(() -> app.getString(R.string.new_issue_default_message).equals(
                shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT)));
    }
}
