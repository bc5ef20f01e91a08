/*
 * Each getter fetches the telephony or Wi-Fi service from AppActivity.mActivity on every call, and
 * orEmpty turns a null answer into "". Only getDeviceId and getMacId catch exceptions, such as a
 * SecurityException when permission is missing; they log a warning and answer "". The other
 * telephony getters let exceptions through to the caller.
 */
package com.cocos.game.tools;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cocos.game.AppActivity;

/**
 * SIM, carrier and network identifiers read from the device for InitAppInfo. A value the system
 * withholds (no permission, no SIM) is reported as "".
 */
public class SimUtil {
    private static final String TAG = "SimUtil";

    private static TelephonyManager telephony() {
        return (TelephonyManager) AppActivity.mActivity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    @SuppressWarnings("deprecation")
    public static String getDeviceId() {
        try {
            return orEmpty(telephony().getDeviceId());
        } catch (Exception e) {
            Log.w(TAG, "getDeviceId: " + e.getMessage());
            return "";
        }
    }

    /**
     * getSimOperator gives the MCC+MNC digits of the SIM's provider. getNetworkOperator below
     * gives the same digits for the network the device is currently registered on.
     */
    public static String getSimOperator() {
        return orEmpty(telephony().getSimOperator());
    }

    public static String getSimType() {
        return orEmpty(telephony().getSimOperatorName());
    }

    public static String getNetworkOperator() {
        return orEmpty(telephony().getNetworkOperator());
    }

    public static String getNetworkCountryIso() {
        return orEmpty(telephony().getNetworkCountryIso());
    }

    @SuppressWarnings("deprecation")
    public static String getMacId() {
        try {
            WifiManager wifi = (WifiManager) AppActivity.mActivity.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // getConnectionInfo can be null. On recent Android versions the reported MAC is a
            // fixed placeholder rather than the hardware address.
            WifiInfo info = wifi.getConnectionInfo();
            return info == null ? "" : orEmpty(info.getMacAddress());
        } catch (Exception e) {
            Log.w(TAG, "getMacId: " + e.getMessage());
            return "";
        }
    }
}
