/*
 * Holds one TV provider's name, SD and HD channel numbers, phone number and affiliate flag. It
 * implements Parcelable so a list of providers can be passed in a Bundle.
 */
package com.alsatro.simple;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Channel Provider model
 */
class ChannelProvider implements Parcelable {
    /**
     * Rebuilds providers from a parcel through the private Parcel constructor.
     */
    public static final Creator<ChannelProvider> CREATOR = new Creator<ChannelProvider>() {
        @Override
        public ChannelProvider createFromParcel(Parcel in) {
            return new ChannelProvider(in);
        }

        @Override
        public ChannelProvider[] newArray(int size) {
            return new ChannelProvider[size];
        }
    };
    private String mName;
    private String mChannel;
    private String mHdchannel;
    private String mPhone;
    /**
     * Boxed, and written to the parcel as text.
     */
    private Boolean mAffiliate;

    /**
     * The constructor.
     *
     * @param name the provider name
     * @param channel the channel number (SD)
     * @param hdchannel HD channel number
     * @param phone the phone number to call
     * @param affiliate true if the provider is an affiliate
     */
    public ChannelProvider(String name, String channel, String hdchannel, String phone, Boolean affiliate) {
        this.mName = name;
        this.mChannel = channel;
        this.mPhone = phone;
        this.mAffiliate = affiliate;
        mHdchannel = hdchannel;
    }

    /**
     * Fields are read in the same order writeToParcel writes them: name, channel, HD channel,
     * phone, affiliate. Changing one side without the other shifts every value.
     */
    private ChannelProvider(final Parcel in) {
        mName = in.readString();
        mChannel = in.readString();
        mHdchannel = in.readString();
        mPhone = in.readString();
        // parseBoolean gives true only for "true" in any letter case; any other text, including
        // null, gives false.
        mAffiliate = Boolean.parseBoolean(in.readString());
    }

    public Boolean isAffiliate() {
        return mAffiliate;
    }

    public void setAffiliate(Boolean affiliate) {
        this.mAffiliate = affiliate;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        this.mPhone = phone;
    }

    public String getChannel() {
        return mChannel;
    }

    public void setChannel(String channel) {
        this.mChannel = channel;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setHdchannel(String ch) {
        mHdchannel = ch;
    }

    public String getHdchannel() {
        return mHdchannel;
    }

    @Override
    public int describeContents() {
        // No file descriptors or other special objects are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mName);
        parcel.writeString(mChannel);
        parcel.writeString(mHdchannel);
        parcel.writeString(mPhone);
        // Written as a string so the Parcel constructor can parse it back with parseBoolean.
        parcel.writeString(mAffiliate.toString());
    }
}
