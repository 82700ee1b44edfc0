/*
 * Drives the hotspot dialog of the main activity under Robolectric and checks what the app does
 * with the device's Wi-Fi service. Each test opens the dialog from the options menu through
 * pressButton and presses its button. One test first installs a proxied Wi-Fi binder that records
 * the configuration passed to startTetheredHotspot and reports the access point as enabled once
 * one is recorded. The other test keeps the default service, which refuses. The @After method puts
 * a null proxy back as the Wi-Fi binder so the replacement does not carry into later tests.
 */
package com.lanvitix.bgppdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.IWifiManager;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HotspotTest {
    /**
     * Item id passed to clickMenuItem, so the hotspot entry must have this id in the activity's
     * options menu.
     */
    private static final int MENU_HOTSPOT = 2;
    /**
     * Set by the proxy when startTetheredHotspot is called and null until then; being non-null is
     * what makes getWifiApEnabledState report ENABLED.
     */
    private SoftApConfiguration started;

    /** Opens the hotspot dialog from the options menu and presses its button. */
    private View pressButton(AppRun app) {
        shadowOf(app.activity).clickMenuItem(MENU_HOTSPOT);
        // Polls through until rather than reading at once, since the dialog may appear only after
        // queued work runs.
        app.until("hotspot dialog", () -> app.dialogView("hotspot") != null);
        View dialog = app.dialogView("hotspot");
        assertTrue(AppRun.texts(dialog).endsWith("Rede (SSID)\nSenha\nATIVAR\n"));
        AppRun.click(dialog, R.id.button45);
        // Runs the main looper's pending tasks so the button's handlers, toasts included, have
        // finished before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Robolectric's own Wi-Fi service again, which answers false to startTetheredHotspot. */
    @After
    public void robolectricWifiService() {
        ShadowServiceManager.addBinderService(Context.WIFI_SERVICE, IWifiManager.class, ReflectionHelpers.createNullProxy(IWifiManager.class));
    }

    @Test
    public void buttonTurnsTheAccessPointOnAndTheDialogShowsIt() {
        // The shadow WifiManager has no access point state; the system's Wi-Fi service stands in
        // here: startTetheredHotspot keeps the configuration and the access point is on.
        IWifiManager system = ReflectionHelpers.createNullProxy(IWifiManager.class);
        ShadowServiceManager.addBinderService(Context.WIFI_SERVICE, IWifiManager.class, (IWifiManager) Proxy.newProxyInstance(
                IWifiManager.class.getClassLoader(), new Class<?>[] {IWifiManager.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "startTetheredHotspot": started = (SoftApConfiguration) args[0]; return true;
                        case "getWifiApEnabledState": return started == null
                                ? WifiManager.WIFI_AP_STATE_DISABLED : WifiManager.WIFI_AP_STATE_ENABLED;
                        // Every other call falls through to the null proxy.
                        default: return m.invoke(system, args);
                    }
                }));
        AppRun app = new AppRun();
        String[] info = Globals.getHotspotInfo();
        View dialog = pressButton(app);
        assertEquals(info[0], started.getSsid());
        assertEquals(info[1], started.getPassphrase());
        assertEquals("SSID: " + info[0] + "\nPASS:" + info[1], ShadowToast.getTextOfLatestToast());
        // Advances looper time five seconds so work posted with a delay has run; by then the
        // dialog should show the SSID and password and relabel its button REATIVAR.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(AppRun.texts(dialog).endsWith("Rede (SSID)\n" + info[0] + "\nSenha\n" + info[1] + "\nREATIVAR\n"));
    }

    @Test
    public void refusedAccessPointGoesToTheFailureListener() {
        // No binder is swapped in here, so the service answers false and the app's failure toast
        // is expected.
        pressButton(new AppRun());
        assertEquals("Hotspot: false", ShadowToast.getTextOfLatestToast());
    }
}
