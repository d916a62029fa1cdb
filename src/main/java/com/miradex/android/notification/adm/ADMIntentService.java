/*
 * Handles Amazon Device Messaging callbacks for the app. A successful registration stores the new
 * id in the AdmHelper singleton and asks it to send the id to the backend. An incoming message has
 * its whole extras bundle handed to the application's sendNotification.
 */
package com.miradex.android.notification.adm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.miradex.android.R;
import com.miradex.android.TexterityApplication;

public class ADMIntentService extends ADMMessageHandlerBase {
	
	private static final String TAG = "ADMIntentService";
	
	public ADMIntentService() {
		super(ADMIntentService.class.getName());
	}
	
	public ADMIntentService(String className) {
		super(className);
	}

	/**
	 * Routes ADM broadcasts to ADMIntentService, which its constructor names by class.
	 */
	public static class ADMReceiver extends ADMMessageReceiver {
		public ADMReceiver() {
			super(ADMIntentService.class);
		}
	}
	
	@Override
	protected void onRegistered(String registrationId) {
		Log.d(TAG, "adm returning registrationId");

		AdmHelper admHelper = AdmHelper.getInstance();
		admHelper.setRegistrationId(registrationId);
		// The id must be stored first, because sendRegistrationIdToBackend reads the helper's
		// field rather than taking a parameter.
		admHelper.sendRegistrationIdToBackend();
	}
	
	@Override
	protected void onUnregistered(String registrationId) {
	}
	
	@Override
	protected void onRegistrationError(String errorId) {
	}
	
	@Override
	protected void onMessage(Intent intent) {
		Bundle message = intent.getExtras();
		
		// Extract the message data from the intent
		String alert = message.getString("default", getString(R.string.new_issue_default_message));
		if (alert == null) {
			Log.w(TAG, "AdmIntentService:onMessage Unable to extract message data.");
		}
		
		TexterityApplication app = (TexterityApplication) TexterityApplication.getAppContext();
		app.sendNotification(message);
	}
}
