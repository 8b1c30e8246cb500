package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

/** Stand-in for Toasty: plain Android toasts (without Toasty's icons and colours). */
public final class Toasty {

    private Toasty() {
    }

    /**
     * Every overload in this stub ignores which kind of toast is asked for, so error, info,
     * success and normal all return the same plain Toast.makeText result.
     */
    public static Toast error(Context context, CharSequence message) {
        return error(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast info(Context context, CharSequence message) {
        return info(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast info(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast success(Context context, CharSequence message) {
        return success(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast success(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast normal(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }
}
