/*
 * Stores one country row in Realm, keyed by id. It holds a country code, English and Spanish
 * names, a dialing prefix, the mcc and idGmt, all as strings. The FIELD_ constants name fields for
 * queries, and the realmGet$/realmSet$ methods read and write the public fields directly.
 */
package com.alretix.core.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DBCountry extends RealmObject {
    public static final String FIELD_ID = "id";
    public static final String FIELD_MCC = "mcc";
    public static final String FIELD_DESCRIPTION_EN = "descriptionEn";
    public static final String FIELD_DESCRIPTION_ES = "descriptionEs";
    /**
     * Refers to the idPrefix field; there is no field named prefix here.
     */
    public static final String FIELD_PREFIX = "idPrefix";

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

    /**
     * Unlike the other fields, id has no realmSet$ method here; it can still be assigned through
     * the public field.
     */
    public String realmGet$id() { return id; }
    public String realmGet$idPrefix() { return idPrefix; }
    public void realmSet$idPrefix(String value) { idPrefix = value; }
    public String realmGet$idCountry() { return idCountry; }
    public void realmSet$idCountry(String value) { idCountry = value; }
    public String realmGet$descriptionEn() { return descriptionEn; }
    public void realmSet$descriptionEn(String value) { descriptionEn = value; }
    public String realmGet$descriptionEs() { return descriptionEs; }
    public void realmSet$descriptionEs(String value) { descriptionEs = value; }
    public String realmGet$idGmt() { return idGmt; }
    public void realmSet$idGmt(String value) { idGmt = value; }
    public String realmGet$mcc() { return mcc; }
    public void realmSet$mcc(String value) { mcc = value; }
}
