/*
 * Shared base for the data managers that talk to the REST service: it holds the Android context, a
 * Handler bound to the main looper for posting results to the UI thread, and the EDIT and SYNC
 * request codes.
 */
package com.alretix.core.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.alretix.core.model.conexion.restfull.IRetrofit;
import com.alretix.core.model.conexion.restfull.RestBody;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class BaseDataManager implements IRetrofit {
    public static final int EDIT = 100;
    public static final int SYNC = 101;
    Context context = null;
    Handler runMainUi = new Handler(Looper.getMainLooper());


    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }


    /**
     * Every request body carries the subclass's session key, so sessionKey must be able to return
     * a value before any request is built.
     */
    RestBody getRestBody(JsonObject data) {
        return new RestBody.Builder("YOUR_API_KEY").sessionKey(sessionKey()).data(data).build();
    }

    public void createApi() {
    }

    public void destroyApi() {
    }

    protected abstract String sessionKey();

}
