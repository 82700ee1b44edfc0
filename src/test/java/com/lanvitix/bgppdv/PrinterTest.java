package com.lanvitix.bgppdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanvitix.bgppdv.classes.CardInfo;
import com.lanvitix.bgppdv.classes.TicketInfo;
import com.lanvitix.bgppdv.printer_agent.GPOS800;
import com.lanvitix.bgppdv.printer_agent.PrintDocument;
import com.lanvitix.bgppdv.printer_agent.PrinterAgent;
import com.lanvitix.bgppdv.printer_agent.PrinterDriver;
import com.lanvitix.bgppdv.printer_agent.ScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import br.com.gertec.gedi.GEDI;
import br.com.gertec.gedi.exceptions.GediException;
import br.com.gertec.gedi.impl.Gedi;
import br.com.gertec.gedi.interfaces.IPRNTR;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.Printer.class)
public class PrinterTest {
    /** Logged in, with Bluetooth on, its permissions granted and a printer named "Printer" nearby. */
    private static AppRun loggedInNearPrinter() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppRun app = new AppRun();
        app.loggedIn();
        return app;
    }

    /** The printer menu item, then a discovery that finds the printer. */
    private static ScanActivity openSetup(AppRun app) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(AppRun.PRINTER);
        shadowOf(device).setName("Printer");
        shadowOf(app.activity).clickMenuItem(1);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, shadowOf(app.activity).getNextStartedActivity()).setup().get();
        scan.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        scan.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Desativar\nPrinter\n" + AppRun.PRINTER + "\n", AppRun.texts(scan.findViewById(R.id.devices)));
        return scan;
    }

    @Test
    public void setupChoosesThePrinterSavesTheIntensityAndPrintsTheTestPage() {
        AppRun app = loggedInNearPrinter();
        ScanActivity scan = openSetup(app);
        ((ListView) scan.findViewById(R.id.devices)).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.lvChoices);
        choices.performItemClick(null, 2, 2);
        String page = app.printed();
        assertTrue(page, page.contains(scan.getString(R.string.teste_de_impressora) + "\n\u001ba1")
                && page.contains(scan.getString(R.string.intensidade_) + "3\n"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("\u001dV\u0000", app.printed()); // the cut, 5 s later
        SharedPreferences prefs = scan.getSharedPreferences("printer", 0);
        assertEquals("bth://" + AppRun.PRINTER + " Printer 3", prefs.getString("connectionString", "") + " "
                + prefs.getString("type", "") + " " + prefs.getInt("intensity", 0));
        assertEquals(1, shadowOf(scan).getResultCode());
    }

    @Test
    public void desativarTurnsPrintingOffWithItsMessage() {
        AppRun app = loggedInNearPrinter();
        ScanActivity scan = openSetup(app);
        ((ListView) scan.findViewById(R.id.devices)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(scan.getString(R.string.impressora_desativada), AppRun.alert());
        app.answerAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(scan).getResultCode());
        PrinterAgent.printDocument(app.activity, counters(app, "hoje"));
        assertEquals(scan.getString(R.string.erro_ao_acessar_a_impressora_1), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        PrinterAgent.printTest(app.activity);
        assertEquals(scan.getString(R.string.erro_ao_acessar_a_impressora_1), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppRun.Printer.bytes.size());
    }

    @Test
    public void setupAsksForTheScanPermissionAndStopsWaitingForBluetoothOnceClosed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        assertFalse(adapter.isDiscovering());
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
        // Bluetooth off: the scan is tried again 5 s after turning it on, unless the screen is gone by then
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter).setEnabled(false);
        Robolectric.buildActivity(ScanActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(adapter.isDiscovering());
    }

    /** The printer at the far end, failing at the first write or at the flush, as fault says. */
    @Implements(BluetoothDevice.class)
    public static class FaultyPrinter extends AppRun.Printer {
        static volatile String fault;
        static volatile BluetoothSocket socket;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            socket = Shadow.newInstanceOf(BluetoothSocket.class);
            shadowOf(socket).setOutputStream(new PipedOutputStream() {
                @Override public void write(int b) throws IOException { write(new byte[]{(byte) b}, 0, 1); }
                @Override public void write(byte[] b, int off, int len) throws IOException {
                    if ("write".equals(fault)) throw new IOException("connection lost");
                    bytes.write(b, off, len);
                }
                @Override public void flush() throws IOException {
                    if ("flush".equals(fault)) throw new IOException("connection lost");
                }
            });
            return socket;
        }
    }

    /** Runs the main looper until the driver's connection thread (a class of its own, nested in the driver's) has ended. */
    private static void connectThreadEnds(AppRun app, PrinterDriver driver) {
        String name = driver.getClass().getName() + "$";
        app.until("the connection thread's end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(name)));
    }

    @Test
    @Config(shadows = FaultyPrinter.class)
    public void datecsDriversCloseALostConnectionAndSaySo() {
        AppRun app = loggedInNearPrinter();
        ShadowBuild.setManufacturer("PAX");
        ShadowBuild.setModel("A930");
        for (String type : new String[]{"DPP-250", "Printer"}) { // DPP250, then PagSeguro
            app.bluetoothPrinter(type);
            FaultyPrinter.fault = "write";
            ShadowToast.reset();
            PrinterAgent.printDocument(app.activity, counters(app, "hoje"));
            app.until("error", () -> ShadowToast.shownToastCount() > 0);
            assertEquals(app.activity.getString(R.string.erro_ao_acessar_a_impressora_1), ShadowToast.getTextOfLatestToast());
            assertFalse(type, ShadowDialog.getLatestDialog().isShowing() || FaultyPrinter.socket.isConnected());
            FaultyPrinter.fault = "flush";
            PrinterAgent.printDocument(app.activity, counters(app, "hoje"));
            app.printed();
            assertFalse(type, FaultyPrinter.socket.isConnected());
        }
    }

    @Test
    public void datecsDriversPrintAgainAfterACancelDuringRetries() {
        AppRun app = loggedInNearPrinter();
        ShadowBuild.setManufacturer("PAX");
        ShadowBuild.setModel("A930");
        for (String type : new String[]{"DPP-250", "Printer"}) { // DPP250, then PagSeguro
            app.bluetoothPrinter(type);
            AppRun.Printer.refusals = Integer.MAX_VALUE;
            PrinterDriver driver = PrinterAgent.printerDriver(app.activity);
            driver.printDocument(app.activity, counters(app, "hoje"));
            ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            connectThreadEnds(app, driver);
            AppRun.Printer.refusals = 0;
            driver.printDocument(app.activity, counters(app, "amanha"));
            assertTrue(type, app.printed().contains("amanha"));
        }
    }

    @Test
    public void gpos800PrinterErrorClosesTheDialogAndSaysSo() {
        ShadowBuild.setDevice("SmartG800");
        AppRun app = new AppRun();
        app.loggedIn();
        GPOS800.iGedi = null;
        GPOS800.getInstance(app.activity); // its set-up thread sets iGedi last
        app.until("GEDI set up", () -> GPOS800.iGedi == GEDI.getInstance(app.activity));
        IPRNTR out = (IPRNTR) Proxy.newProxyInstance(IPRNTR.class.getClassLoader(), new Class<?>[]{IPRNTR.class},
                (proxy, method, args) -> { throw new GediException(); }); // out of paper
        GPOS800.iGedi = () -> out;
        ShadowToast.reset();
        PrinterAgent.printTest(app.activity);
        app.until("error", () -> ShadowToast.shownToastCount() > 0);
        assertEquals(app.activity.getString(R.string.erro_ao_acessar_a_impressora_1), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void ticketPrintsItsTextAndQrCodeThroughTheGenericDriver() throws Exception {
        AppRun app = loggedInNearPrinter();
        app.bluetoothPrinter("Printer");
        String s = printTicket(app);
        assertTrue(s, s.contains("01|02|03|04|05\n") && s.contains("Nome: Ana\n") && s.contains("ABCD1234\n")
                && s.contains("Gen " + Globals.VERSION_NAME + "\n"));
        // GS v 0: 32 bytes (256 dots) a row, 256 rows
        int at = s.indexOf("\u001dv0\u0000\u0020\u0000\u0000\u0001") + 8;
        int[] pixels = new int[256 * 256];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = (s.charAt(at + i / 8) >> (7 - i % 8) & 1) == 1 ? 0xFF000000 : 0xFFFFFFFF;
        String qr = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(256, 256, pixels)))).getText();
        String[] fields = qr.split("\\|");
        assertEquals(8, fields.length);
        assertEquals(AppRun.USER + " ABCD1234 7", fields[3] + " " + fields[4] + " " + fields[6]);
    }

    @Test
    public void dpp250TicketCentresItsLines() {
        AppRun app = loggedInNearPrinter();
        app.bluetoothPrinter("DPP-250");
        String s = printTicket(app);
        assertTrue(s, s.contains("\u001ba\u0001ABCD1234\n") && s.contains("\u001ba\u0000Nome: Ana\n"));
    }

    @Test
    public void paxA930PrintsThroughPagSeguro() {
        AppRun app = loggedInNearPrinter();
        ShadowBuild.setManufacturer("PAX");
        ShadowBuild.setModel("A930");
        app.bluetoothPrinter("Printer");
        String s = printTicket(app);
        // PagSeguro's size (GS ! 0) before each line's alignment
        assertTrue(s, s.contains("\u001d!\u0000\u001ba\u0001ABCD1234\n"));
    }

    @Test
    public void gertecTerminalPrintsTheTestPageOnItsBuiltInPrinter() {
        ShadowBuild.setManufacturer("Gertec");
        AppRun app = new AppRun();
        app.loggedIn();
        Gedi.PRINTED.clear();
        PrinterAgent.printTest(app.activity);
        app.until("printed", () -> Gedi.PRINTED.contains("OUTPUT"));
        assertTrue(Gedi.PRINTED.toString(), Gedi.PRINTED.contains("TEXT RIGHT 24 " + app.activity.getString(R.string.teste_de_impressora)));
        assertTrue(Gedi.PRINTED.contains("TEXT RIGHT 17 Gertec " + Globals.VERSION_NAME));
    }

    /** Prints a one-card ticket of round 7, code ABCD1234, for Ana; what the printer got. */
    private static String printTicket(AppRun app) {
        TicketInfo ticket = new TicketInfo();
        ticket.RoundId = 7;
        ticket.AgentName = AppRun.USER;
        ticket.PlayerName = "Ana";
        ticket.PlayerPhone = "555";
        ticket.Code = "ABCD1234";
        ticket.CardPrice = 2.5f;
        CardInfo card = new CardInfo();
        card.Id = 11;
        card.Numbers = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        ticket.Cards = Collections.singletonList(card);
        PrinterAgent.printDocument(app.activity, PrinterAgent.printTicket(app.activity, ticket, 384));
        return app.printed();
    }

    /** Printer types that getDriver gives GenericDriver, GPOS700, TH03085, MH20935 and MHT5800. */
    private static final String[] BLUETOOTH_TYPES = {"Printer", "Inner Printer", "TH03085", "MH20935", "NP-5800"};

    private static PrintDocument counters(AppRun app, String dateTime) {
        return PrinterAgent.printCounters(app.activity, "1", "2", dateTime);
    }

    @Test
    public void bluetoothDriversConnectAgainWhenThePrinterWasOff() {
        AppRun app = loggedInNearPrinter();
        for (String type : BLUETOOTH_TYPES) {
            app.bluetoothPrinter(type);
            AppRun.Printer.refusals = 1;
            PrinterAgent.printDocument(app.activity, counters(app, "hoje"));
            String s = app.printed();
            assertTrue(type + ": " + s, s.contains("hoje"));
        }
    }

    @Test
    public void cancelWhileBluetoothTurnsOnEndsThePrint() {
        AppRun app = loggedInNearPrinter();
        for (String type : BLUETOOTH_TYPES) {
            app.bluetoothPrinter(type);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
            PrinterAgent.printDocument(app.activity, counters(app, "hoje"));
            ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            int dialogs = ShadowDialog.getShownDialogs().size();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(type, dialogs, ShadowDialog.getShownDialogs().size());
        }
        assertEquals(0, AppRun.Printer.bytes.size());
    }

    @Test
    public void aSecondPrintOnTheSameDriverFollowsTheFirstsStop() {
        AppRun app = loggedInNearPrinter();
        for (String type : new String[]{"Printer", "Inner Printer", "MH20935", "NP-5800"}) {
            app.bluetoothPrinter(type);
            PrinterDriver driver = PrinterAgent.printerDriver(app.activity);
            driver.printDocument(app.activity, counters(app, "hoje"));
            app.printed();
            driver.printDocument(app.activity, counters(app, "amanha"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            String s = app.printed();
            assertTrue(type + ": " + s, s.contains("amanha"));
        }
    }
}
