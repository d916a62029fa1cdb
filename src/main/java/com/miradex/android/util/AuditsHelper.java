/*
 * SQLite store of document accesses that are still to be reported. addAudit records an access and
 * returns the row id to report, and updateOrDeleteAudit is called once for each report the server
 * accepted. Each doc_url has one row carrying a pending count, so several accesses of one document
 * share a row and its latest time. Both methods are synchronized on the helper, so their
 * read-then-write steps do not interleave within one instance.
 */
package com.miradex.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the document accesses still to be reported, one row a document with the number of
 * accesses pending. Each report that the server takes accounts for one of them.
 */
public class AuditsHelper extends SQLiteOpenHelper {
    private static final String TABLE = "audits";

    public AuditsHelper(Context context) {
        super(context, "audits.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " doc_url TEXT NOT NULL, accessed_time TEXT NOT NULL, pending INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores an access and returns the row to report; a document already waiting counts one more
     * access, at the new time.
     */
    public synchronized long addAudit(String docUrl, String accessedTime) {
        SQLiteDatabase db = getWritableDatabase();
        // Looking the document up first keeps doc_url unique without a constraint in the table.
        try (Cursor cursor = db.rawQuery("SELECT _id FROM " + TABLE + " WHERE doc_url = ?", new String[] {docUrl})) {
            if (cursor.moveToFirst()) {
                long rowId = cursor.getLong(0);
                db.execSQL("UPDATE " + TABLE + " SET pending = pending + 1, accessed_time = ? WHERE _id = ?",
                        new Object[] {accessedTime, rowId});
                return rowId;
            }
        }
        ContentValues values = new ContentValues();
        values.put("doc_url", docUrl);
        values.put("accessed_time", accessedTime);
        values.put("pending", 1);
        // insert returns -1 if the row could not be added.
        return db.insert(TABLE, null, values);
    }

    /**
     * Called once the server took a report of the row: one pending access less, and the row goes
     * when none is left.
     */
    public synchronized void updateOrDeleteAudit(long rowId) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {String.valueOf(rowId)};
        // Example: pending 2 becomes 1 and the row stays; pending 1 becomes 0 and the delete below
        // removes it. An unknown rowId changes nothing.
        db.execSQL("UPDATE " + TABLE + " SET pending = pending - 1 WHERE _id = ?", args);
        db.execSQL("DELETE FROM " + TABLE + " WHERE _id = ? AND pending <= 0", args);
    }
}
