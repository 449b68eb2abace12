package com.alsatro.simple.network;

import android.content.Context;

import com.alsatro.simple.utils.CommonUtils;

public class NetworkUtils {
    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    /**
     * A connecting network counts as connected; any active network other than Wi-Fi counts as
     * mobile.
     */
    public static int getConnectivityStatus(Context context) {
        if (!CommonUtils.isOnline(context)) {
            return TYPE_NOT_CONNECTED;
        }
        return CommonUtils.isOnlineWifi(context) ? TYPE_WIFI : TYPE_MOBILE;
    }
}
