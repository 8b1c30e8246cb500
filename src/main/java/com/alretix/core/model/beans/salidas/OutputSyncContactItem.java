package com.alretix.core.model.beans.salidas;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of contact-sync's data: a phone that belongs to a user of the app.
 */
public class OutputSyncContactItem {
    @SerializedName("_id")
    public String id;
    @SerializedName("phone")
    public String phone;
    @SerializedName("extension")
    public String extension;
    @SerializedName("name")
    public String name;
    @SerializedName("photo")
    public String photo;
    @SerializedName("prefix")
    public String prefix;
    @SerializedName("is_sync")
    public boolean isSync;
}
