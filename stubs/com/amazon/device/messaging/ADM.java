/*
 * Stand-in for Amazon Device Messaging's client, which no package registry serves. There is no
 * ADM server: startRegister makes a registration id, keeps it in the app's preferences and
 * delivers it as ADM does, by a broadcast that the app's ADMMessageReceiver takes.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
    static final String REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String REGISTRATION_ID = "registration_id";
    static final String UNREGISTERED = "unregistered";
    static final String ERROR = "error";

    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("adm", Context.MODE_PRIVATE);
    }

    public String getRegistrationId() {
        return prefs().getString(REGISTRATION_ID, null);
    }

    public void startRegister() {
        String registrationId = "amzn1.adm-registration." + UUID.randomUUID();
        prefs().edit().putString(REGISTRATION_ID, registrationId).apply();
        context.sendBroadcast(new Intent(REGISTRATION).addCategory(context.getPackageName())
                .setPackage(context.getPackageName()).putExtra(REGISTRATION_ID, registrationId));
    }
}
