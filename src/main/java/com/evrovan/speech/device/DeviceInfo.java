/*
 * Tells whether a network is connected, names the active network and maps such names to the
 * numeric codes listed above. Every method reads the current state from the connectivity manager
 * each time instead of caching it.
 */
package com.evrovan.speech.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 设备的网络信息：网络名称和网络类型（0 wifi, 1 2G, 2 3G, 3 4G及以上, -1 无网络）
 */
public class DeviceInfo {
    private final ConnectivityManager connectivityManager;

    public DeviceInfo(TelephonyManager telephonyManager, ConnectivityManager connectivityManager, Context context) {
        this.connectivityManager = connectivityManager;
    }

    public static boolean isNetworkAvailable(ConnectivityManager connectivityManager) {
        // A null manager counts as no network rather than failing.
        if (connectivityManager == null) return false;
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * "WIFI" on wifi, the mobile network's subtype name (for example "LTE") otherwise, null
     * without a network.
     */
    public String getNetworkName() {
        if (!isNetworkAvailable(connectivityManager)) return null;
        // Looked up again after the check; both calls read the active network at that moment.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "WIFI";
        // A mobile network is named by its subtype, for example LTE, HSPA+ or EDGE.
        return info.getSubtypeName();
    }

    public int getNetworkType(String networkName) {
        if (networkName == null) return -1;
        // Uppercased so case does not matter: "hspa" becomes "HSPA" and gives 2. Any name not
        // listed, such as "LTE", falls to 3, so newer network kinds count as the fastest class.
        switch (networkName.toUpperCase()) {
            case "WIFI":
                return 0;
            case "GPRS":
            case "EDGE":
            case "CDMA":
            case "1XRTT":
            case "IDEN":
                return 1;
            case "UMTS":
            case "EVDO_0":
            case "EVDO_A":
            case "EVDO_B":
            case "HSDPA":
            case "HSUPA":
            case "HSPA":
            case "HSPA+":
            case "EHRPD":
            case "TD_SCDMA":
                return 2;
            default:
                return 3;
        }
    }
}
