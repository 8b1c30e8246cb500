/*
 * Stores one phone-book contact, keyed by lookUpKey, that joins device data with server data. The
 * device side is localName, localPhoto and localThumbnail. The server side is ityName, ityPhoto
 * and the is_sync flag, which Gson maps from "name", "photo" and "is_sync". Its phone numbers sit
 * in a RealmList that the constructor creates empty. addAllPhones refills that list, setPhones
 * replaces it, and phonesToJsonArray and getPhoneByNumber read it.
 */
package com.alretix.core.model;

import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactModel extends RealmObject {

    /**
     * Names of persisted fields for Realm queries: ALRETIX_ID refers to ityId and NAME to
     * localName, not to fields with those exact names.
     */
    public static final String ALRETIX_ID = "ityId";
    public static final String NAME = "localName";
    public static final String LOOKUP_KEY = "lookUpKey";

    /**
     * Names the isAlreTix field for queries.
     */
    public static final String IS_ALRETIX = "isAlreTix";

    @PrimaryKey
    private String lookUpKey;
    @SerializedName("name")
    private String ityName;
    @SerializedName("photo")
    private String ityPhoto;
    private String localName;
    private byte[] localPhoto;
    @SerializedName("is_sync")
    private boolean isSynchronized;
    private String ityId;
    private boolean isAlreTix;
    private String prefix;
    private RealmList<AlreTixPhoneModel> phones;
    private boolean isNew;
    private int version;
    private int contactId;
    private byte[] localThumbnail;

    /**
     * Not stored by Realm, and only toString reads it.
     */
    @Ignore
    public boolean flagPhones = false;

    /**
     * Creating the list here lets addAllPhones, phonesToJsonArray, getPhoneByNumber and toString
     * call methods on phones straight away.
     */
    public ContactModel() {
        phones = new RealmList<>();
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public byte[] getLocalPhoto() {
        return localPhoto;
    }

    public void setLocalPhoto(byte[] localPhoto) {
        this.localPhoto = localPhoto;
    }

    public String getItyName() {
        return ityName;
    }

    public void setItyName(String ityName) {
        this.ityName = ityName;
    }

    public String getItyPhoto() {
        return ityPhoto;
    }

    public void setItyPhoto(String ityPhoto) {
        this.ityPhoto = ityPhoto;
    }

    public String getLookUpKey() {
        return lookUpKey;
    }

    public void setLookUpKey(String lookUpKey) {
        this.lookUpKey = lookUpKey;
    }

    public int getContactId() {
        return contactId;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public boolean isAlreTix() {
        return isAlreTix;
    }

    public void setAlreTix(boolean isAlreTix) {
        this.isAlreTix = isAlreTix;
    }

    public boolean isSynchronized() {
        return isSynchronized;
    }

    public void setSynchronized(boolean isSynchronized) {
        this.isSynchronized = isSynchronized;
    }

    /**
     * Returns the contact's own list, not a copy, so changes made through it change this contact.
     * getPhonesRealm returns the same object.
     */
    public List<AlreTixPhoneModel> getPhones() {
        return phones;
    }

    public RealmList<AlreTixPhoneModel> getPhonesRealm() {
        return phones;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void setLocalThumbnail(byte[] thumbnail) {
        localThumbnail = thumbnail;
    }

    /**
     * Puts the given list object in place of the current one, so later changes to that list appear
     * here.
     */
    public void setPhones(RealmList<AlreTixPhoneModel> newPhones) {
        phones = newPhones;
    }

    /**
     * Clears the current list and then appends every item, so old numbers are dropped and
     * duplicates in the input are kept.
     */
    public void addAllPhones(ArrayList<AlreTixPhoneModel> newPhones) {
        phones.clear();
        phones.addAll(newPhones);
    }

    /**
     * Behaves the same as the ArrayList overload.
     */
    public void addAllPhones(List<AlreTixPhoneModel> newPhones) {
        phones.clear();
        phones.addAll(newPhones);
    }

    public byte[] getLocalThumbnail() {
        return localThumbnail;
    }

    /**
     * Adds each phone's number string in list order. For example, phones "600" and "700" give
     * ["600","700"], and an empty list gives [].
     */
    public JsonArray phonesToJsonArray(){
        JsonArray jsonArray = new JsonArray();
        for (AlreTixPhoneModel number: phones){
            jsonArray.add(number.getNumber());
        }
        return jsonArray;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Returns the first phone whose number contains the argument, not one that equals it. For
     * example, "123" matches "+34123456". A null argument, an argument of only whitespace, or no
     * match returns null. The check uses the argument without trimming it.
     */
    public AlreTixPhoneModel getPhoneByNumber(String number) {

        if (number == null) {
            return null;
        }

        if (number.trim().isEmpty()) {
            return null;
        }

        for (int i = 0; i < phones.size(); i++) {
            if (phones.get(i).getNumber().contains(number)) {
                return phones.get(i);
            }
        }

        return null;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Prints both byte arrays in full but gives only the count of phones.
        return "ContactModel{" +
                "lookUpKey='" + lookUpKey + '\'' +
                ", localName='" + localName + '\'' +
                ", localPhoto=" + Arrays.toString(localPhoto) +
                ", ityName='" + ityName + '\'' +
                ", ityPhoto='" + ityPhoto + '\'' +
                ", prefix='" + prefix + '\'' +
                ", contactId=" + contactId +
                ", isAlreTix=" + isAlreTix +
                ", isSynchronized=" + isSynchronized +
                ", version=" + version +
                ", isNew=" + isNew +
                ", localThumbnail=" +  Arrays.toString(localThumbnail) +
                ", phones=" + phones.size() +
                ", flagPhones=" + flagPhones +
                '}';
    }

    public void setItyId(String id) {
        ityId = id;
    }

    public String getItyId() {
        return ityId;
    }

}
