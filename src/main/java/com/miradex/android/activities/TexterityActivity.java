/*
 * Base activity that binds TexterityService from onCreate to onDestroy and serves as the default
 * delegate for JSON and image operations; its callbacks here only log. Subclasses override
 * serviceConnected to queue their first requests and the did callbacks to use replies, calling
 * super to keep the log. The service reference stays null until setTexterityService is called, so
 * nothing should use it before serviceConnected.
 */
package com.miradex.android.activities;

import android.app.Activity;
import android.os.Bundle;

import com.miradex.android.TexterityApplication;
import com.miradex.android.service.ImageServiceDelegate;
import com.miradex.android.service.ServiceConnectionHelper;
import com.miradex.android.service.ServiceDelegate;
import com.miradex.android.service.TexterityService;
import com.miradex.android.util.LogWrapper;
import com.miradex.android.widgets.WSImageView;
import com.texterity.webreader.view.data.response.WSBase;

/**
 * Base of the app's activities: binds TexterityService while it lives, and hears the results of
 * the operations it requests.
 */
public class TexterityActivity extends Activity implements ServiceDelegate, ImageServiceDelegate {
    private static final String TAG = "TexterityActivity";

    private final ServiceConnectionHelper serviceHelper = new ServiceConnectionHelper(this);
    private TexterityService texterityService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serviceHelper.doBindService();
    }

    @Override
    protected void onDestroy() {
        // Requests must be cancelled while the reference is still held, so that no reply reaches
        // this destroyed activity. The service may never have connected, hence the null check.
        if (texterityService != null) {
            texterityService.cancelRequests(this);
        }
        serviceHelper.doUnbindService();
        super.onDestroy();
    }

    public TexterityApplication getTexterityApp() {
        return (TexterityApplication) getApplication();
    }

    public TexterityService getTexterityService() {
        return texterityService;
    }

    public void setTexterityService(TexterityService texterityService) {
        this.texterityService = texterityService;
    }

    public void serviceConnected() {
        LogWrapper.d(TAG, "service bound to " + this);
    }

    public void serviceDisconnected() {
        LogWrapper.d(TAG, "service unbound from " + this);
    }

    public void didFinishServiceOperation(WSBase wsReturn, int serviceId) {
        LogWrapper.d(TAG, "service " + serviceId + " finished: " + wsReturn);
    }

    /**
     * JSONServiceHandler passes null as wsReturn, so only serviceId tells failed requests apart.
     */
    public void didFailServiceOperation(WSBase wsReturn, int serviceId) {
        LogWrapper.e(TAG, "service " + serviceId + " failed");
    }

    public void didFinishLoadingImage(String imageUrl, WSImageView wsImageView) {
        LogWrapper.d(TAG, "image loaded: " + imageUrl);
    }

    public void didFailLoadingImage(String imageUrl, WSImageView wsImageView) {
        LogWrapper.e(TAG, "image failed: " + imageUrl);
    }
}
