package com.alretix.util;

import android.content.Context;

/**
 * The purpose of this class is to validate data.
 */

public class Checker {

    /**
     * Delegates to InternetChecker.isAvailable with the given context.
     */
    public static boolean isInternetAvailable(Context context){
        return InternetChecker.isAvailable(context);
    }

}
