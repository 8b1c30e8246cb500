/*
 * Maps BeanRedirect objects to rows of the REDIRECT table through the db handle inherited from
 * BaseDAO. toValues builds the columns that insert and update share. insertRedirect adds the
 * userId key, and updateRedirect uses the key only to match the row, so a row's key never changes.
 * Lookups bind the key string as the ? argument. checkIfExist lets a caller choose between
 * insertRedirect and updateRedirect.
 */
package com.alretix.core.model.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.alretix.core.model.beans.BeanRedirect;

/**
 * Local copy of the call forwarding, one row per user id (the redirect key).
 */
public class RedirectDAO extends BaseDAO {

    private static final String TABLE_NAME = "REDIRECT";

    private static final String USER_ID = "userId";
    private static final String PHONE_NUMBER = "phoneNumber";
    private static final String ZIPCODE = "zipcode";
    private static final String FROM_DATE = "fromDate";
    private static final String TO_DATE = "toDate";
    private static final String FLAG_PERMANENT = "flagPermanent";
    private static final String FLAG_ACTIVE = "flagActive";

    public RedirectDAO(Context context) {
        super(context);
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert (for example a second row for
     * the same user).
     */
    public int insertRedirect(BeanRedirect redirect) {
        ContentValues values = toValues(redirect);
        // The userId is the primary key, so it is written only here. Updates use it solely to find
        // the row.
        values.put(USER_ID, redirect.getUserId());
        // userId is an INTEGER PRIMARY KEY, which SQLite uses as the rowid. The returned id is
        // therefore the user id: user 42 returns 42.
        return (int) db.insert(TABLE_NAME, null, values);
    }

    /**
     * Returns the number of rows changed: 1, or 0 when the user has no row.
     */
    public int updateRedirect(BeanRedirect redirect) {
        // For user 42 the id is bound as the string "42", and SQLite's integer affinity lets it
        // match the stored 42.
        return db.update(TABLE_NAME, toValues(redirect), USER_ID + " =?",
                new String[]{String.valueOf(redirect.getUserId())});
    }

    public boolean checkIfExist(String redirectKey) {
        // Only the key column is fetched, since just the row count is needed.
        Cursor cursor = db.query(TABLE_NAME, new String[]{USER_ID}, USER_ID + " =?",
                new String[]{redirectKey}, null, null, null);
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Returns null when the user has no row.
     */
    public BeanRedirect getRedirect(String redirectKey) {
        BeanRedirect redirect = null;
        Cursor cursor = db.query(TABLE_NAME, null, USER_ID + " =?",
                new String[]{redirectKey}, null, null, null);
        // Because the key is the primary key, there is at most one row. With no row, moveToFirst
        // is false and null is returned.
        if (cursor.moveToFirst()) {
            // Columns are looked up by name, so the table's column order does not matter here. The
            // arguments follow the BeanRedirect constructor's order: phone number, zipcode,
            // userId, dates, then flags.
            redirect = new BeanRedirect(
                    cursor.getLong(cursor.getColumnIndexOrThrow(PHONE_NUMBER)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(ZIPCODE)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(USER_ID)),
                    cursor.getLong(cursor.getColumnIndexOrThrow(FROM_DATE)),
                    cursor.getLong(cursor.getColumnIndexOrThrow(TO_DATE)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(FLAG_PERMANENT)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(FLAG_ACTIVE)));
        }
        cursor.close();
        return redirect;
    }

    /**
     * userId is left out so that an update cannot rewrite the key.
     */
    private static ContentValues toValues(BeanRedirect redirect) {
        ContentValues values = new ContentValues();
        values.put(PHONE_NUMBER, redirect.getPhoneNumber());
        values.put(ZIPCODE, redirect.getZipcode());
        values.put(FROM_DATE, redirect.getFromDate());
        values.put(TO_DATE, redirect.getToDate());
        values.put(FLAG_PERMANENT, redirect.getFlagPermanent());
        values.put(FLAG_ACTIVE, redirect.getFlagActive());
        return values;
    }
}
