/*
 * Supplies the device id sent with secure requests. It is the Android id, or else a random UUID
 * saved once in the app's shared preferences, so it stays the same across starts.
 */
package com.miradex.android.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.miradex.android.TexterityApplication;

import java.util.Map;
import java.util.UUID;

/**
 * Tells the web service which device asks.
 */
public class AuthenticationHelper {
    private static final String DEVICE_ID_PREF = "deviceId";

    /**
     * The device's Android id; a device without one gets an id made once and kept in the app's
     * preferences.
     */
    public static String getDeviceId() {
        // Uses the application context, so TexterityApplication.onCreate must have run first.
        Context context = TexterityApplication.getAppContext();
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null) {
            SharedPreferences prefs = context.getSharedPreferences(TexterityApplication.PREFS_NAME, Context.MODE_PRIVATE);
            deviceId = prefs.getString(DEVICE_ID_PREF, null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                prefs.edit().putString(DEVICE_ID_PREF, deviceId).apply();
            }
        }
        return deviceId;
    }

    public static Map<String, String> getVerificationArgs(Map<String, String> args) {
        // Adds to and returns the caller's own map; an existing phoneId entry is replaced.
        args.put("phoneId", getDeviceId());
        return args;
    }
}
