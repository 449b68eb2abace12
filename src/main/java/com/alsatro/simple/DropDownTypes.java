package com.alsatro.simple;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which screen DropDownActivity shows. Parcelled by ordinal, so the unparcelled value is the same
 * constant and can be compared with ==.
 */
public enum DropDownTypes implements Parcelable {
    CHANNEL_FINDER,
    SETTING;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Creator<DropDownTypes> CREATOR = new Creator<DropDownTypes>() {
        @Override
        public DropDownTypes createFromParcel(Parcel in) {
            return values()[in.readInt()];
        }

        @Override
        public DropDownTypes[] newArray(int size) {
            return new DropDownTypes[size];
        }
    };
}
