/*
 * Keeps records of downloaded papers in the local respapers table and turns rows into
 * DownloadEntry objects. open must run before any call other than close, because every query uses
 * the database it sets. Inserts read the new row back through the columns array. Lookups, updates
 * and deletes select rows by Path, and listings page through the whole table.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welverex.resapp.DownloadEntry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RespapersDao {

    private RespapersDbHelper helper;
    private SQLiteDatabase database;
    /**
     * Order differs from the table: lastModified is at 12 and LineIndent at 13, which readWelverex
     * relies on.
     */
    private String[] columns = {"Path", "Title", "splitter", "numPages", "numQs", "numRs", "PageSizes", "Year", "Subject", "Grade", "WhatIsIt", "FileId", "lastModified", "LineIndent", "rowid"};

    public RespapersDao(Context context) {
        this.helper = new RespapersDbHelper(context);
    }

    /**
     * Reads by position in columns, not by name; index 14, the rowid, is selected but not read
     * here.
     */
    private DownloadEntry readWelverex(Cursor cursor) {
        return new DownloadEntry(cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getInt(3),
                cursor.getInt(4),
                cursor.getInt(5),
                cursor.getString(6),
                cursor.getInt(7),
                cursor.getString(8),
                cursor.getInt(9),
                cursor.getString(10),
                cursor.getLong(11),
                cursor.getLong(12),
                cursor.getLong(13)
        );
    }

    public void close() {
        this.helper.close();
    }

    public DownloadEntry insertWelverex(
            String Path,
            String Title,
            String splitter,
            int numPages,
            int numQs,
            int numRs,
            String PageSizes,
            int Year,
            String Subject,
            int Grade,
            String whatIsIt,
            long fileId,
            long lastModified) {

        ContentValues values = new ContentValues();
        values.put("Path", Path);
        values.put("Title", Title);
        values.put("splitter", splitter);
        values.put("numPages", numPages);
        values.put("numQs", numQs);
        values.put("numRs", numRs);
        values.put("PageSizes", PageSizes);
        values.put("Year", Year);
        values.put("Subject", Subject);
        values.put("Grade", Grade);
        values.put("WhatIsIt", whatIsIt);
        values.put("FileId", fileId);
        values.put("lastModified", lastModified);

        // LineIndent is not set here, so the new row takes the table default and the read-back
        // returns it. If the insert fails it returns -1, and the empty cursor makes readWelverex
        // throw.
        long newRowId = database.insert("respapers", null, values);
        Cursor cursor = database.query("respapers",
                columns, "rowid = " + newRowId, null, null, null, null);
        cursor.moveToFirst();
        DownloadEntry newRp = readWelverex(cursor);
        cursor.close();
        return newRp;
    }

    /**
     * Numbers are read as strings and parsed. A missing key throws JSONException and a non-numeric
     * value throws NumberFormatException, both before anything is written.
     */
    public DownloadEntry insertWelverexFromJson(JSONObject welverex) throws JSONException {
        return insertWelverex(welverex.getString("Path"),
                welverex.getString("Title"),
                welverex.getString("splitter"),
                Integer.valueOf(welverex.getString("numPages")),
                Integer.valueOf(welverex.getString("numQs")),
                Integer.valueOf(welverex.getString("numRs")),
                welverex.getString("PageSizes"),
                Integer.valueOf(welverex.getString("Year")),
                welverex.getString("Subject"),
                Integer.valueOf(welverex.getString("Grade")),
                welverex.getString("WhatIsIt"),
                Long.valueOf(welverex.getString("FileId")),
                Long.valueOf(welverex.getString("lastModified")));
    }

    public void deleteWelverex(String path) {
        AppLog.info("rpdel", "Delete WelveRex: " + path);
        String[] arguments = {path};
        // Removes every row whose Path equals path; no match deletes nothing and raises no error.
        database.delete("respapers", "Path = ?", arguments);
    }


    /**
     * Every page is sorted by Subject then lastModified, so pages neither overlap nor skip rows.
     */
    public List<DownloadEntry> listRespapers(int limit, int offset) {
        List<DownloadEntry> respapers = new ArrayList<>();
        Cursor cursor;
        // For offset 40 and limit 20 the limit clause is "40,20": skip 40 rows and return the next
        // 20. Subject sorts ascending; only lastModified sorts descending.
        if (offset == 0) {
            cursor = database.query(false, "respapers", columns, null, null, null, null, "Subject, lastModified DESC", "" + limit);
        } else {
            cursor = database.query(false, "respapers", columns, null, null, null, null, "Subject, lastModified DESC", offset + "," + limit);
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            DownloadEntry welverex = readWelverex(cursor);
            respapers.add(welverex);
            cursor.moveToNext();
        }
        cursor.close();
        return respapers;
    }

    /**
     * With no matching Path the cursor is empty and reading it throws; with duplicates only the
     * first row is returned.
     */
    public DownloadEntry getWelverexByPath(String path) {
        AppLog.info("rpviewer", "request for row:" + path);
        String[] arguments = {path};
        Cursor cursor = database.query("respapers", columns, "Path = ?", arguments, null, null, null);
        AppLog.info("rpviewer", "got cursor!!");
        cursor.moveToFirst();
        DownloadEntry newRP = readWelverex(cursor);
        cursor.close();
        AppLog.info("rpviewer", "created newRP");
        return newRP;
    }



    /**
     * On first use getWritableDatabase creates the table through RespapersDbHelper.onCreate.
     */
    public void open() {
        this.database = helper.getWritableDatabase();
    }

    public void updateLineIndent(String path, int lineIndent) {
        AppLog.info("rpupdate", "Updating line indent: " + path);
        // Updates every row with this Path; an unknown path changes nothing.
        String[] arguments = {path};
        ContentValues contentValues = new ContentValues();
        contentValues.put("LineIndent", lineIndent);
        // Touches only LineIndent, so this survives updateWelverex, which never writes that
        // column.
        database.update("respapers", contentValues, "Path = ?", arguments);
    }

    /**
     * Path is only the match key and is not rewritten, and LineIndent is left as it is. Every row
     * with that Path is updated, and the row count, zero when none match, is only logged.
     */
    public void updateWelverex(String path,
                               String title,
                               String splitter,
                               int numPages,
                               int numQs,
                               int numRs,
                               String pageSizes,
                               int year,
                               String subject,
                               int grade,
                               String whatIsIt,
                               long fileId,
                               long lastModified) {
        ContentValues values = new ContentValues();
        values.put("Title", title);
        values.put("splitter", splitter);
        values.put("numPages", numPages);
        values.put("numQs", numQs);
        values.put("numRs", numRs);
        values.put("PageSizes", pageSizes);
        values.put("Year", year);
        values.put("Subject", subject);
        values.put("Grade", grade);
        values.put("WhatIsIt", whatIsIt);
        values.put("FileId", fileId);
        values.put("lastModified", lastModified);

        String[] whereArgs = {path};
        int numRowsUpdated = database.update("respapers", values, "Path = ? ", whereArgs);
        AppLog.info("DFT", "updating " + numRowsUpdated + " rows in rpd for path: " + path + ", with values\n" + values);
    }

    /**
     * Same parsing rules as insertWelverexFromJson; the JSON Path selects the rows to update
     * rather than being stored.
     */
    public void updateWelverexFromJson(JSONObject welverex) throws JSONException {
        updateWelverex(welverex.getString("Path"),
                welverex.getString("Title"),
                welverex.getString("splitter"),
                Integer.valueOf(welverex.getString("numPages")),
                Integer.valueOf(welverex.getString("numQs")),
                Integer.valueOf(welverex.getString("numRs")),
                welverex.getString("PageSizes"),
                Integer.valueOf(welverex.getString("Year")),
                welverex.getString("Subject"),
                Integer.valueOf(welverex.getString("Grade")),
                welverex.getString("WhatIsIt"),
                Long.valueOf(welverex.getString("FileId")),
                Long.valueOf(welverex.getString("lastModified")));
    }
}
