/*
 * Launcher activity. It records itself in the application as the tab activity and queues the
 * collection request once the service binds. After each collection reply, if the application holds
 * a subscriber id, it registers the device for push.
 */
package com.miradex.android.activities;

import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.miradex.android.TexterityApplication;
import com.miradex.android.notification.adm.AdmHelper;
import com.miradex.android.notification.fcm.FirebaseInstanceIdServiceImpl;
import com.miradex.android.service.operations.json.WSCollectionOperation;
import com.miradex.android.util.LogWrapper;
import com.texterity.webreader.view.data.response.CollectionMetadata;
import com.texterity.webreader.view.data.response.WSBase;

/**
 * The launcher. Once the service is connected it fetches the collection; once that gives a
 * subscriber id it registers for push, through ADM on Amazon's devices, else through FCM.
 */
public class TexterityTabActivity extends TexterityActivity {
    private static final String TAG = "TexterityTabActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTexterityApp().setTabActivity(this);
    }

    @Override
    protected void onDestroy() {
        // A new instance may have registered itself before this one is destroyed, as when the
        // activity is recreated. Clearing the entry only when it is still this one keeps the newer
        // instance.
        if (getTexterityApp().getTabActivity() == this) {
            getTexterityApp().setTabActivity(null);
        }
        super.onDestroy();
    }

    @Override
    public void serviceConnected() {
        super.serviceConnected();
        getTexterityService().addOperationToQueue(
                WSCollectionOperation.createCollectionOperation(this, getTexterityService(), this), this);
    }

    @Override
    public void didFinishServiceOperation(WSBase wsReturn, int serviceId) {
        super.didFinishServiceOperation(wsReturn, serviceId);
        String subscriberId = getTexterityApp().getSubscriberId();
        // The id is read from the application, not from wsReturn, so a collection reply leads to
        // registration only when an id is already there. Replies of other types are ignored.
        if (wsReturn instanceof CollectionMetadata && subscriberId != null) {
            LogWrapper.d(TAG, "subscriber id: " + subscriberId);
            AdmHelper admHelper = AdmHelper.getInstance();
            if (TexterityApplication.isAmazonApp() && admHelper.checkAdmAvailable()) {
                admHelper.setup(this);
            } else {
                FirebaseInstanceIdServiceImpl.sendRegistrationToServer(FirebaseInstanceId.getInstance().getToken(), this);
            }
        }
    }
}
