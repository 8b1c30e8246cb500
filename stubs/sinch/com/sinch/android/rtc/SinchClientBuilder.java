package com.sinch.android.rtc;

import android.content.Context;

/** Stand-in for Sinch's SinchClientBuilder: keeps the context and user id; key, secret and host are not used here. */
public final class SinchClientBuilder {

    private Context context;
    private String userId;

    SinchClientBuilder() {
    }

    public SinchClientBuilder context(Context context) {
        this.context = context;
        return this;
    }

    public SinchClientBuilder userId(String userId) {
        this.userId = userId;
        return this;
    }

    public SinchClientBuilder applicationKey(String applicationKey) {
        return this;
    }

    public SinchClientBuilder applicationSecret(String applicationSecret) {
        return this;
    }

    public SinchClientBuilder environmentHost(String environmentHost) {
        return this;
    }

    public SinchClient build() {
        return new StandInClient(context, userId);
    }
}
