/*
 * Keeps the app's ADM registration state in one shared instance. setup must run first: it records
 * the activity, creates the ADM client and reads any stored registration id. If there is none, it
 * starts registration, and the result arrives later through ADMIntentService.onRegistered. The id
 * is then saved as the app's push token and, when a subscriber id exists, queued at the front of
 * the TexterityService queue. checkAdmAvailable works without setup.
 */
package com.miradex.android.notification.adm;

import android.content.Context;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.miradex.android.activities.TexterityActivity;
import com.miradex.android.service.TexterityService;
import com.miradex.android.service.operations.json.WSPushTokenOperation;

public class AdmHelper {
    private static final String TAG = "AdmHelper";

    private static AdmHelper instance;
    String registrationId;
    private ADM admClient;
    TexterityActivity activity;
    Context context;

    private AdmHelper(Context context) {
        this.context = context;
    }

    private AdmHelper() {

    }

    /**
     * Creates the instance lazily with the no-argument constructor, so context stays null until
     * setup assigns it.
     */
    public static AdmHelper getInstance() {
        if (instance == null) {
            instance = new AdmHelper();
        }
        return instance;
    }

    public void setup(TexterityActivity baseActivity) {
        activity = baseActivity;
        context = activity.getTexterityApp().getApplicationContext();
        admClient = new ADM(context);
        registrationId = admClient.getRegistrationId();
        // A null or empty id means the device has not registered yet; an existing id is kept here
        // but not sent to the backend from this method.
        if (registrationId == null || registrationId.isEmpty()) {
            Log.d(TAG, "No regid found - adm will startRegister.");
            admClient.startRegister();
        }
    }

    public boolean checkAdmAvailable() {
        boolean admAvailable = false;

        // Check to see if the ADM classes are available.
        try {
            // Succeeds only if the ADM library class can be loaded at runtime; a
            // ClassNotFoundException maps to false.
            Class.forName("com.amazon.device.messaging.ADM");
            admAvailable = true;
        } catch (ClassNotFoundException e) // Class is not available
        {
            admAvailable = false;
        }

        return admAvailable;
    }


    public void sendRegistrationIdToBackend() {
        Log.d(TAG, "Found regid = " + registrationId);
        // Reads the activity saved by setup, so setup has to run before this method.
        String subscriberId = activity.getTexterityApp().getSubscriberId();

        //save to texterityapp
        activity.getTexterityApp().setPushToken(registrationId);

        //try to send regid to the server
        TexterityService texterityService = activity.getTexterityService();
        if (subscriberId != null) {
            // The helper itself is the requester, so TexterityService.cancelRequests called with
            // this helper would match the operation.
            texterityService.addOperationToFrontOfQueue(WSPushTokenOperation.createPushTokenOperation(activity.getBaseContext(), texterityService, activity, null, registrationId), this);
        }
    }

    /**
     * returns the current ADM registrationId, as read in setup or set when
     * onRegistered in ADMIntentService is called
     */
    public String getRegistrationId() {
        return registrationId;
    }


    public void setRegistrationId(String regid) {
        this.registrationId = regid;
    }

}
