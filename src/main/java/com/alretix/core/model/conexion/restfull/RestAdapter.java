package com.alretix.core.model.conexion.restfull;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alretix.gui.R;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit clients of the backends. Every base URL comes from the one server setting,
 * the string resource server_base_url, which init(context) reads; it must run before getInstance.
 * Enqueued calls answer on the main thread.
 */
public class RestAdapter {

    private static String baseUrl;
    private static RestAdapter instance;

    private final ThreadsService threadsService;
    private final VeetingService veetingService;
    private final ItyService ityService;

    /**
     * Reads the server setting. A changed setting drops the clients built for the old one.
     */
    public static synchronized void init(Context context) {
        String url = context.getString(R.string.server_base_url);
        if (!url.equals(baseUrl)) {
            baseUrl = url;
            instance = null;
        }
    }

    /**
     * The server setting, ending with "/"; null until init has run.
     */
    public static String getBaseUrl() {
        return baseUrl;
    }

    public static synchronized RestAdapter getInstance() {
        if (baseUrl == null)
            throw new IllegalStateException("RestAdapter.init(context) has not run");
        if (instance == null)
            instance = new RestAdapter(baseUrl);
        return instance;
    }

    private RestAdapter(String base) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Executor mainThread = mainHandler::post;

        threadsService = build(client, mainThread, base + "api/v1/").create(ThreadsService.class);
        veetingService = build(client, mainThread, base + "rooms/").create(VeetingService.class);
        ityService = build(client, mainThread, base + "ity/").create(ItyService.class);
    }

    private static Retrofit build(OkHttpClient client, Executor callbackExecutor, String url) {
        return new Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .callbackExecutor(callbackExecutor)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public ThreadsService getThreadsService() {
        return threadsService;
    }

    public VeetingService getVeetingService() {
        return veetingService;
    }

    public ItyService getItyService() {
        return ityService;
    }
}
