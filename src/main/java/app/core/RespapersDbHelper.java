/*
 * Creates the local SQLite respapers database at version 1, with one table whose column order
 * differs from RespapersDao's columns array.
 */
package app.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class RespapersDbHelper extends SQLiteOpenHelper {

    public RespapersDbHelper(Context ctx) {
        super(ctx, "respapersdb", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // LineIndent defaults to 10 because insertWelverex never sets it.
        String sqlString = "CREATE TABLE respapers (Path TEXT, Title TEXT, splitter TEXT, numPages INTEGER, numQs INTEGER, numRs INTEGER, PageSizes TEXT, Year INTEGER, Subject TEXT, Grade INTEGER, WhatIsIt TEXT, FileId INTEGER, LineIndent INTEGER DEFAULT 10, lastModified INTEGER)";

        db.execSQL(sqlString);


    }

    /**
     * Both version hooks do nothing; the empty onDowngrade replaces the default handler, which
     * throws on a downgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
