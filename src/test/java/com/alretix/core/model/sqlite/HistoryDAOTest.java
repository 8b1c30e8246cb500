/*
 * Writes two call-history rows through HistoryDAO, reads them back, clears the missed count and
 * deletes a row, checking the stored rows after each step. The call helper gives every row the
 * same amount and description, so rows differ only by destination and type. ofType picks a row out
 * of the list by its type.
 */
package com.alretix.core.model.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alretix.core.model.beans.BeanLlamada;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryDAOTest {

    /**
     * Call type codes are kept as strings; here countMissed counts only the row of type "10".
     */
    private static final String MISSED_AUDIO = "10";
    private static final String MADE_AUDIO = "8";

    @Test
    public void callHistoryRowsAreAddedListedByTypeAndDeleted() {
        Context context = RuntimeEnvironment.getApplication();
        HistoryDAO history = new HistoryDAO(context);

        // Each insert returns a positive value when the row is stored.
        assertTrue(history.insertHistoryInOut(context, call("101", "102", MISSED_AUDIO)) > 0);
        assertTrue(history.insertHistoryInOut(context, call("101", "103", MADE_AUDIO)) > 0);

        List<BeanLlamada> calls = history.getHistoryList();
        assertEquals(2, calls.size());
        BeanLlamada missed = ofType(calls, MISSED_AUDIO);
        assertEquals("102", missed.getNro_Destino());
        assertEquals("1.5", missed.getMonto());
        assertEquals("103", ofType(calls, MADE_AUDIO).getNro_Destino());
        assertEquals(1, history.countMissed());

        // Clears only the missed count: the missed row still exists, as the first deleteCall below
        // returns true.
        history.clearMissedCalls();
        assertEquals(0, history.countMissed());

        assertTrue(history.deleteCall(missed));
        assertFalse(history.deleteCall(missed));
        // A new HistoryDAO sees the same rows, so they were stored rather than held in the first
        // instance.
        calls = new HistoryDAO(context).getHistoryList();
        assertEquals(1, calls.size());
        assertEquals(MADE_AUDIO, calls.get(0).getTipo_Llamada());
    }

    private static BeanLlamada call(String origin, String destination, String type) {
        BeanLlamada call = new BeanLlamada();
        call.setNro_Origen(origin);
        call.setNro_Destino(destination);
        call.setMonto("1.5");
        call.setDescripcion("call");
        call.setTipo_Llamada(type);
        return call;
    }

    private static BeanLlamada ofType(List<BeanLlamada> calls, String type) {
        for (BeanLlamada call : calls) {
            if (type.equals(call.getTipo_Llamada())) {
                return call;
            }
        }
        throw new AssertionError("No call of type " + type);
    }
}
