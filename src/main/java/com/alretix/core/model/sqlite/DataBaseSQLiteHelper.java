package com.alretix.core.model.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the local SQLite database: the call history (IN_OUT_HISTORY, read and written by
 * HistoryDAO, which reads columns by position, so their order must stay as declared) and the
 * local copy of call forwarding (REDIRECT, one row per user, used by RedirectDAO).
 */
public class DataBaseSQLiteHelper extends SQLiteOpenHelper {

    static final String CREATE_IN_OUT_HISTORY = "CREATE TABLE IN_OUT_HISTORY ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "origin TEXT, "
            + "destination TEXT, "
            + "historyDate TEXT, "
            + "amount REAL, "
            + "description TEXT, "
            + "typeCall TEXT, "
            + "originName TEXT, "
            + "destinationName TEXT, "
            + "counter INTEGER DEFAULT 0, "
            + "isNewMissed INTEGER DEFAULT 0)";

    static final String CREATE_REDIRECT = "CREATE TABLE REDIRECT ("
            + "userId INTEGER PRIMARY KEY, "
            + "phoneNumber INTEGER, "
            + "zipcode INTEGER, "
            + "fromDate INTEGER, "
            + "toDate INTEGER, "
            + "flagPermanent INTEGER, "
            + "flagActive INTEGER)";

    public DataBaseSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_IN_OUT_HISTORY);
        db.execSQL(CREATE_REDIRECT);
    }

    /**
     * An older database is rebuilt empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS IN_OUT_HISTORY");
        db.execSQL("DROP TABLE IF EXISTS REDIRECT");
        onCreate(db);
    }
}
