/*
 * Callbacks for service users: each operation's success or failure with its service id, and
 * service connect and disconnect events.
 */
package com.miradex.android.service;

import com.texterity.webreader.view.data.response.WSBase;

public interface ServiceDelegate {
    public void didFinishServiceOperation(WSBase wsReturn, int serviceId);
    public void didFailServiceOperation(WSBase wsReturn, int serviceId);

    public void serviceConnected();
    public void serviceDisconnected();
}
