/*
 * Sends refreshed Firebase tokens to the backend as push-token operations placed at the front of
 * the TexterityService queue. The instance method is reached from onTokenRefresh. It finds the
 * service through the application's tab activity and passes that activity as the callback target.
 * The static method is called with any TexterityActivity and supplies a callback that only logs.
 * Both send only when a subscriber id is known, and both print and swallow any exception, so a
 * failed send shows only in the log.
 */
package com.miradex.android.notification.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.miradex.android.TexterityApplication;
import com.miradex.android.activities.TexterityActivity;
import com.miradex.android.activities.TexterityTabActivity;
import com.miradex.android.service.ServiceConnectionHelper;
import com.miradex.android.service.ServiceDelegate;
import com.miradex.android.service.TexterityService;
import com.miradex.android.service.operations.json.WSPushTokenOperation;
import com.texterity.webreader.view.data.response.WSBase;

public class FirebaseInstanceIdServiceImpl extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseIIDService";
    ServiceConnectionHelper mTexterityServiceHelper;

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        //save the registration id to the server
        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Can run before any activity exists, so it reads the tab activity from the application and
     * skips sending while that is null.
     */
    public void sendRegistrationToServer(String regid) {
        // The Firebase notification can arrive earlier than the app activity
        Log.d(TAG, "Found regid = " + regid);

        TexterityApplication app = (TexterityApplication)getApplicationContext();

        String subscriberId = app.getSubscriberId();
        TexterityTabActivity tabActivity = app.getTabActivity();

        //try to send regid to the server
        if (subscriberId != null && tabActivity != null) {
            try {
                TexterityService texterityService = tabActivity.getTexterityService();

                // Passes null where the static overload passes the subscriber id, and uses this
                // service object as the requester.
                texterityService.addOperationToFrontOfQueue(WSPushTokenOperation.createPushTokenOperation(app.getApplicationContext(), texterityService, tabActivity, null, regid), this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Also requires a non-null token; if the token or the subscriber id is missing, it logs a
     * warning and sends nothing.
     */
    public static void sendRegistrationToServer(String token, TexterityActivity activity) {
        final TexterityApplication app = activity.getTexterityApp();

        String subscriberId = app.getSubscriberId();

        Log.i(TAG, "regid " + subscriberId + " " + token);

        //try to send regid to the server
        if (token != null && subscriberId != null) {
            try {
                TexterityService texterityService = activity.getTexterityService();

                // The application is the requester here, so its toString() is the tag that
                // TexterityService.cancelRequests would have to match.
                texterityService.addOperationToFrontOfQueue(
                        WSPushTokenOperation.createPushTokenOperation(app.getApplicationContext(), texterityService, new ServiceDelegate() {
                            @Override
                            public void didFinishServiceOperation(WSBase wsReturn, int serviceId) {
                                Log.i(TAG, "finished");
                            }

                            @Override
                            public void didFailServiceOperation(WSBase wsReturn, int serviceId) {
                                Log.i(TAG, "failed");
                            }

                            @Override
                            public void serviceConnected() {
                                Log.i(TAG, "connected");
                            }

                            @Override
                            public void serviceDisconnected() {
                                Log.i(TAG, "disconnected");
                            }
                        }, subscriberId, token),
                        app
                );
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Log.w(TAG, "cannot send registration to server");
        }
    }

}
