package com.lanvitix.bgppdv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.volley.RequestQueue;
import com.lanvitix.bgppdv.classes.DataSource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** MainActivity run under Robolectric against the stand-in server, as a user drives it. */
public class AppRun {
    public static final String OPERATOR = "operador", OPERATOR_PASSWORD = "operador123";
    public static final String CLUB = "123", USER = "agente", PASSWORD = "1234", PRINTER = "00:11:22:33:44:55";

    public final MainActivity activity;
    /** Drives the activity's lifecycle, e.g. a pause and a resume. */
    public final ActivityController<MainActivity> controller;

    /** Starts the app on a device of its own, unknown to the server until it registers. */
    public AppRun() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        Printer.bytes.reset();
        Printer.refusals = 0;
        // a new app process: a reply an earlier test left in flight never comes here to clear the flag
        ReflectionHelpers.setStaticField(DataSource.class, "UpdatingRecurrentData", false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Starts the app again on the device of an earlier run, with what that run saved. */
    public AppRun(AppRun earlier) {
        earlier.activity.finish();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    public View screen() { return activity.findViewById(R.id.main_layout); }

    /** From now on: whether the app is done with a request to this service, answered (its callback run) or dropped. */
    public static BooleanSupplier requestDone(String service) {
        AtomicBoolean done = new AtomicBoolean();
        RequestQueue queue = ReflectionHelpers.getField(Globals.netServices, "queue");
        queue.addRequestFinishedListener(request -> done.compareAndSet(false, request.getUrl().contains("/" + service + "?")));
        return done::get;
    }

    /** Presses a menu button (tagged with its function's id); the screen it opens. */
    public View menu(int function) {
        assertTrue(screen().findViewWithTag(function).performClick());
        return screen();
    }

    public View dialogView(String tag) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getView();
    }

    public static void type(View root, int id, String text) { ((TextView) root.findViewById(id)).setText(text); }

    public static void click(View root, int id) { assertTrue(root.findViewById(id).performClick()); }

    /** The message of the alert dialog on top, or null. */
    public static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? shadowOf((AlertDialog) d).getMessage().toString() : null;
    }

    public void answerAlert(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers this device with the operator's login: the authorization screen's job. */
    public void register() {
        View auth = screen();
        until("registration offered", () -> auth.findViewById(R.id.llRegister).getVisibility() == View.VISIBLE);
        type(auth, R.id.editTextTextPersonName11, OPERATOR);
        type(auth, R.id.editTextTextPassword4, OPERATOR_PASSWORD);
        click(auth, R.id.button46);
        until("remaining count", () -> alert() != null && alert().startsWith("RESTANTES"));
        answerAlert(DialogInterface.BUTTON_POSITIVE);
        until("registered", () -> alert() != null && alert().startsWith(activity.getString(R.string.dispositivo_regsitrado)));
        answerAlert(DialogInterface.BUTTON_POSITIVE);
        until("login dialog", () -> dialogView("login") != null);
    }

    /** Types the club, user and password into the login dialog and presses its button. */
    public void login(String club, String user, String password) {
        View login = dialogView("login");
        type(login, R.id.etClubId, club);
        type(login, R.id.editText1, user);
        type(login, R.id.editText2, password);
        click(login, R.id.button1);
    }

    /** Registers, logs in and waits for the menu and the balance. */
    public void loggedIn() {
        loggedIn(USER);
    }

    /** The same for another stand-in user with the password 1234; the balance is the reply to the menu's user-info request. */
    public void loggedIn(String user) {
        register();
        login(CLUB, user, PASSWORD);
        until("menu", () -> activity.findViewById(R.id.rootView) != null);
        answerAlert(DialogInterface.BUTTON_NEGATIVE);
        until("balance", () -> Globals.loginStatus.tvBalance.length() > 0);
    }

    /** Saves a Bluetooth printer of this type as ScanActivity saves it and turns the adapter on. */
    public void bluetoothPrinter(String type) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity.getSharedPreferences("printer", Context.MODE_PRIVATE).edit()
                .putString("type", type).putString("connectionString", "bth://" + PRINTER).apply();
    }

    /** What the printer got once the driver has dismissed its "printing" dialog; the next call returns what follows. */
    public String printed() {
        String printing = activity.getString(R.string.imprimindo_);
        until("printed", () -> Printer.bytes.size() > 0 && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()
                && d instanceof ProgressDialog && printing.contentEquals(shadowOf((ProgressDialog) d).getMessage())));
        String s = Printer.bytes.toString(StandardCharsets.ISO_8859_1);
        Printer.bytes.reset();
        return s;
    }

    /** The printer at the far end of every RFCOMM socket the app opens, secure or not: keeps the bytes written. */
    @Implements(BluetoothDevice.class)
    public static class Printer extends ShadowBluetoothDevice {
        static final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /** How many of the next connections fail, as when the printer is off or out of range. */
        public static volatile int refusals;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            if (refusals > 0) {
                refusals--;
                socket.close(); // so its connect() throws
            }
            shadowOf(socket).setOutputStream(new PipedOutputStream() {
                @Override public void write(int b) { bytes.write(b); }
                @Override public void write(byte[] b, int off, int len) { bytes.write(b, off, len); }
            });
            return socket;
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return createRfcommSocketToServiceRecord(uuid);
        }
    }

    /** Every text shown on the screen, one a line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** Draws the screen into a PNG file (needs @GraphicsMode(NATIVE)). */
    public void screenshot(String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
