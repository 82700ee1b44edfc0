/*
 * Robolectric tests for selling cards in the current and future rounds, the ticket dialog,
 * reprints, and paying and cancelling tickets, including replies that time out, come late or come
 * after the activity is recreated. The static helpers (buyCurrentRound, chooseFutureRound,
 * chooseRound, confirm, ticket, closeTicket) drive the sale flow and are reused by ReportsTest.
 * Net replaces Globals.netServices: services given a canned answer get it posted to the main
 * looper, the rest go through the real NetServices, and replies of held services queue until
 * release(). The shadows ReadySurface and LastCamera give the camera preview a surface and keep
 * the opened camera so that a built frame can be fed to the scanner; LastCamera.inUse makes
 * opening fail.
 */
package com.lanvitix.bgppdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.lanvitix.bgppdv.classes.TicketInfo;
import com.lanvitix.bgppdv.printer_agent.PrintDocumentLine;
import com.lanvitix.bgppdv.printer_agent.PrinterAgent;
import com.lanvitix.bgppdv.printer_agent.QRCodeData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Selling cards, the ticket, reprint; paying and cancelling tickets (stand-in user "vendedor"). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppRun.Printer.class, SalesTest.ReadySurface.class, SalesTest.LastCamera.class})
public class SalesTest {
    // Every test here logs in as this user, and the QR ticket built in scannedQrCodePaysItsTicket
    // carries it as its agent.
    static final String SELLER = "vendedor";

    @Test
    public void currentRoundSaleShowsAndPrintsTheTicket() {
        AppRun app = new AppRun();
        app.loggedIn(SELLER);
        app.bluetoothPrinter("MPT-II");
        buyCurrentRound(app, "3");
        View ticket = ticket(app);
        String preview = ((TextView) ticket.findViewById(R.id.textView101)).getText().toString();
        // Each card prints one "No.: ", so splitting three cards gives four pieces, and
        // subtracting 1 counts the cards.
        assertEquals(3, preview.split("No.: ").length - 1);
        // The phone typed in buyCurrentRound and the total expected for three cards.
        assertTrue(preview, preview.contains("11999990000") && preview.contains("7,50"));
        // button47 prints the ticket to the printer set above.
        AppRun.click(ticket, R.id.button47);
        String printed = app.printed();
        assertTrue(printed, printed.contains("Ana Maria") && printed.contains("7,50"));
    }

    @Test
    public void saleOverTheBalanceIsRefused() {
        AppRun app = new AppRun();
        app.loggedIn(SELLER);
        // Fifty cards cost more than the balance, so the sale ends in an alert instead of a
        // ticket.
        buyCurrentRound(app, "50");
        app.until("refusal", () -> app.activity.getString(R.string.saldo_insuficiente).equals(AppRun.alert()));
    }

    @Test
    public void futureRoundSaleUpdatesTheBalanceAndOffersTheShare() {
        AppRun app = new AppRun();
        // WhatsApp installed: the app finds it by its icon
        shadowOf(app.activity.getPackageManager()).setApplicationIcon("com.whatsapp", new ColorDrawable());
        app.loggedIn(SELLER);
        float before = money(Globals.loginStatus.tvBalance.getText().toString());
        chooseFutureRound(app, 0, "2");
        confirm();
        View ticket = ticket(app);
        // Two future-round cards must take 4 from the balance shown in the login status.
        assertEquals(before - 4, money(Globals.loginStatus.tvBalance.getText().toString()), 0.001);
        assertTrue(((TextView) ticket.findViewById(R.id.textView101)).getText().toString().contains("Bia"));
        // WhatsApp: the share form comes with the buyer; Robolectric has no PdfDocument to go on with
        assertTrue(ticket.findViewById(R.id.button48).isEnabled());
        // button48 opens the share form already filled with the buyer's name.
        AppRun.click(ticket, R.id.button48);
        Dialog form = ShadowDialog.getLatestDialog();
        assertEquals("Bia", ((TextView) form.findViewById(R.id.editText1)).getText().toString());
        // a name set right in the form is the one the shared copy of the preview shows
        AppRun.type(form.getWindow().getDecorView(), R.id.editText1, "Bia Souza");
        // The click fails once the PDF step is reached, so the exception is swallowed; the
        // assertion below shows that the preview was renamed before that step.
        try {
            form.findViewById(R.id.button1).performClick();
        } catch (RuntimeException noPdf) { /* no PdfDocument here */ }
        assertTrue(((TextView) ticket.findViewById(R.id.textView101)).getText().toString().contains("Bia Souza"));
    }

    @Test
    public void aTimedOutSaleEndsItsWaitWhateverThePollBrings() {
        AppRun app = new AppRun();
        app.loggedIn(SELLER);
        Net net = new Net(app);
        // Both sale services time out, so the outcome rests on polling myLastCardBuyCode.php.
        net.answer("vendeCartela.php", false, -1, new TimeoutError());
        net.answer("vendeCartelaProgramada.php", false, -1, new TimeoutError());
        // the poll fails, brings no data, brings a ticket that cannot be read
        for (Object[] poll : new Object[][] {{false, "no network"}, {true, null}, {true, "{"}}) {
            // Each pass sets the poll's success flag and data, and every pass must still end with
            // a message and no spinner.
            net.answer("myLastCardBuyCode.php", (Boolean) poll[0], 0, poll[1]);
            buyCurrentRound(app, "1");
            endsWithAMessage(app);
            app.activity.onBackPressed();
        }
        // the same unreadable ticket for a future round, and the three outcomes on the older future-round screen
        chooseFutureRound(app, 0, "1");
        confirm();
        endsWithAMessage(app);
        // Swaps in the older screen directly; commitNow puts it in place before chooseRound looks
        // up its list.
        app.activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_container, new FragmentFutureRound()).commitNow();
        // chooseRound, not chooseFutureRound, so that no menu call replaces the fragment just
        // committed.
        chooseRound(app, 0, "1");
        confirm();
        endsWithAMessage(app);
        // From here the poll fails, and then succeeds with no data, on the older screen.
        net.answer("myLastCardBuyCode.php", false, 0, "no network");
        chooseRound(app, 0, "1");
        confirm();
        endsWithAMessage(app);
        net.answer("myLastCardBuyCode.php", true, 0, null);
        chooseRound(app, 0, "1");
        confirm();
        endsWithAMessage(app);
    }

    /** The purchase's wait ends with a message, which is answered. */
    static void endsWithAMessage(AppRun app) {
        // Waits for any alert, then checks that no progress dialog is still showing, so the wait
        // was closed and not just covered. Answering the alert clears it, so the next purchase's
        // message is detected fresh.
        app.until("message", () -> AppRun.alert() != null);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        app.answerAlert(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void repliesAfterTheScreenIsGoneOrHiddenAreSafe() {
        // the sale's reply comes after a rotation
        AppRun app = new AppRun();
        app.loggedIn(SELLER);
        Net net = new Net(app);
        // A refusal reply held back until the rotation below.
        net.answer("vendeCartela.php", true, -1, "NO|Rodada encerrada");
        net.holding.add("vendeCartela.php");
        buyCurrentRound(app, "1");
        rotate(app, net);
        // the poll's reply comes after a rotation
        app = new AppRun();
        app.loggedIn(SELLER);
        net = new Net(app);
        // The sale times out, and the poll that follows fails but is held.
        net.answer("vendeCartelaProgramada.php", false, -1, new TimeoutError());
        net.answer("myLastCardBuyCode.php", false, 0, "no network");
        net.holding.add("myLastCardBuyCode.php");
        chooseFutureRound(app, 0, "1");
        confirm();
        // A final copy for the lambda, since net is reassigned between the scenarios.
        Net polled = net;
        // The poll's reply is queued, so the poll was sent before the rotation.
        app.until("poll", () -> !polled.held.isEmpty());
        rotate(app, net);
        // the ticket on screen goes through a rotation
        app = new AppRun();
        app.loggedIn(SELLER);
        buyCurrentRound(app, "1");
        ticket(app);
        // No network is passed: nothing is held, and the rotation only recreates the activity and
        // lets the looper run.
        rotate(app, null);
        // the sale's reply comes while the screen is off; the ticket is there when it is on again
        app = new AppRun();
        app.loggedIn(SELLER);
        net = new Net(app);
        // No canned answer is given, so the real service is called, but its reply is held through
        // later().
        net.holding.add("vendeCartela.php");
        buyCurrentRound(app, "1");
        Net sold = net;
        app.until("sale's reply", () -> !sold.held.isEmpty());
        // The held reply is posted and run while the activity is stopped; after start and resume
        // the ticket must still appear.
        app.controller.pause().stop();
        net.release();
        shadowOf(Looper.getMainLooper()).idle();
        app.controller.start().resume();
        ticket(app);
    }

    /** Recreates the activity, as a rotation does, keeping this network, whose held replies then come. */
    static void rotate(AppRun app, Net net) {
        // Recreates the activity. Globals.netServices is pointed at this Net again so that
        // requests from the new activity use it, and release() then posts the held replies.
        app.controller.recreate();
        if (net != null) {
            Globals.netServices = net;
            net.release();
        }
        // One second of looper time runs the posted replies and any short delayed tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void cardsStayListedWhenARefreshFindsNoRound() {
        AppRun app = new AppRun();
        app.loggedIn(SELLER);
        buyCurrentRound(app, "1");
        // The round label as it read while the sale's round was loaded.
        String round = ((TextView) app.screen().findViewById(R.id.textView27)).getText().toString();
        // From now on the round refresh fails.
        new Net(app).answer("getRoundInfo.php", false, -1, "no network");
        ticket(app);
        TextView label = app.screen().findViewById(R.id.textView27);
        // The label changes to "no rounds" only after a refresh has run with the failing answer.
        app.until("no round", () -> app.activity.getString(R.string.sem_rodadas).equals(label.getText().toString()));
        ListView cards = app.screen().findViewById(R.id.lvCards);
        View row = cards.getAdapter().getView(0, null, cards);
        // The first listed card keeps its round: if the label had read "X 100", the row must show
        // "100".
        assertTrue(round, round.endsWith(" " + ((TextView) row.findViewById(R.id.tvRound)).getText()));
    }

    @Test
    public void pollingGoesOnAfterASaleReplyCancelsAPollInFlight() {
        AppRun app = new AppRun();
        app.loggedIn(SELLER);
        float before = money(Globals.loginStatus.tvBalance.getText().toString());
        chooseFutureRound(app, 0, "1");
        // the poll falls due: it goes out right behind the sale, whose reply cancels it in flight
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // confirm is posted and not called, so it runs on the next looper pass together with the
        // poll that has fallen due, and the sale's reply can then cancel that poll in flight.
        new Handler(Looper.getMainLooper()).post(SalesTest::confirm);
        ticket(app);
        closeTicket(app);
        // a change on the server that only the polling brings: a current-round sale
        buyCurrentRound(app, "1");
        ticket(app);
        // Ten more seconds let the next poll go out and bring the balance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // 4,5 is the future-round card (2,00, half the 4 taken for two) plus the current-round
        // card (2,50, a third of 7,50).
        app.until("polled balance", () -> Math.abs(money(Globals.loginStatus.tvBalance.getText().toString()) - (before - 4.5f)) < 0.001);
    }

    @Test
    public void reprintOfADiscountedSaleShowsTheDiscountedTotal() {
        AppRun app = new AppRun();
        app.loggedIn(SELLER);
        chooseFutureRound(app, 1, "5"); // round 103: 1,50 a card, 10 % off from 5 cards
        confirm();
        ticket(app);
        closeTicket(app);
        app.menu(R.id.funcLastTicket);
        String preview = ((TextView) ticket(app).findViewById(R.id.textView101)).getText().toString();
        // Five cards at 1,50 make 7,50; with 10 % off that is 6,75, formatted as the app formats
        // currency.
        assertTrue(preview, preview.contains(app.activity.getString(R.string.valor_total_desconto) + ": " + Globals.floatToCurrencyString(6.75f, true)));
    }

    @Test
    public void reprintPrintsTheLastSaleMarked() {
        AppRun app = new AppRun();
        app.loggedIn(SELLER);
        // A fresh app has no saved ticket, so a reprint first gives the "no ticket saved" alert.
        app.menu(R.id.funcLastTicket);
        assertEquals(app.activity.getString(R.string.nenhum_bilhete_salvo), AppRun.alert());
        app.answerAlert(DialogInterface.BUTTON_POSITIVE);
        app.bluetoothPrinter("MPT-II");
        buyCurrentRound(app, "1");
        String sold = ((TextView) ticket(app).findViewById(R.id.textView101)).getText().toString();
        // The four characters after the code label.
        String code = after(sold, app.activity.getString(R.string.codigo) + ": ", 4);
        closeTicket(app);
        app.menu(R.id.funcLastTicket);
        View ticket = ticket(app);
        String preview = ((TextView) ticket.findViewById(R.id.textView101)).getText().toString();
        // The reprint preview is marked as a reprint and has the sold ticket's code.
        assertTrue(preview, preview.contains(app.activity.getString(R.string._reimpress_o)) && preview.contains(code));
        AppRun.click(ticket, R.id.button47);
        String printed = app.printed();
        assertTrue(printed, printed.contains("REIMPRESSAO") && printed.contains(code));
    }

    @Test
    public void payingAPrizedTicketShowsItsPrizes() {
        AppRun app = new AppRun();
        app.loggedIn(SELLER);
        app.menu(R.id.funcPayTicket);
        AppRun.type(app.screen(), R.id.editText1, "99");
        AppRun.type(app.screen(), R.id.editText2, "PG7Q");
        AppRun.click(app.screen(), R.id.button1);
        // Paying shows an alert that starts with BILHETE PAGO and a line break, followed by the
        // prizes and a total.
        app.until("paid", () -> AppRun.alert() != null && AppRun.alert().startsWith("BILHETE PAGO\n"));
        assertTrue(AppRun.alert(), AppRun.alert().contains(app.activity.getString(R.string.bingo)) && AppRun.alert().contains("TOTAL: "));
    }

    @Test
    public void cancellingATypedTicketPrintsTheReceipt() {
        AppRun app = new AppRun();
        app.loggedIn(SELLER);
        app.bluetoothPrinter("MPT-II");
        buyCurrentRound(app, "1");
        String sold = ((TextView) ticket(app).findViewById(R.id.textView101)).getText().toString();
        closeTicket(app);
        app.menu(R.id.funcCancelTicket);
        // The code's four characters and, below, the round's three are cut from the sold ticket's
        // text.
        String code = after(sold, app.activity.getString(R.string.codigo) + ": ", 4);
        AppRun.type(app.screen(), R.id.editText1, after(sold, app.activity.getString(R.string.rodada) + ": ", 3));
        AppRun.type(app.screen(), R.id.editText2, code);
        AppRun.click(app.screen(), R.id.button1);
        String printed = app.printed();
        // The cancel receipt is printed with the ticket's code.
        assertTrue(printed, printed.contains("COMPROVANTE DE CANCELAMENTO") && printed.contains("Codigo: " + code));
        // the message stays under the printing progress dialog
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && d.isShowing()
                && app.activity.getString(R.string.bilhete_cancelado).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
    }

    @Test
    public void scannedQrCodePaysItsTicket() {
        AppRun app = new AppRun();
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        app.loggedIn(SELLER);
        TicketInfo sold = new TicketInfo(); // the stand-in's prized ticket of round 100, as PrinterAgent prints its QR code
        sold.RoundId = 100;
        sold.Code = "PH8R3M4Y";
        sold.AgentName = SELLER;
        sold.Cards = new ArrayList<>();
        Bitmap qr = null;
        // Builds the ticket document at width 384, reads its private Lines by reflection and
        // renders the QR code line as a 300×300 bitmap.
        for (PrintDocumentLine line : ReflectionHelpers.<List<PrintDocumentLine>>getField(PrinterAgent.printTicket(app.activity, sold, 384), "Lines"))
            if (line.Content instanceof QRCodeData) qr = ((QRCodeData) line.Content).encodeAsBitmap(300, 300);
        app.menu(R.id.funcPayTicket);
        AppRun.click(app.screen(), R.id.imageButton1);
        // The first scan press asks for the camera permission.
        assertEquals(Manifest.permission.CAMERA, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant goes to the activity by hand, with request code 1, as the permission dialog
        // would send it.
        app.activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The camera preview added to frameLayout1 as its first child.
        View preview = ((ViewGroup) app.screen().findViewById(R.id.frameLayout1)).getChildAt(0);
        ((ReadySurface) Shadow.extract(preview)).holder.emitSurfaceChanged(PixelFormat.OPAQUE, 640, 480);
        // NV21 holds 640×480 luma bytes and then half as many chroma bytes: 307200 + 153600 =
        // 460800.
        byte[] frame = new byte[640 * 480 * 3 / 2]; // NV21, the QR code in its grey plane
        // 255 in the luma plane is white, so only the QR code's black modules stand out.
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < qr.getHeight(); y++)
            for (int x = 0; x < qr.getWidth(); x++)
                if (qr.getPixel(x, y) == Color.BLACK) frame[(y + 90) * 640 + x + 170] = 0;
        // Hands the frame to the preview callback the app set on the opened camera.
        shadowOf(LastCamera.opened).invokePreviewCallback(frame);
        app.until("paid", () -> AppRun.alert() != null && AppRun.alert().startsWith("BILHETE PAGO\n"));
    }

    @Test
    public void cameraInUseIsTriedAgainOnTheNextScan() {
        AppRun app = new AppRun();
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app.loggedIn(SELLER);
        app.menu(R.id.funcPayTicket);
        ViewGroup frame = app.screen().findViewById(R.id.frameLayout1);
        // open() throws while this is set; finally clears it, because the static outlives the
        // test.
        LastCamera.inUse = true;
        try {
            AppRun.click(app.screen(), R.id.imageButton1);
            // The failed open adds no preview.
            assertEquals(0, frame.getChildCount());
        } finally {
            LastCamera.inUse = false;
        }
        AppRun.click(app.screen(), R.id.imageButton1); // back to the keyboard
        AppRun.click(app.screen(), R.id.imageButton1);
        // The next scan opens the camera and adds its preview.
        assertEquals(1, frame.getChildCount());
    }

    @Test
    public void cameraOpensOnlyInScannerMode() {
        AppRun app = new AppRun();
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        app.loggedIn(SELLER);
        app.menu(R.id.funcCancelTicket);
        AppRun.click(app.screen(), R.id.imageButton1);
        // Empty arrays are what a dismissed request returns; the screen stays on the keyboard with
        // its button.
        app.activity.onRequestPermissionsResult(1, new String[0], new int[0]); // the permission request dismissed
        assertEquals(View.VISIBLE, app.screen().findViewById(R.id.button1).getVisibility());
        app.activity.onBackPressed();
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        for (int function : new int[] {R.id.funcPayTicket, R.id.funcCancelTicket}) {
            app.menu(function);
            AppRun.click(app.screen(), R.id.imageButton1); // scanner
            AppRun.click(app.screen(), R.id.imageButton1); // keyboard again
            // Pausing and resuming in keyboard mode must leave the last opened camera released and
            // not reopened.
            app.controller.pause().resume();
            assertTrue(shadowOf(LastCamera.opened).isReleased());
            app.activity.onBackPressed();
        }
    }

    @Test
    public void leavingPayOrCancelBeforeTheReply() {
        AppRun app = new AppRun();
        app.loggedIn(SELLER);
        // Taken before either request is sent; the test waits for both replies after both screens
        // are gone.
        BooleanSupplier pay = AppRun.requestDone("payTicket.php"), cancel = AppRun.requestDone("cancelTicket.php");
        for (int function : new int[] {R.id.funcPayTicket, R.id.funcCancelTicket}) {
            app.menu(function);
            AppRun.type(app.screen(), R.id.editText1, "99");
            AppRun.type(app.screen(), R.id.editText2, "XXXX"); // no such ticket
            AppRun.click(app.screen(), R.id.button1);
            app.activity.onBackPressed(); // the screen is left before the reply
        }
        app.until("both replies", () -> pay.getAsBoolean() && cancel.getAsBoolean());
    }

    @Test
    public void emptyRoundAndCodeAreAskedFor() {
        AppRun app = new AppRun();
        app.loggedIn(SELLER);
        app.menu(R.id.funcPayTicket);
        AppRun.click(app.screen(), R.id.button1);
        // Pressing with no round asks for the round first.
        assertEquals(app.activity.getString(R.string.digite_o_n_mero_da_rodada), AppRun.alert());
        app.answerAlert(DialogInterface.BUTTON_POSITIVE);
        AppRun.type(app.screen(), R.id.editText1, "99");
        AppRun.click(app.screen(), R.id.button1);
        // With a round but no code, the code is asked for.
        assertEquals(app.activity.getString(R.string.digite_o_c_digo_de_verifica_o), AppRun.alert());
    }

    /** Closes the ticket (its Exit button works after 3 s) and goes back to the menu. */
    static void closeTicket(AppRun app) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // button49 is the ticket dialog's Exit button.
        AppRun.click(app.dialogView("print_ticket"), R.id.button49);
        app.activity.onBackPressed();
    }

    static String after(String text, String label, int length) {
        // Takes the text after the first occurrence of the label and keeps its first length
        // characters: "Codigo: AB12 ..." with length 4 gives "AB12".
        return text.substring(text.indexOf(label) + label.length()).substring(0, length);
    }

    static float money(String text) {
        // Keeps only digits, commas and minus signs and turns the comma into a point: "R$
        // 1.234,50" becomes "1234,50" and then 1234.5.
        return Float.parseFloat(text.replaceAll("[^0-9,-]", "").replace(',', '.'));
    }

    /** Opens the sale screen, asks for the cards and confirms buyer Ana Maria, 11999990000. */
    static void buyCurrentRound(AppRun app, String quantity) {
        app.menu(R.id.funcJogo);
        View round = app.screen();
        // The quantity button appears only once the current round has loaded.
        app.until("round", () -> round.findViewById(R.id.btQuantity).getVisibility() == View.VISIBLE);
        AppRun.click(round, R.id.btQuantity);
        app.until("quantity", () -> app.dialogView("fragment_qtty") != null);
        AppRun.type(app.dialogView("fragment_qtty"), R.id.editTextNumber5, quantity);
        AppRun.click(app.dialogView("fragment_qtty"), R.id.button59);
        // The name and phone form comes after the quantity is confirmed.
        app.until("name and phone", () -> ShadowDialog.getLatestDialog().findViewById(R.id.editText1) != null);
        Dialog form = ShadowDialog.getLatestDialog();
        ((TextView) form.findViewById(R.id.editText1)).setText("Ana Maria");
        ((TextView) form.findViewById(R.id.editText2)).setText("11999990000");
        // button1 accepts the form; confirm() then answers the final yes/no dialog.
        assertTrue(form.findViewById(R.id.button1).performClick());
        confirm();
    }

    /** Opens the future rounds, picks the one at this position and asks for the cards for buyer Bia. */
    static void chooseFutureRound(AppRun app, int position, String quantity) {
        app.menu(R.id.funcFutureRound);
        chooseRound(app, position, quantity);
    }

    /** On the future-round screen shown, picks the round at this position and asks for the cards for buyer Bia. */
    static void chooseRound(AppRun app, int position, String quantity) {
        // The future-round screen lists rounds in a view with the lvCards id.
        ListView rounds = app.screen().findViewById(R.id.lvCards);
        app.until("future rounds", () -> rounds.getAdapter().getCount() > position);
        // Clicks through the list with a view from its own adapter, since the list may not be laid
        // out under Robolectric.
        rounds.performItemClick(rounds.getAdapter().getView(position, null, rounds), position, position);
        AppRun.type(app.screen(), R.id.editTextNumber, quantity);
        AppRun.type(app.screen(), R.id.editTextTextPersonName9, "Bia");
        AppRun.click(app.screen(), R.id.button41);
    }

    static void confirm() {
        // Presses yes on whatever dialog was shown last; it fails if that button has no listener.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick());
    }

    /** The ticket dialog once its preview is rendered. */
    static View ticket(AppRun app) {
        // The dialog alone is not enough: the preview text is filled afterwards.
        app.until("ticket preview", () -> app.dialogView("print_ticket") != null
                && ((TextView) app.dialogView("print_ticket").findViewById(R.id.textView101)).length() > 0);
        return app.dialogView("print_ticket");
    }

    /** The app's network, but a service given an answer gets it; a held service's replies wait for release. */
    static class Net extends NetServices {
        /**
         * Canned replies keyed by service name, looked up on each request.
         */
        final Map<String, ResponseObject> answers = new HashMap<>();
        /**
         * Services whose replies are queued instead of delivered.
         */
        final List<String> holding = new ArrayList<>();
        /**
         * Queued deliveries, run by release().
         */
        final List<Runnable> held = new ArrayList<>();

        Net(AppRun app) {
            super(app.activity);
            // Each new Net replaces the previous one for the whole app.
            Globals.netServices = this;
        }

        void answer(String service, boolean success, int error, Object data) {
            answers.put(service, new ResponseObject(success, error, data));
        }

        @Override
        public StringRequest get(String service, Map<String, String> params, MyResponse response) {
            // A canned answer wins; otherwise the real request is made with its reply routed
            // through later() so that it can be held.
            return answers.containsKey(service) ? reply(service, response) : super.get(service, params, later(service, response));
        }

        @Override
        public StringRequest getRaw(String service, Map<String, String> params, MyResponse response) {
            return answers.containsKey(service) ? reply(service, response) : super.getRaw(service, params, later(service, response));
        }

        StringRequest reply(String service, MyResponse response) {
            // A request that is never queued, with no-op listeners, returned only so that the
            // caller can cancel it.
            StringRequest request = new StringRequest(service, s -> { }, e -> { });
            // The reply is posted so it comes after the caller returns, as a real one would; it
            // still passes through later() and is dropped if the request was cancelled.
            new Handler(Looper.getMainLooper()).post(() -> later(service, r -> { if (!request.isCanceled()) response.run(r); }).run(answers.get(service)));
            return request;
        }

        MyResponse later(String service, MyResponse response) {
            // Holding is checked when the reply comes, not when the request is sent, so a service
            // added to holding mid-flight still has its reply queued.
            return r -> { if (holding.contains(service)) held.add(() -> response.run(r)); else response.run(r); };
        }

        void release() {
            // Cleared first, so that replies coming after the release pass straight through.
            holding.clear();
            // Each held reply is posted, not run, so it reaches the app as a normal looper task.
            held.forEach(r -> new Handler(Looper.getMainLooper()).post(r));
            held.clear();
        }
    }

    /** The preview surface is ready, as on a device (Robolectric's holder has none, so no preview would start). */
    @Implements(SurfaceView.class)
    public static class ReadySurface extends ShadowSurfaceView {
        /**
         * Its getSurface returns a Surface made by reflection instead of none, so the app's
         * preview can start.
         */
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return ReflectionHelpers.callConstructor(Surface.class);
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            // Always the same holder, so a test can call emitSurfaceChanged on the one the app
            // registered with.
            return holder;
        }
    }

    /** Keeps the camera the app opened, to hand it frames. */
    @Implements(Camera.class)
    public static class LastCamera extends ShadowCamera {
        /**
         * The last camera opened, read by tests to feed frames or check that it was released.
         */
        static Camera opened;
        /**
         * When set, open() throws.
         */
        static boolean inUse;

        @Implementation
        protected static Camera open() {
            if (inUse) throw new RuntimeException("Fail to connect to camera service");
            // Delegates to ShadowCamera and keeps the result.
            return opened = ShadowCamera.open();
        }
    }
}
