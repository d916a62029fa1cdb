/*
 * Application object that holds what the activities share: the app context in a static field, the
 * subscriber id loaded from preferences at start, the last collection, the push token and the live
 * tab activity. onCreate must run before getAppContext is of any use, because helpers such as
 * AuthenticationHelper and the service operations reach preferences, strings and the cache
 * directory through it. After setSubscriberId the subscriber id lives only in memory, and it
 * reaches disk only when savePrefs is called. sendNotification builds a channel and a notification
 * that opens the launcher activity.
 */
package com.miradex.android;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.miradex.android.activities.TexterityTabActivity;
import com.miradex.android.auth.AuthenticationHelper;
import com.texterity.webreader.view.data.response.CollectionMetadata;

/**
 * Holds what the app learns from the web service; the subscriber id is kept in the preferences.
 */
public class TexterityApplication extends Application {
    public static final String PREFS_NAME = "texterity";
    private static final String SUBSCRIBER_ID_PREF = "subscriberId";
    private static final String CHANNEL_ID = "issues";

    /**
     * Set in onCreate and null before it. It is static so that code without a Context, such as the
     * service operations, can still reach resources and files.
     */
    private static Context appContext;

    private String subscriberId;
    private String pushToken;
    private CollectionMetadata collection;
    private TexterityTabActivity tabActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // Null when no id was ever saved. TexterityTabActivity then registers for push only after
        // something sets the id.
        subscriberId = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(SUBSCRIBER_ID_PREF, null);
    }

    public static Context getAppContext() {
        return appContext;
    }

    /** Amazon's devices take their push messages through ADM and their products from Amazon. */
    public static boolean isAmazonApp() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Not getDeviceId, which Context already has for the virtual device's int id. */
    public String getDeviceIdentifier() {
        return AuthenticationHelper.getDeviceId();
    }

    public void savePrefs() {
        // apply writes in the background. A null subscriberId removes the key, so the next start
        // reads null again.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(SUBSCRIBER_ID_PREF, subscriberId).apply();
    }

    /**
     * Posts the bundle's "default" text, or new_issue_default_message without one; the
     * notification opens the launcher activity.
     */
    public void sendNotification(Bundle message) {
        String text = message.getString("default", getString(R.string.new_issue_default_message));
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists changes at most its name, so this runs on
        // every message without adding channels.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT));
        // Recent Android releases require one of the mutability flags here. FLAG_IMMUTABLE means
        // whoever fires the intent cannot change it.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, TexterityTabActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        // The fixed id 1 makes each new message replace the one before instead of stacking.
        manager.notify(1, new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public CollectionMetadata getCollection() {
        return collection;
    }

    public void setCollection(CollectionMetadata collection) {
        this.collection = collection;
    }

    public TexterityTabActivity getTabActivity() {
        return tabActivity;
    }

    public void setTabActivity(TexterityTabActivity tabActivity) {
        this.tabActivity = tabActivity;
    }
}
