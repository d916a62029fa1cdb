package com.miradex.android.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.miradex.android.activities.TexterityActivity;

/***********************************************************************
 * Class to manage Android service binding & unbinding
 *
 */
public class ServiceConnectionHelper {
    Activity     activity;
    ServiceDelegate delegate;

    //---sets the service variable to the service bound to this activity or
    // null if it is no longer so---
    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            service = ((TexterityService.TexterityServiceBinder) binder).getService();
            if (service != null) {
                serviceIsBound = true;
            }
            if (activity instanceof TexterityActivity) {
                ((TexterityActivity)activity).setTexterityService(service);
            }
            // A delegate is required here. The one-argument constructor sets it only when the
            // activity implements ServiceDelegate.
            delegate.serviceConnected();
        }

        // serviceIsBound is left true, so doUnbindService still releases the binding after a
        // disconnect.
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
            if(activity instanceof TexterityActivity) {
                ((TexterityActivity)activity).setTexterityService(null);
            }
            delegate.serviceDisconnected();
        }
    };
    boolean        serviceIsBound = false;
    TexterityService service;

    public ServiceConnectionHelper(Activity activity, ServiceDelegate delegate)  {
        this.activity = activity;
        this.delegate = delegate;
    }

    public ServiceConnectionHelper(Activity activity)    {
        this.activity = activity;
        if (activity instanceof ServiceDelegate) {
            this.delegate = (ServiceDelegate) activity;
        }
    }


    /**
     * Returns before binding happens. The service is usable only after serviceConnected. The
     * application context is used, so the binding is not tied to the activity's own context.
     */
    public void doBindService() {
        // bind on a background thread, bindService can block
        Thread thread  = new Thread() {
            @Override
            public void run() {
                serviceIsBound = activity.getApplicationContext().bindService(new Intent(activity, TexterityService.class),
                        serviceConnection, Context.BIND_AUTO_CREATE);
            }
        };
        thread.start();
    }


    /**
     * Does nothing unless the bind was accepted, connected or not yet. Unbinding a connection
     * that is not bound makes Android throw IllegalArgumentException.
     */
    public void doUnbindService() {
        if (serviceIsBound)         {
            activity.getApplicationContext().unbindService(serviceConnection);
            serviceIsBound = false;
        }
    }

	public boolean isServiceIsBound() {
		return serviceIsBound;
	}

	public void setServiceIsBound(boolean serviceIsBound) {
		this.serviceIsBound = serviceIsBound;
	}

    public TexterityService getTexterityService() {
        return service;
    }

    public void setTexterityService(TexterityService newService) {
        service = newService;
    }
}
