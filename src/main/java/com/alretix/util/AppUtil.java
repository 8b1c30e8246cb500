/*
 * Static helpers used across the app. Clipboard, cache, notification and device-state helpers each
 * take a Context and look up a system service. The rest format strings for balances, extensions
 * and dates. The three shared SimpleDateFormat fields are built once from patterns in Const with
 * the device locale. The date-and-time formatter parses its input with local formats and then
 * renders the result through those shared fields. getLocalLanguage decides which separators the
 * custom balance formatter uses, and every logging branch checks isNetworkLogEnabled, which
 * returns true.
 */
package com.alretix.util;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.alretix.core.model.ChatUserModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppUtil {

    /**
     * Formats the day and the abbreviated month using the default locale's month names. It
     * supplies the date half of formatoFechaHoraSaldoMovimiento and is one static instance shared
     * by every caller.
     */
    public static final SimpleDateFormat F1
            = new SimpleDateFormat(Const.FORMATO_FECHA, Locale.getDefault());

    /**
     * Parses compact year-month-day strings for getTimeInLongFromString.
     */
    public static final SimpleDateFormat F2
            = new SimpleDateFormat(Const.FORMATO_FECHA_REDIRECCIONAR, Locale.getDefault());

    /**
     * Formats the 24-hour hour and minute for the time half of formatoFechaHoraSaldoMovimiento.
     */
    public static final SimpleDateFormat H1
            = new SimpleDateFormat(Const.FORMATO_HORA,  Locale.getDefault());


    public static void copyToClipboard(Context context, String textContent) {
        // Nothing is copied when the clipboard service lookup returns null. The clip carries a
        // fixed label and the text unchanged.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied", textContent);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Returns a new list with every element of the first list followed by every element of the
     * second, keeping duplicates. Neither input is changed, and a null list makes addAll throw.
     */
    public static List<ChatUserModel> mixFirstWithSecondInOrder(List<ChatUserModel> firstArray, List<ChatUserModel> secondArray){
        List<ChatUserModel> output = new ArrayList<>();
        output.addAll(firstArray);
        output.addAll(secondArray);
        return output;
    }

    /**
     * Deletes the cache directory and everything under it. Any exception is caught and only
     * logged, so callers get no signal that it failed.
     */
    public static void clearCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
            if (isNetworkLogEnabled()) Log.e("#AppUtil", e.toString());
        }
    }

    /**
     * Works depth-first: children are deleted before their directory, because File.delete removes
     * only empty directories. It stops at the first child that cannot be deleted and returns
     * false, leaving the remaining children in place.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // Reached both for plain files and for a directory whose children have all been removed.
        return dir.delete();
    }

    /**
     * Zero-pads to six digits before grouping, so 1234 becomes 001234 and then 001-234. Values
     * with more than six digits come back ungrouped.
     */
    public static String formatAnnexLong(long annex) {
        String formattedAnnex = String.format("%06d", annex);
        return formatAnnex(formattedAnnex);
    }

    public static String formatAnnex(String annex) {

        // Only six-character strings are split three and three with a dash, so 123456 gives
        // 123-456. Any other length is returned unchanged.
        if (annex.length() == 6) {
            return annex.substring(0, 3) + Const.TAG_DASH + annex.substring(3);
        } else {
            return annex;
        }
    }

    /**
     * Devuelve el código de idioma del dispositivo: español o inglés.
     */
    public static String getLocalLanguage() {

        // Any language code containing "es" maps to the Spanish code, and every other language
        // maps to English, so only these two values are ever returned.
        String language = Locale.getDefault().getLanguage();
        return (language.contains("es")) ? Const.IDIOMA_ES : Const.IDIOMA_EN;
    }
     public static boolean isLanguageCorrect(String languageCode){
        // Passes the argument through Locale so it is normalised the same way as the device
        // language before the equals check.
        return Locale.getDefault().getLanguage().equals(new Locale(languageCode).getLanguage());
    }

    public static void clearNotification(Context context, int notificationId) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // desplazamiento de los ids de notificación
        notificationId += 500;
        // With the offset, an id of 3 cancels notification 503, so callers pass the unshifted id.
        notificationManager.cancel(notificationId);
    }

    public static boolean checkScreenOn(Context context) {

        // Stays false when the PowerManager lookup returns null.
        boolean isScreenOn = false;
        PowerManager powerManager = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);


        if (powerManager != null) {
            // Below API 21 only isScreenOn is available; later versions use isInteractive.
            if (Build.VERSION.SDK_INT < 21) {
                isScreenOn = powerManager.isScreenOn();

            } else {
                isScreenOn = powerManager.isInteractive();
            }
        }
        return isScreenOn;
    }

    /**
     * Permite concatenar el saldo con una divisa
     *
     * @param saldoTotal saldo total
     * @return : saldo con currency
     */
    public static CharSequence formatoSaldo(String saldoTotal) {
        // Appends the currency tag, leading space included, so "150.00" becomes "150.00 USD". A
        // null argument yields "null USD".
        return String.valueOf(saldoTotal) + Const.TAG_CURRENCY;
    }

    public static String formatoFechaHoraSaldoMovimiento(String fecha, String hora) {

        // A null or blank date returns an empty string before any parsing. This also keeps null
        // away from transformarFecha, whose catch covers only ParseException.
        if (fecha == null || fecha.trim().isEmpty()) {
            return "";
        }

        Date fechaTransformada = transformarFecha(fecha);
        // The time is parsed separately, so a bad time alone falls back to the current time while
        // the date still comes from the input.
        Date horaTransformada = transformarHora(hora);

        String fechaFormateada = AppUtil.F1.format(fechaTransformada);
        String horaFormateada = AppUtil.H1.format(horaTransformada);

        return fechaFormateada + " " + horaFormateada;
    }


    private static Date transformarHora(String hora) {

        // Expects 24-hour input; on ParseException or a null value the current time is used.
        SimpleDateFormat horaFormat = new SimpleDateFormat("HH:mm");
        Date horaTransformada;
        try {
            horaTransformada = horaFormat.parse(hora);
        } catch (ParseException | NullPointerException e) {
            horaTransformada = new Date();
        }
        return horaTransformada;
    }

    private static Date transformarFecha(String fecha) {

        // Expects day-month-year separated by dashes. An unparseable value falls back to the
        // current date instead of failing.
        SimpleDateFormat fechaFormat = new SimpleDateFormat("dd-MM-yyyy");
        Date fechaTransformada;
        try {
            fechaTransformada = fechaFormat.parse(fecha);
        } catch (ParseException e) {
            fechaTransformada = new Date();
        }
        return fechaTransformada;
    }

    public static long getTimeInLongFromString(String dateFormat) {

        // Stays 0 when parsing fails, so 0 doubles as the error result.
        long timeInLong = 0;

        try {
            Calendar calendar = Calendar.getInstance();
            // The Calendar round trip returns the parsed Date's time, which is midnight in the
            // default time zone.
            calendar.setTime(F2.parse(dateFormat));
            timeInLong = calendar.getTimeInMillis();

        } catch (ParseException e1) {
            e1.printStackTrace();
        }


        return timeInLong;
    }

    public static String formatoSaldoPersonalizado(double saldo, String formatterFinal) {

        // The caller supplies the pattern; only the separators set below depend on the language.
        DecimalFormat df = new DecimalFormat(formatterFinal);

        DecimalFormatSymbols decFormSym = new DecimalFormatSymbols();

        // With the pattern #,##0.00 and the value 1234.5, Spanish gives 1.234,50 and English gives
        // 1,234.50.
        if (getLocalLanguage().equals(Const.IDIOMA_ES)) { //Español
            decFormSym.setDecimalSeparator(Const.CHAR_COMMA);
            decFormSym.setGroupingSeparator(Const.CHAR_DOT);
        } else { //Ingles
            decFormSym.setDecimalSeparator(Const.CHAR_DOT);
            decFormSym.setGroupingSeparator(Const.CHAR_COMMA);
        }

        df.setDecimalFormatSymbols(decFormSym);

        return df.format(saldo);
    }

    public static String formatoSaldoDolar(String saldo) {
        // Prefixes a dollar sign with no space, so "12.50" becomes "$12.50".
        return String.format("$%s", saldo);
    }

    public static boolean isNoMolestarAccessGranted(Context context) {

        // Below API 24 this always reports that access is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager notificationManager
                    = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager.isNotificationPolicyAccessGranted();
        }

        return false;
    }

    /**
     * @param milliseconds milisegundos
     */
    public static void vibrarTelefono(Context context, int milliseconds) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(milliseconds);
    }

    public static boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // False when there is no adapter or it is turned off; the headset profile state is read
        // only from an enabled adapter.
        boolean isBluetoothHs = (adapter != null && adapter.isEnabled() && adapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED);

        if (isNetworkLogEnabled()) Log.d("#Bluet", "isBluetoothHeadsetConnected = " + isBluetoothHs);
        return isBluetoothHs;
    }

    public static byte[] inputStreamToByteArray(InputStream is) throws IOException {

        // Null input returns null rather than an empty array.
        if (is == null) {
            return null;
        }

        byte[] buffer = new byte[1024 * 8];
        int bytesRead;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Copies in 8 KiB chunks until read signals end of stream. The stream is left open for the
        // caller to close.
        while ((bytesRead = is.read(buffer)) != -1) {
            baos.write(buffer, 0, bytesRead);
        }
        return baos.toByteArray();
    }


    // *** CHAT ***
    public static String generateProfilePhotoName(String extension) {
        // The argument is appended with no separator, so "jpg" gives "alretix_profile_jpg".
        return "alretix_profile_" + extension;
    }

    /**
     * Returns a constant true, so every log call guarded by this check is written.
     */
    public static boolean isNetworkLogEnabled() {
        return true;
    }
}
