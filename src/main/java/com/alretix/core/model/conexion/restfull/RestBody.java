/*
 * Builds the immutable Threads request envelope. Builder takes the api key up front. The session
 * key defaults to "" and the data to an empty object, so all three keys are present even when the
 * caller sets nothing else. build copies the builder's values into the final fields.
 */
package com.alretix.core.model.conexion.restfull;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Envelope of every Threads request: {"api_key": ..., "session_key": ..., "data": {...}}.
 */
public class RestBody {

    @SerializedName("api_key")
    private final String apiKey;
    @SerializedName("session_key")
    private final String sessionKey;
    @SerializedName("data")
    private final JsonObject data;

    private RestBody(Builder builder) {
        this.apiKey = builder.apiKey;
        this.sessionKey = builder.sessionKey;
        this.data = builder.data;
    }

    public static class Builder {
        private final String apiKey;
        private String sessionKey = "";
        private JsonObject data = new JsonObject();

        public Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        /**
         * A null key is sent as "" (no session yet).
         */
        public Builder sessionKey(String sessionKey) {
            this.sessionKey = sessionKey != null ? sessionKey : "";
            return this;
        }

        public Builder data(JsonObject data) {
            // A null object becomes a fresh empty one, so "data" is sent as {} rather than
            // dropped. By default Gson leaves out null fields.
            this.data = data != null ? data : new JsonObject();
            return this;
        }

        public RestBody build() {
            return new RestBody(this);
        }
    }
}
