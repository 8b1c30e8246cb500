/*
 * Holds one phone number with its international-format flag, its operator and the list of
 * extensions registered on it, and carries all four across an Android Parcel. writeToParcel writes
 * the flag as a single byte and the extensions as a typed list, and CREATOR rebuilds a Phone
 * through the protected parcel constructor.
 */
package com.alretix.gui.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Parcelable phone number of a Contact with the extensions registered on it. The parcel
 * constructor and writeToParcel must handle the same fields in the same order.
 */
public class Phone implements Parcelable {

    private String number;
    private boolean isInternationalFormat;
    private String telephoneOperator;
    /**
     * Starts empty for the no-argument constructor; the parcel constructor replaces it with the
     * list read back.
     */
    private ArrayList<Extension> extensions = new ArrayList<>();

    public Phone() {}

    protected Phone(Parcel in) {
        number = in.readString();
        // The flag travels as one byte: 1 for true, 0 for false, and any nonzero byte reads back
        // as true.
        isInternationalFormat = in.readByte() != 0;
        telephoneOperator = in.readString();
        // Each Extension is rebuilt through Extension.CREATOR, which pairs with writeTypedList in
        // writeToParcel.
        extensions = in.createTypedArrayList(Extension.CREATOR);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isInternationalFormat() {
        return isInternationalFormat;
    }

    public void setInternationalFormat(boolean internationalFormat) {
        isInternationalFormat = internationalFormat;
    }

    public String getTelephoneOperator() {
        return telephoneOperator;
    }

    public void setTelephoneOperator(String telephoneOperator) {
        this.telephoneOperator = telephoneOperator;
    }

    /**
     * Returns the held list itself, so a caller's changes alter this phone.
     */
    public ArrayList<Extension> getExtensions() {
        return extensions;
    }

    public void setExtensions(ArrayList<Extension> extensions) {
        this.extensions = extensions;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(number);
        dest.writeByte((byte) (isInternationalFormat ? 1 : 0));
        dest.writeString(telephoneOperator);
        dest.writeTypedList(extensions);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Phone> CREATOR = new Creator<Phone>() {
        @Override
        public Phone createFromParcel(Parcel in) {
            return new Phone(in);
        }

        @Override
        public Phone[] newArray(int size) {
            return new Phone[size];
        }
    };
}
