/*
 * Opens a writable SQLite database through DataBaseSQLiteHelper in the constructor and hands it to
 * subclasses through the protected db field. If opening throws, the exception is only logged, and
 * only when network logging is on, so db stays null.
 */
package com.alretix.core.model.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alretix.util.AppUtil;

public class BaseDAO {

    private static final String TAG = "#Database";
    private Context context;
    protected SQLiteDatabase db;

    public BaseDAO(Context context) {
        try {
            this.context = context;
            db = new DataBaseSQLiteHelper(this.context, "ity_database.db", null, 10)
                    .getWritableDatabase();
        } catch (Exception e) {
            if(AppUtil.isNetworkLogEnabled()) {
                Log.e(TAG, "Error en database ", e);
            }
        }
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public SQLiteDatabase getDb() {
        return db;
    }
}
