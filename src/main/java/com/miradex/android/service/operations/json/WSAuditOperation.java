/*
 * Reports a document access to the WSAudit.json service. When the reply arrives, it lets an
 * AuditsHelper update or delete the stored audit row the report came from. The factory builds the
 * URL from the document URL, the access time and the device id, and it gives the row id to
 * AuditHandler. The handler first runs the base JSONServiceHandler message handling. It then reads
 * the status from the message bundle to decide whether the row is kept for a retry.
 */
package com.miradex.android.service.operations.json;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.miradex.android.auth.AuthenticationHelper;
import com.miradex.android.service.ServiceDelegate;
import com.miradex.android.service.TexterityService;
import com.miradex.android.service.handlers.JSONServiceHandler;
import com.miradex.android.service.operations.JSONServiceOperation;
import com.miradex.android.util.AuditsHelper;
import com.miradex.android.util.LogWrapper;
import com.texterity.webreader.view.data.response.WSBase;

import java.util.Map;

public class WSAuditOperation extends JSONServiceOperation
{
    @SuppressWarnings("unused")
    private static final String  TAG            = "WSAuditOperation";

    private static final String  SERVICE_FILE   = "WSAudit.json";
    @SuppressWarnings("rawtypes")
    private static final Class   PAYLOAD_CLASS  = WSBase.class;

    public WSAuditOperation(
        Context context,
        TexterityService service,
        ServiceDelegate delegate,
        AuditsHelper helper,
        long row_id)
    {
        super(
              service,
              10);
        // The handler keeps the helper and the row id so the reply can be matched back to its
        // stored audit.
        handler = new AuditHandler(delegate, PAYLOAD_CLASS, helper, row_id);
        LogWrapper.d(TAG, "Creating handler");
        setReadFromCache(false);
    }

    public static WSAuditOperation createAuditOperation(
        Context context,
        TexterityService service,
        String docUrl,
        String accessedTime,
        ServiceDelegate delegate,
        AuditsHelper helper,
        long row_id)
    {

        LogWrapper.d(TAG, "createAuditOperation: row_id: " + row_id + " doc_url: " + docUrl);
        WSAuditOperation operation = new WSAuditOperation(context, service, delegate, helper, row_id);
        Map<String, String> params = operation.getParamMap();
        // accessedTime is put into the map as given and is not encoded here.
        params.put("accessedTime", accessedTime);
        params.put("phoneId", AuthenticationHelper.getDeviceId());
        operation.url = operation.createServiceUrl(context, SERVICE_FILE, docUrl, params);
        return (operation);
    }

    static class AuditHandler extends JSONServiceHandler
    {

        private AuditsHelper helper;
        /**
         * -1 stands for no row, and the helper is only called for ids of 0 or more.
         */
        private long         row_id = -1;

        public AuditHandler(
            ServiceDelegate delegate,
            @SuppressWarnings("rawtypes") Class metadataClass,
            AuditsHelper helper,
            long row_id)
        {
            super(
                  delegate,
                  metadataClass);
            LogWrapper.d(TAG, "AuditServiceHandler delegate=" + delegate + " row_id=" + row_id);
            this.row_id = row_id;
            this.helper = helper;
        }

        @Override
        public void handleMessage(Message message)
        {
            // The base handling runs first, before the audit row is looked at.
            super.handleMessage(message);

            // Starts at 1 so that a message with no data bundle leaves the row untouched.
            int status = 1;

            LogWrapper.d(TAG, "AuditServiceHandler.handleMessage " + message + " row_id=" + row_id);

            Bundle data = message.getData();
            if (data != null)
            {
                // Bundle.getInt returns 0 when STATUS is absent, so a bundle without that key is
                // handled as status 0.
                status = data.getInt(STATUS);
            }

            // if the access failed we can't delete this, leave for retry
            if ((status == 0) && (row_id > -1))
            {
                helper.updateOrDeleteAudit(row_id);
            }
            // The helper reference is dropped once this message has been handled.
            helper = null;
        }
    }
}
