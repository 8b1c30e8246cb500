/*
 * Holds one queued service request: a date, a service code and its payload as raw JSON text.
 * createCopy duplicates all three fields, and rawDataAsJsonObject parses the text into an object.
 */
package com.alretix.core.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.RealmObject;

public class DBPetitionServiceModel extends RealmObject {
    /**
     * The only service code defined here; the default of -1 matches no defined code.
     */
    public static final int SERVICE_DELETE_MESSAGE = 0;

    public Long date;
    public Integer serviceToUse;
    public String rawData;

    public DBPetitionServiceModel() {
        date = 0L;
        serviceToUse = -1;
        rawData = "{}";
    }

    public DBPetitionServiceModel createCopy() {
        DBPetitionServiceModel copy = new DBPetitionServiceModel();
        copy.date = date;
        copy.serviceToUse = serviceToUse;
        copy.rawData = rawData;
        return copy;
    }

    /**
     * When the text parses to something other than a JSON object, such as "[1]", this returns a
     * new empty JsonObject instead. Text that is not valid JSON makes the Gson parser throw.
     */
    public JsonObject rawDataAsJsonObject() {
        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(rawData);
        JsonObject object = new JsonObject();

        if (element != null) {
            if (element.isJsonObject()) {
                object = element.getAsJsonObject();
            }
        }

        return object;
    }
}
