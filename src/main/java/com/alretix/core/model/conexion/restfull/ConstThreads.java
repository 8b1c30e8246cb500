package com.alretix.core.model.conexion.restfull;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * A Threads response read into fields instead of a raw JsonObject: the error text ("" when the
 * call succeeded) and the payload.
 */
public class ConstThreads {

    @SerializedName("error")
    public String error = "";
    @SerializedName("data")
    public JsonElement data;
}
