/*
 * Stand-in for Amazon Device Messaging's handler service: it calls the callback that the
 * intent from ADMMessageReceiver stands for.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {
    protected ADMMessageHandlerBase(String className) {
        super(className);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (!ADM.REGISTRATION.equals(intent.getAction())) {
            onMessage(intent);
        } else if (intent.hasExtra(ADM.ERROR)) {
            onRegistrationError(intent.getStringExtra(ADM.ERROR));
        } else if (intent.hasExtra(ADM.UNREGISTERED)) {
            onUnregistered(intent.getStringExtra(ADM.UNREGISTERED));
        } else {
            onRegistered(intent.getStringExtra(ADM.REGISTRATION_ID));
        }
    }

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    protected abstract void onRegistrationError(String errorId);

    protected abstract void onMessage(Intent intent);
}
