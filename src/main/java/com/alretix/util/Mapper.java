/*
 * Converts contacts between the interface entities and the Realm models, and reads typed values
 * out of Gson JSON elements. Each list conversion builds a new list sized to its input and fills
 * it through a per-item helper, which converts nested phones and their extensions the same way, so
 * a contact is copied down to its extensions in one call. Null extensions are dropped in both
 * directions, while null contacts or phones are not checked. A separate method flattens contact
 * models into chat users, one per phone extension. The JSON readers return a caller-given default,
 * or an empty container, when the element is missing or JSON null.
 */
package com.alretix.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alretix.core.model.ChatUserModel;
import com.alretix.core.model.ContactModel;
import com.alretix.core.model.ExtensionModel;
import com.alretix.core.model.AlreTixPhoneModel;
import com.alretix.gui.entity.Contact;
import com.alretix.gui.entity.Extension;
import com.alretix.gui.entity.Phone;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

/**
 * Convierte contactos entre las entidades de la interfaz y los modelos de Realm,
 * y lee valores de elementos JSON
 */

public class Mapper {

    /**
     * The input list must not be null; items are converted in order, so index i of the result
     * matches index i of the input.
     */
    public static ArrayList<ContactModel> convertToContactModelArray(ArrayList<Contact> contacts) {
        ArrayList<ContactModel> arrayList = new ArrayList<>(contacts.size());
        for (int i = 0; i < contacts.size(); i++) {
            arrayList.add(convertToContactModel(contacts.get(i)));
        }
        return arrayList;
    }

    private static ContactModel convertToContactModel(Contact contact) {
        ContactModel cm = new ContactModel();
        cm.setContactId(contact.getContactId());
        cm.setLookUpKey(contact.getLookUpKey());
        cm.setPrefix(contact.getPrefix());
        cm.setSynchronized(contact.isSynchronized());
        cm.setVersion(contact.getVersion());
        cm.setNew(contact.isNew());
        cm.setItyName(contact.getItyName());
        cm.setItyPhoto(contact.getItyPhoto());
        cm.setAlreTix(contact.isAlreTix());
        cm.setLocalName(contact.getLocalName());
        cm.setLocalThumbnail(contact.getLocalThumbnail());
        cm.setLocalPhoto(contact.getLocalPhoto());
        // The contact's phone list must not be null, since the helper reads its size straight
        // away.
        cm.addAllPhones(convertToPhonesArrayModel(contact.getPhones()));
        return cm;
    }

    private static ArrayList<AlreTixPhoneModel> convertToPhonesArrayModel(ArrayList<Phone> phones) {
        ArrayList<AlreTixPhoneModel> arrayList = new ArrayList<>(phones.size());
        for (int i = 0; i < phones.size(); i++) {
            AlreTixPhoneModel phoneModel = new AlreTixPhoneModel();
            phoneModel.setNumber(phones.get(i).getNumber());
            phoneModel.setInternationalFormat(phones.get(i).isInternationalFormat());
            phoneModel.setTelephoneOperator(phones.get(i).getTelephoneOperator());
            phoneModel.addAllExtensions(convertToExtensionModelArray(phones.get(i).getExtensions()));
            arrayList.add(phoneModel);
        }
        return arrayList;
    }

    private static ArrayList<ExtensionModel> convertToExtensionModelArray(ArrayList<Extension> extensions) {
        ArrayList<ExtensionModel> arrayList = new ArrayList<>(extensions.size());
        for (int i = 0; i < extensions.size(); i++) {
            Extension extension = extensions.get(i);
            // Null entries are skipped, so the result can be shorter than the input: three entries
            // with one null give two models.
            if (extension != null) {
                ExtensionModel em = new ExtensionModel();
                em.setExtension(extension.getExtension());
                em.setMotherAccount(extension.isMotherAccount());
                arrayList.add(em);
            }
        }
        return arrayList;
    }

    public static ArrayList<Contact> convertToContactArray(ArrayList<ContactModel> contactModels) {
        ArrayList<Contact> arrayList = new ArrayList<>(contactModels.size());
        for (int i = 0; i < contactModels.size(); i++) {
            arrayList.add(convertToContact(contactModels.get(i)));
        }
        return arrayList;
    }

    public static Contact convertToContact(ContactModel contactModel) {
        Contact c = new Contact();
        c.setContactId(contactModel.getContactId());
        c.setLookUpKey(contactModel.getLookUpKey());
        c.setPrefix(contactModel.getPrefix());
        c.setSynchronized(contactModel.isSynchronized());
        c.setVersion(contactModel.getVersion());
        c.setNew(contactModel.isNew());
        c.setItyName(contactModel.getItyName());
        c.setItyPhoto(contactModel.getItyPhoto());
        c.setAlreTix(contactModel.isAlreTix());
        c.setLocalName(contactModel.getLocalName());
        c.setLocalThumbnail(contactModel.getLocalThumbnail());
        c.setLocalPhoto(contactModel.getLocalPhoto());
        // The reverse mapping copies the same fields, so a contact converted to a model and back
        // keeps those values.
        c.setPhones(convertToPhonesArray(contactModel.getPhones()));
        return c;
    }

    private static ArrayList<Phone> convertToPhonesArray(List<AlreTixPhoneModel> phoneList) {
        ArrayList<Phone> arrayList = new ArrayList<>(phoneList.size());
        for (int i = 0; i < phoneList.size(); i++) {
            Phone p = new Phone();
            p.setNumber(phoneList.get(i).getNumber());
            p.setInternationalFormat(phoneList.get(i).isInternationalFormat());
            p.setTelephoneOperator(phoneList.get(i).getTelephoneOperator());
            p.setExtensions(convertToExtensionArray(phoneList.get(i).getExtensions()));
            arrayList.add(p);
        }
        return arrayList;
    }

    private static ArrayList<Extension> convertToExtensionArray(RealmList<ExtensionModel> extensionModels) {
        ArrayList<Extension> arrayList = new ArrayList<>(extensionModels.size());
        for (int i = 0; i < extensionModels.size(); i++) {
            ExtensionModel em = extensionModels.get(i);
            if (em != null) {
                Extension e = new Extension();
                e.setExtension(em.getExtension());
                e.setMotherAccount(em.isMotherAccount());
                arrayList.add(e);
            }
        }
        return arrayList;
    }

    /**
     * Builds one chat user for each extension of each phone; a phone with no extensions, or a
     * contact with no phones, adds nothing. For a contact with two phones holding two and zero
     * extensions, two chat users come out.
     */
    public static List<ChatUserModel> convertContactModelArrayToChatUserModelList(ArrayList<ContactModel> contactModels) {
        List<ChatUserModel> arrayList = new ArrayList<>(contactModels.size());
        for (int i = 0; i < contactModels.size(); i++) {
            ContactModel cm = contactModels.get(i);
            boolean hasNumbers = false;
            for (int x = 0; cm.getPhones().size() > x; x++) {
                AlreTixPhoneModel phoneModel = cm.getPhones().get(x);
                // Set again for every phone, so it only tells whether the current phone has
                // extensions and carries nothing across phones.
                hasNumbers = phoneModel.getExtensions().size() > 0;
                if (hasNumbers) {
                    for (int y = 0; y < phoneModel.getExtensions().size(); y++) {
                        ExtensionModel em = phoneModel.getExtensions().get(y);
                        ChatUserModel cm2 = new ChatUserModel();
                        cm2.setId(cm.getItyId());
                        cm2.setName(cm.getLocalName());
                        cm2.setPhotoUrl(cm.getItyPhoto());
                        // Only "+" is removed: "+34600111222" becomes "34600111222", while spaces
                        // or dashes stay.
                        cm2.setPhoneNumber(phoneModel.getNumber().replace("+", ""));
                        // A null extension gives 0; otherwise Long.parseLong throws
                        // NumberFormatException on a non-numeric value, which ends the whole
                        // conversion.
                        cm2.setExtension(em != null ? Long.parseLong(em.getExtension()) : 0);
                        // A number already in international format gets no prefix; otherwise the
                        // contact's prefix is used.
                        cm2.prefix = phoneModel.isInternationalFormat() ? null : cm.getPrefix();
                        arrayList.add(cm2);
                    }
                }
            }
        }
        return arrayList;
    }

    // ----------------------- JSON methods --------------------------------------
    @Nullable
    public static JsonObject parseStringAsJsonObject(String json) {
        // Returns null for blank input, for text not starting with "{" and ending with "}", or
        // when Gson can't parse it; json itself must not be null. The brace check runs on the
        // untrimmed text, so " {\"a\":1}" with a leading space gives null.
        JsonObject root = null;
        if (!json.trim().isEmpty())
            if (json.startsWith("{") && json.endsWith("}")) {
                try {
                    root = new JsonParser().parse(json).getAsJsonObject();
                } catch (Exception ignore) {
                }
            }
        return root;
    }

    public static long getJsonLong(JsonElement jsonLong, long defaultValue) {
        long valueLong = defaultValue;
        try {
            // Any conversion failure falls back to the default: a string element "abc" leaves
            // valueLong at defaultValue.
            if (jsonLong != null && !jsonLong.isJsonNull()) valueLong = jsonLong.getAsLong();
        } catch (Exception e) {
            if (AppUtil.isNetworkLogEnabled()) e.printStackTrace();
        }
        return valueLong;
    }

    public static boolean getJsonBoolean(JsonElement jsonBoolean, boolean defaultValue) {
        boolean valueBoolean = defaultValue;
        // Only a primitive is read, so an object or array gives the default, while a number or
        // string primitive is passed to Gson's own conversion instead of falling back.
        if (jsonBoolean != null && jsonBoolean.isJsonPrimitive())
            valueBoolean = jsonBoolean.getAsBoolean();
        return valueBoolean;
    }

    public static int getJsonInt(JsonElement jsonInt, int defaultValue) {
        int valueInt = defaultValue;
        // There is no catch here, unlike getJsonLong, so a value Gson can't read as an int throws
        // to the caller.
        if (jsonInt != null && !jsonInt.isJsonNull())
            valueInt = jsonInt.getAsInt();
        return valueInt;
    }

    public static String getJsonString(JsonElement jsonString, String defaultValue) {
        String valueString = defaultValue;
        // Conversion errors from Gson reach the caller, as there is no catch.
        if (jsonString != null && !jsonString.isJsonNull()) valueString = jsonString.getAsString();
        return valueString;
    }

    /**
     * Overload of the primitive version: a boolean literal such as false selects that one, while a
     * Boolean or null default selects this one. Any non-null element is converted here, not only
     * primitives.
     */
    public static Boolean getJsonBoolean(JsonElement element, Boolean defaultValue) {
        return element != null && !element.isJsonNull() ?
                element.getAsBoolean() : defaultValue;
    }

    @NonNull
    public static JsonObject getJsonObject(JsonElement element) {
        // Never returns null, so callers can chain lookups; an empty object returned here is new
        // and belongs to nothing, so writes to it are not seen elsewhere.
        if (element != null && !element.isJsonNull() && element.isJsonObject()) {
            return element.getAsJsonObject();
        } else {
            return new JsonObject();
        }
    }

    @NonNull
    public static JsonArray getJsonArray(JsonElement element) {
        // Same rule as getJsonObject: a missing, null or non-array element gives a new empty array
        // that the caller can iterate safely.
        if (element != null && !element.isJsonNull() && element.isJsonArray()) {
            return element.getAsJsonArray();
        } else {
            return new JsonArray();
        }
    }
}
