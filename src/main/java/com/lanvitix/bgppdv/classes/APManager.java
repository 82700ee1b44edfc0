/*
 * Starts the device's Wi-Fi hotspot with a given name and WPA2 passphrase, choosing the platform
 * call by SDK level, and reports the outcome through a success or failure listener. Any exception
 * from the platform call reaches the failure listener as text instead of propagating.
 * isWifiApEnabled reads the hotspot state through a hidden method found by reflection.
 */
package com.lanvitix.bgppdv.classes;

import android.content.Context;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.widget.Toast;

import java.lang.reflect.Method;

/**
 * Turns on the device's Wi-Fi access point with the given name and password: before Android 8
 * through the hidden setWifiApEnabled, on 8-10 through startSoftAp, from 11 on through
 * startTetheredHotspot. From Android 8 on these are system APIs (NETWORK_STACK): an app without
 * that permission gets a SecurityException, which goes to the failure listener.
 */
public class APManager {

    public interface OnSuccessListener {
        void onSuccess(String ssid, String password);
    }

    public interface OnFailureListener {
        void onFailure(String reason);
    }

    /**
     * A failure listener that shows the reason as a long toast.
     */
    public static class DefaultFailureListener implements OnFailureListener {
        private final Context context;

        public DefaultFailureListener(Context context) {
            this.context = context;
        }

        @Override
        public void onFailure(String reason) {
            Toast.makeText(context, reason, Toast.LENGTH_LONG).show();
        }
    }

    private final WifiManager wifiManager;

    private APManager(Context context) {
        // The application context is used so the manager does not hold on to an activity.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Each call returns a new instance; nothing is cached.
     */
    public static APManager getApManager(Context context) {
        return new APManager(context);
    }

    public void turnOnHotspot(Context context, OnSuccessListener onSuccess, OnFailureListener onFailure,
                              String ssid, String password) {
        try {
            boolean on;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // SoftApConfiguration.Builder rejects an invalid passphrase, such as one shorter
                // than eight characters, with an IllegalArgumentException, which ends in the
                // failure listener.
                on = wifiManager.startTetheredHotspot(new SoftApConfiguration.Builder().setSsid(ssid)
                        .setPassphrase(password, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build());
            } else {
                WifiConfiguration config = new WifiConfiguration();
                config.SSID = ssid;
                config.preSharedKey = password;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                // Below Android 8 the hidden method is looked up at run time and its Boolean
                // result is unboxed.
                on = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? wifiManager.startSoftAp(config)
                        : (Boolean) WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
                                .invoke(wifiManager, config, true);
            }
            if (on)
                onSuccess.onSuccess(ssid, password);
            else
                onFailure.onFailure("Hotspot: false");
        } catch (Exception e) {
            onFailure.onFailure(e.toString());
        }
    }

    /**
     * Returns false both when the hotspot is off and when the reflected call fails in any way, so
     * false also covers "unknown".
     */
    public static boolean isWifiApEnabled(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            Method method = WifiManager.class.getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wm);
        } catch (Exception e) {
            return false;
        }
    }
}
