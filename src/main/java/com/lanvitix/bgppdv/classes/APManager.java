package com.lanvitix.bgppdv.classes;

import android.content.Context;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.widget.Toast;

import java.lang.reflect.Method;

/**
 * Turns on the device's Wi-Fi access point. Before Android 8 the hidden setWifiApEnabled sets the
 * given name and password. From Android 8 on, an app can only start a local-only hotspot, whose
 * name and password the system picks; those are the ones given to the success listener.
 */
public class APManager {

    public interface OnSuccessListener {
        void onSuccess(String ssid, String password);
    }

    public interface OnFailureListener {
        void onFailure(String reason);
    }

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

    // Kept while the local-only hotspot is up: the system stops it once the reservation is closed.
    private static WifiManager.LocalOnlyHotspotReservation reservation;

    private final WifiManager wifiManager;

    private APManager(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static APManager getApManager(Context context) {
        return new APManager(context);
    }

    public void turnOnHotspot(Context context, OnSuccessListener onSuccess, OnFailureListener onFailure,
                              String ssid, String password) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = ssid;
            config.preSharedKey = password;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            try {
                Method method = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                if ((Boolean) method.invoke(wifiManager, config, true))
                    onSuccess.onSuccess(ssid, password);
                else
                    onFailure.onFailure("setWifiApEnabled: false");
            } catch (Exception e) {
                onFailure.onFailure(e.toString());
            }
            return;
        }

        // REATIVAR: the previous hotspot is released before a new one is asked for.
        if (reservation != null) {
            reservation.close();
            reservation = null;
        }
        try {
            wifiManager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override
                public void onStarted(WifiManager.LocalOnlyHotspotReservation r) {
                    reservation = r;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        SoftApConfiguration config = r.getSoftApConfiguration();
                        onSuccess.onSuccess(config.getSsid(), config.getPassphrase());
                    } else {
                        WifiConfiguration config = r.getWifiConfiguration();
                        onSuccess.onSuccess(config.SSID, config.preSharedKey);
                    }
                }

                @Override
                public void onFailed(int reason) {
                    onFailure.onFailure("LocalOnlyHotspot: " + reason);
                }
            }, null);
        } catch (RuntimeException e) {
            // SecurityException without the location (or nearby Wi-Fi) permission,
            // IllegalStateException when a request is already pending.
            onFailure.onFailure(e.toString());
        }
    }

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
