/*
 * Holds one contact's lookup key, names, photo and thumbnail bytes, flags, version and a list of
 * Phone entries, and carries them between Android components as a Parcelable. A Parcel stores no
 * field names, so writeToParcel and the Parcel constructor must handle the fields in exactly the
 * same order and with the same types. CREATOR is the entry point Android uses to rebuild instances
 * from a Parcel.
 */
package com.alretix.gui.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Contact implements Parcelable {

    private String lookUpKey;
    private String localName;
    /**
     * Raw image bytes; the getter and setter hand over the array itself, not a copy.
     */
    private byte[] localPhoto;
    private String ityName;
    private String ityPhoto;
    private String prefix;
    private int contactId;
    private boolean isAlreTix;
    private boolean isSynchronized;
    private int version;
    private boolean isNew;
    private byte[] localThumbnail;
    /**
     * Starts empty rather than null, but setPhones or unparceling can replace it with null.
     */
    private ArrayList<Phone> phones = new ArrayList<>();
    public Contact() {}

    public String getLookUpKey() {
        return lookUpKey;
    }

    public void setLookUpKey(String lookUpKey) {
        this.lookUpKey = lookUpKey;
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

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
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

    public void setAlreTix(boolean alreTix) {
        isAlreTix = alreTix;
    }

    public boolean isSynchronized() {
        return isSynchronized;
    }

    public void setSynchronized(boolean aSynchronized) {
        isSynchronized = aSynchronized;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public byte[] getLocalThumbnail() {
        return localThumbnail;
    }

    public void setLocalThumbnail(byte[] localThumbnail) {
        this.localThumbnail = localThumbnail;
    }

    public ArrayList<Phone> getPhones() { return phones; }

    public void setPhones(ArrayList<Phone> phones) { this.phones = phones; }

    /**
     * Reads fields in the order writeToParcel wrote them. A new field must be added at the same
     * position in both methods, or every later read shifts onto the wrong bytes.
     */
    protected Contact(Parcel in) {
        lookUpKey = in.readString();
        localName = in.readString();
        // createByteArray returns null when a null array was written, so a missing photo stays
        // missing after the round trip.
        localPhoto = in.createByteArray();
        ityName = in.readString();
        ityPhoto = in.readString();
        prefix = in.readString();
        contactId = in.readInt();
        // Booleans travel as single bytes, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        isAlreTix = in.readByte() != 0;
        isSynchronized = in.readByte() != 0;
        version = in.readInt();
        isNew = in.readByte() != 0;
        localThumbnail = in.createByteArray();
        // Rebuilds the list with Phone.CREATOR; a list written as null comes back null instead of
        // empty.
        phones = in.createTypedArrayList(Phone.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lookUpKey);
        dest.writeString(localName);
        dest.writeByteArray(localPhoto);
        dest.writeString(ityName);
        dest.writeString(ityPhoto);
        dest.writeString(prefix);
        dest.writeInt(contactId);
        dest.writeByte((byte) (isAlreTix ? 1 : 0));
        dest.writeByte((byte) (isSynchronized ? 1 : 0));
        dest.writeInt(version);
        dest.writeByte((byte) (isNew ? 1 : 0));
        dest.writeByteArray(localThumbnail);
        // writeTypedList calls each Phone's own writeToParcel, so Phone's layout is nested inside
        // this one and must stay in step with Phone.CREATOR.
        dest.writeTypedList(phones);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
