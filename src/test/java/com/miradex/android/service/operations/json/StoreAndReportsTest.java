/*
 * Checks the store and reporting operations by what the server receives. It covers the product
 * list for each store, purchase-error reports with and without their fields, audit rows kept,
 * updated or removed by the report's outcome, and bug reports with their values intact.
 * received(file) waits for the first request asking for the given file and returns its parameters,
 * so each check reads what the operation sent.
 */
package com.miradex.android.service.operations.json;

import static com.miradex.android.AppHost.run;
import static com.miradex.android.AppHost.standIn;
import static com.miradex.android.AppHost.startedService;
import static com.miradex.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.database.Cursor;

import com.miradex.android.AppHost.Recorder;
import com.miradex.android.TexterityApplication;
import com.miradex.android.service.TexterityService;
import com.miradex.android.util.AuditsHelper;
import com.texterity.webreader.view.data.response.InAppProductsMetadata;
import com.texterity.webreader.view.data.response.PurchaseMetadata;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class StoreAndReportsTest {
    private final TexterityApplication app = (TexterityApplication) RuntimeEnvironment.getApplication();

    private static Map<String, String> received(String file) throws Exception {
        List<Map<String, String>> received = standIn().received;
        waitFor(() -> received.stream().anyMatch(r -> file.equals(r.get("file"))));
        // The first match wins; start clears earlier requests, so it is the one from this test.
        return received.stream().filter(r -> file.equals(r.get("file"))).findFirst().get();
    }

    @Test
    public void productListOfTheStoreTheBuildTargets() throws Exception {
        TexterityService service = startedService();
        Recorder recorder = new Recorder();
        run(service, recorder, WSInAppProductListOperation.createProductListOperation(app, service, recorder), 1);
        // Changing the manufacturer after the start switches the next list to the other store's
        // ids.
        ShadowBuild.setManufacturer("Amazon");
        run(service, recorder, WSInAppProductListOperation.createProductListOperation(app, service, recorder), 2);
        // Both list runs report service id 11.
        assertEquals(Arrays.asList("finish 11", "finish 11"), recorder.events);
        assertEquals("spring_2026", ((InAppProductsMetadata) recorder.results.get(0)).getProducts().get(0));
        assertEquals(Arrays.asList("amzn_spring_2026", "amzn_subscription_year"),
                ((InAppProductsMetadata) recorder.results.get(1)).getProducts());
    }

    @Test
    public void purchaseErrorIsRecordedWithItsFields() throws Exception {
        TexterityService service = startedService();
        Recorder recorder = new Recorder();
        run(service, recorder, WSInAppPurchaseErrorOperation.createPurchaseErrorOperation(
                app, service, recorder, "{\"orderId\":\"o1\"}", "sig", "spring_2026", "t1", "u1",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-15 10:00:00"), "declined"), 1);
        Map<String, String> error = received("WSInAppPurchaseError.json");
        // deviceId comes from the application, not from any argument.
        assertEquals(app.getDeviceIdentifier(), error.get("deviceId"));
        // store is filled in by the operation. transactionDate arrives form-encoded, with the
        // space as + and each colon as %3A.
        assertEquals(Arrays.asList("{\"orderId\":\"o1\"}", "sig", "spring_2026", "t1", "u1", "google", "declined",
                        "2026-12-15+10%3A00%3A00"),
                Arrays.asList(error.get("signedData"), error.get("signature"), error.get("productId"), error.get("transactionId"),
                        error.get("userId"), error.get("store"), error.get("errorMessage"), error.get("transactionDate")));
        PurchaseMetadata reply = (PurchaseMetadata) recorder.results.get(0);
        // The reply echoes the product id with purchased false, checked together with the event as
        // one string.
        assertEquals("finish 14 spring_2026 false", recorder.events.get(0) + " " + reply.getProductId() + " " + reply.isPurchased());
    }

    @Test
    public void purchaseErrorLeavesOutWhatItMayNotSend() throws Exception {
        TexterityService service = startedService();
        Recorder recorder = new Recorder();
        run(service, recorder, WSInAppPurchaseErrorOperation.createPurchaseErrorOperation(
                new ContextWrapper(app), service, recorder, "not json", null, null, null, null, null, null), 1);
        Map<String, String> error = received("WSInAppPurchaseError.json");
        for (String absent : new String[] {"deviceId", "signedData", "productId", "userId", "errorMessage"}) {
            assertFalse(absent, error.containsKey(absent));
        }
        // signature may be absent or present with no value. transactionId is sent anyway, and
        // transactionDate is filled in even though null was given.
        assertNull(error.get("signature"));
        assertTrue(error.containsKey("transactionId") && error.get("transactionDate") != null);
    }

    private static int pending(AuditsHelper helper, long rowId) {
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT pending FROM audits WHERE _id = ?",
                new String[] {String.valueOf(rowId)})) {
            // A missing row reads as 0, so the check cannot tell a deleted row from a cleared
            // flag.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    @Test
    public void auditRowIsUpdatedOrDeletedAfterAReportAndKeptAfterAFailure() throws Exception {
        TexterityService service = startedService();
        Recorder recorder = new Recorder();
        AuditsHelper helper = new AuditsHelper(app);
        long row = helper.addAudit("docs/spring-2026", "2026-12-15T10:00:00");
        // Adding the same document again returns the same row id instead of a second row.
        assertEquals(row, helper.addAudit("docs/spring-2026", "2026-12-15T11:00:00"));
        run(service, recorder, WSAuditOperation.createAuditOperation(app, service, "docs/spring-2026", "2026-12-15T11:00:00",
                recorder, helper, row), 1);
        // After the first report the row stays pending at 1, and after the second it reads 0.
        assertEquals(1, pending(helper, row));
        Map<String, String> audit = received("WSAudit.json");
        assertEquals(Arrays.asList("docs/spring-2026", "2026-12-15T11:00:00", app.getDeviceIdentifier()),
                Arrays.asList(audit.get("docUrl"), audit.get("accessedTime"), audit.get("phoneId")));
        run(service, recorder, WSAuditOperation.createAuditOperation(app, service, "docs/spring-2026", "2026-12-15T11:00:00",
                recorder, helper, row), 2);
        assertEquals(0, pending(helper, row));
        long lost = helper.addAudit("docs/gone", "2026-12-15T12:00:00");
        // docs/gone makes the report fail, still with service id 10, and its row stays pending at
        // 1.
        run(service, recorder, WSAuditOperation.createAuditOperation(app, service, "docs/gone", "2026-12-15T12:00:00",
                recorder, helper, lost), 3);
        assertEquals(Arrays.asList("finish 10", "finish 10", "fail 10"), recorder.events);
        assertEquals(1, pending(helper, lost));
    }

    @Test
    public void bugReportArrivesWithEachValueAsGiven() throws Exception {
        startedService();
        // No recorder and no queue call: creating the operation is enough for the report to reach
        // the server.
        WSBugReportOperation.createBugReportOperation(app, "Reader", "1.0", "15", "spring",
                "Crash on page 3 & 4? 100%", WSBugReportOperation.BugType.DEV_REPORT);
        Map<String, String> report = received("WSBugReport.json");
        // os is set to Android by the operation, and the text, with its ampersand, question mark
        // and percent sign, arrives exactly as given.
        assertEquals(Arrays.asList("Reader", "1.0", "Android", "15", "DEV_REPORT", "spring", "Crash on page 3 & 4? 100%"),
                Arrays.asList(report.get("appName"), report.get("appVersion"), report.get("os"), report.get("osVersion"),
                        report.get("bugReportType"), report.get("shortName"), report.get("bugReport")));
        // getParamString encodes each value for a query string: "3 & 4" becomes 3%20%26%204, with
        // the space as %20 and the ampersand as %26.
        assertEquals("?bugReport=3%20%26%204", WSBugReportOperation.getParamString(
                WSBugReportOperation.addArgument(new HashMap<String, String>(), "bugReport", "3 & 4")));
    }
}
