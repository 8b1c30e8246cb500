/*
 * Holds one extension string and whether it belongs to the mother account. It passes both through
 * a Parcel as a string followed by a single byte.
 */
package com.alretix.gui.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.alretix.util.AppUtil;

public class Extension implements Parcelable {

	private String extension;
	private boolean isMotherAccount = false;

	public Extension() {}

	/**
	 * Must read in the same order writeToParcel writes: the string first, then the flag byte,
	 * where non-zero means true.
	 */
	protected Extension(Parcel in) {
		extension = in.readString();
		isMotherAccount = in.readByte() != 0;
	}

	/**
	 * Formatting is delegated to AppUtil.formatAnnex on every call, and the raw value in the field
	 * stays unchanged.
	 */
	public String getFormatedExtension() {
		return AppUtil.formatAnnex(extension);
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public boolean isMotherAccount() {
		return isMotherAccount;
	}

	public void setMotherAccount(boolean motherAccount) {
		isMotherAccount = motherAccount;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(extension);
		dest.writeByte((byte) (isMotherAccount ? 1 : 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Extension> CREATOR = new Creator<Extension>() {
		@Override
		public Extension createFromParcel(Parcel in) {
			return new Extension(in);
		}

		@Override
		public Extension[] newArray(int size) {
			return new Extension[size];
		}
	};
}
