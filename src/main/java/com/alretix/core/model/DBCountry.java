package com.alretix.core.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DBCountry extends RealmObject {
    /**
     * These name fields for Realm queries. FIELD_PREFIX refers to idPrefix.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_MCC = "mcc";
    public static final String FIELD_DESCRIPTION_EN = "descriptionEn";
    public static final String FIELD_DESCRIPTION_ES = "descriptionEs";
    public static final String FIELD_PREFIX = "idPrefix";

    /**
     * This is the primary key, separate from idCountry.
     */
    @PrimaryKey
    public String id;
    public String idCountry;
    public String descriptionEn;
    public String descriptionEs;
    public String idPrefix;
    public String mcc;
    public String idGmt;


    public DBCountry() {
    }
}
