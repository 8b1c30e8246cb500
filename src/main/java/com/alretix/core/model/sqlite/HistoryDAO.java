/*
 * Stores and reads call-history rows in the IN_OUT_HISTORY table through the db handle opened by
 * BaseDAO, mapping each row to and from a BeanLlamada. Inserts stamp the current time, and reads
 * return rows newest first. The counter column acts as a missed-call flag. countMissed counts rows
 * of two call types whose counter is 0. clearMissedCalls sets counter to 1 on every row, so the
 * count stays zero until new rows with counter 0 arrive.
 */
package com.alretix.core.model.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.alretix.core.model.beans.BeanLlamada;
import com.alretix.util.AppUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryDAO extends BaseDAO {

    private static final String TAG = HistoryDAO.class.getSimpleName() + " ";

    private static final String TABLE_NAME = "IN_OUT_HISTORY";

    private static final String ID = "id";
    /**
     * The *_IDX constants are column positions read from a query that selects all columns, so they
     * must match the table's column order exactly.
     */
    private static final int ID_IDX = 0;

    private static final String ORIGIN = "origin";
    private static final int ORIGIN_IDX = 1;

    private static final String DESTINATION = "destination";
    private static final int DESTINATION_IDX = 2;

    private static final String HISTORY_DATE = "historyDate";
    private static final int HISTORY_DATE_IDX = 3;

    private static final String AMOUNT = "amount";
    private static final int AMOUNT_IDX = 4;

    private static final String DESCRIPTION = "description";
    private static final int DESCRIPTION_IDX = 5;

    private static final String TYPE_CALL = "typeCall";
    private static final int TYPE_CALL_IDX = 6;

    private static final String ORIGIN_NAME = "originName";
    private static final int ORIGIN_NAME_IDX = 7;

    private static final String DESTINATION_NAME = "destinationName";
    private static final int DESTINATION_NAME_IDX = 8;

    private static final String COUNTER = "counter";
    private static final int COUNTER_IDX = 9;

    private static final String IS_NEW_MISSED = "isNewMissed";
    private static final int IS_NEW_MISSED_IDX = 10;

    static final String SELECT_ALL = "SELECT * FROM " + TABLE_NAME;

    /**
     * The fixed-width, year-first pattern stores dates as text whose string order matches time
     * order, which the DESC sort in getHistoryList relies on.
     */
    private static final SimpleDateFormat SDF1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public HistoryDAO(Context context) {
        super(context);
    }

    /**
     * Returns the new row id cast to int; SQLiteDatabase.insert returns -1 when the insert fails.
     * historyDate is always the moment of insertion, not any date carried by the bean.
     */
    public int insertHistoryInOut(Context context, BeanLlamada tmo) {
        final ContentValues values = new ContentValues();

        values.put(ORIGIN, tmo.getNro_Origen());
        values.put(DESTINATION, tmo.getNro_Destino());
        values.put(HISTORY_DATE, SDF1.format(new Date()));
        // Double.parseDouble throws if getMonto is not numeric, so the row is not inserted.
        values.put(AMOUNT, Double.parseDouble(tmo.getMonto()));
        values.put(DESCRIPTION, tmo.getDescripcion());
        values.put(TYPE_CALL, tmo.getTipo_Llamada());
        values.put(ORIGIN_NAME, tmo.getNombre_Origen());
        values.put(DESTINATION_NAME, tmo.getNombre_Destino());
        values.put(COUNTER, tmo.getCount());

        return (int) db.insert(TABLE_NAME, null, values);
    }

    public List<BeanLlamada> getHistoryList() {
        final List<BeanLlamada> arreglo = new ArrayList<>();
        // Passing null for columns selects every column in table order, which the index constants
        // depend on.
        final Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, HISTORY_DATE + " DESC");

        if (cursor != null && cursor.moveToFirst()) {
            do {
                BeanLlamada tmo = new BeanLlamada();
                // The id goes back into the bean as a string so that deleteCall can pass it
                // straight in as a selection argument.
                tmo.setID_Movimiento(String.valueOf(cursor.getInt(ID_IDX)));
                tmo.setNro_Origen(cursor.getString(ORIGIN_IDX));
                tmo.setNro_Destino(cursor.getString(DESTINATION_IDX));
                tmo.setFecha(cursor.getString(HISTORY_DATE_IDX));
                // The amount round-trips through double, so a bean written with "5" reads back as
                // "5.0".
                tmo.setMonto(String.valueOf(cursor.getDouble(AMOUNT_IDX)));
                tmo.setDescripcion(cursor.getString(DESCRIPTION_IDX));
                tmo.setTipo_Llamada(cursor.getString(TYPE_CALL_IDX));
                tmo.setNombre_Origen(cursor.getString(ORIGIN_NAME_IDX));
                tmo.setNombre_Destino(cursor.getString(DESTINATION_NAME_IDX));
                tmo.setCount(cursor.getLong(COUNTER_IDX));

                arreglo.add(tmo);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return arreglo;
    }

    public boolean deleteCall(BeanLlamada call) {
        // Returns true when at least one row with that id was removed.
        return db.delete(TABLE_NAME, ID + " =?", new String[]{call.getID_Movimiento()}) > 0;
    }

    public int countMissed() {
        // These values fill the three placeholders in order: the two typeCall values, then
        // counter.
        final String[] args = {"11", "10", "0"};
        final String query = SELECT_ALL + " WHERE (typeCall=? OR typeCall=?) AND counter=?";
        final Cursor cursor = db.rawQuery(query, args);
        // Only the number of matching rows is used; the rows themselves are never read.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public void clearMissedCalls() {
        final ContentValues values = new ContentValues(1);
        values.put(COUNTER, 1);
        // No where clause is passed, so every row gets counter 1, not just missed calls, and
        // countMissed returns 0 afterwards.
        int clearMissed = db.update(TABLE_NAME, values, null, null);
        if(AppUtil.isNetworkLogEnabled()) {
            Log.d("#Database", "clearMissedCalls: " + clearMissed);
        }
    }
}
