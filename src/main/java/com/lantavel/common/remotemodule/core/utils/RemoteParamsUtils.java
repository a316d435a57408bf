/*
 * Gathers device details to send to the server: the Wi-Fi MAC address, an upper-case country code
 * and the screen size in pixels. Each method reads a system service or resource on demand, and a
 * failed read is logged rather than thrown.
 */
package com.lantavel.common.remotemodule.core.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * 请求服务器时携带的设备参数
 */
public class RemoteParamsUtils {
    /**
     * The Wi-Fi MAC address, or null when it can't be read.
     */
    public static String getMacAddress(Context context) {
        try {
            // The application context is used for WifiManager; a null service or a missing
            // permission throws here and ends in the null return.
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            return null == info ? null : info.getMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The SIM's country code, else the locale's, upper case.
     */
    public static String getCountry(Context context) {
        String country = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != tm)
                country = tm.getSimCountryIso();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A device without a SIM gives an empty code, so the locale's country is used, e.g. "us"
        // from the SIM or "US" from an en_US locale.
        if (Utils.isStringNull(country))
            country = Locale.getDefault().getCountry();
        // Locale.US keeps the upper-casing independent of the device language.
        return country.toUpperCase(Locale.US);
    }

    /**
     * The screen as "width*height" in pixels.
     */
    public static String getDisplayInfo(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // For example a 1080 by 1920 screen gives "1080*1920".
        return dm.widthPixels + "*" + dm.heightPixels;
    }
}
