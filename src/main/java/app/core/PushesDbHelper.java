/*
 * Creates the local SQLite pushes database at version 1; rows get SQLite's implicit rowid, which
 * PushesDao reads.
 */
package app.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class PushesDbHelper extends SQLiteOpenHelper {


    public PushesDbHelper(Context ctx) {
        super(ctx, "pushesdb", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        String sqlString = "CREATE TABLE pushes (timestamp INTEGER, mtype INTEGER, fromUid TEXT, fromName TEXT, urldata TEXT, msg TEXT)";

        db.execSQL(sqlString);


    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The empty body stops the default downgrade handler from throwing.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
