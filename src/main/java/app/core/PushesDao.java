/*
 * Stores and lists received push notifications in the local pushes table as NotificationItem
 * objects. open must be called before any insert or list, since it sets the database those methods
 * use; close releases it through the helper. Inserts read the new row back, so the returned item
 * carries its rowid.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushesDao {

    private PushesDbHelper helper;
    private SQLiteDatabase database;
    /**
     * readPush reads by index into this array, so reordering it changes which value lands in each
     * field. rowid is SQLite's implicit row id, not a declared column.
     */
    private String[] columns = {"timestamp", "mtype", "fromUid", "fromName", "urldata", "msg", "rowid"};

    public PushesDao(Context context) {
        this.helper = new PushesDbHelper(context);
    }

    private NotificationItem readPush(Cursor cursor) {

        AppLog.info("ResAppMain", "new push: " + cursor.getLong(0) + ";" + cursor.getString(1) + ";" + cursor.getString(2) + ";" + cursor.getString(3) + ";" + cursor.getString(4));
        long timestamp = cursor.getLong(0);
        int type = cursor.getInt(1);
        String userId = cursor.getString(2);
        String username = cursor.getString(3);
        String urlData = cursor.getString(4);
        String msg = cursor.getString(5);
        long rowid = cursor.getLong(6);


        return new NotificationItem(timestamp, type, userId, username, urlData, msg, rowid);
    }

    public NotificationItem insertPush(long timestamp, int type, String userId, String username, String urldata, String msg) {

        ContentValues values = new ContentValues();
        values.put("msg", msg);
        values.put("timestamp", timestamp);
        values.put("urldata", urldata);
        values.put("fromUid", userId);
        values.put("fromName", username);
        values.put("mtype", type);

        // If the insert fails it returns -1, no row matches, and reading the empty cursor throws.
        long newRowId = database.insert("pushes", null, values);
        Cursor cursor = database.query("pushes",
                columns, "rowid = " + newRowId, null, null, null, null);
        cursor.moveToFirst();
        NotificationItem newPush = readPush(cursor);
        cursor.close();
        return newPush;
    }

    /**
     * Each field is read as a string and parsed. A missing key throws JSONException, and a
     * non-numeric timestamp or mtype throws NumberFormatException.
     */
    public NotificationItem insertPushFromJson(JSONObject push) throws JSONException {
        return insertPush(
                Long.valueOf(push.getString("timestamp")),
                Integer.valueOf(push.getString("mtype")),
                push.getString("fromUid"),
                push.getString("fromName"),
                push.getString("urldata"),
                push.getString("msg"));

    }

    public List<NotificationItem> listPushes(int limit, int offset) {
        List<NotificationItem> pushes = new ArrayList<>();

        List<String> addedUserIds = new ArrayList<>();

        Cursor cursor;

        // SQLite reads "offset,limit" as skip offset rows, then take limit. For example, offset 20
        // with limit 10 gives "20,10", the 21st to 30th newest pushes.
        if (offset == 0) {
            cursor = database.query(false, "pushes", columns, null, null, null, null, "timestamp DESC", "" + limit);
        } else {
            cursor = database.query(false, "pushes", columns, null, null, null, null, "timestamp DESC", offset + "," + limit);
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            NotificationItem push = readPush(cursor);
            // Type 1 pushes are kept once per sender within this page, newest first. Later ones
            // are dropped, so a page can hold fewer than limit items, and the same sender can
            // appear again on a later page.
            if (push.getType() == 1) {
                if (!addedUserIds.contains(push.getUserId())) {
                    addedUserIds.add(push.getUserId());
                    pushes.add(push);
                }
            } else {
                pushes.add(push);
            }

            cursor.moveToNext();
        }
        cursor.close();
        return pushes;
    }


    public void open() {
        this.database = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

}
