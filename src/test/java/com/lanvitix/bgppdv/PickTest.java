/*
 * Tests the collection screen opened from the menu's funcPick entry, with AppRun.Printer shadowing
 * the Bluetooth device so that printed bytes can be read back through app.printed. openPick logs
 * in with a saved DPP-250 printer and waits for the debt line. collector then logs the collector
 * in through the fragment_login dialog and returns the options dialog's view, so collector can
 * only run after openPick. The tests check the printed debt statement, a collection of 50 that
 * prints two receipts and lowers the debt, the day's sale total, PickDialog's maximum and the
 * pre-cash tape.
 */
package com.lanvitix.bgppdv;

import static com.lanvitix.bgppdv.AppRun.click;
import static com.lanvitix.bgppdv.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Collection (recolha): the agent's debt, the collector's login, the receipt and a collector's tape. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.Printer.class)
public class PickTest {
    /**
     * Typed into the collector login; the server must accept it for collector to reach the options
     * dialog.
     */
    static final String COLLECTOR_PASSWORD = "4321";
    /**
     * Set by openPick or by the test itself, then read by collector and the polling lambdas.
     */
    AppRun app;

    /** Logs in with a Bluetooth printer saved as ScanActivity saves it, opens "recolha" and waits for the debt. */
    View openPick() {
        app = new AppRun();
        app.bluetoothPrinter("DPP-250");
        app.loggedIn();
        app.menu(R.id.funcPick);
        View pick = app.screen();
        // The debt comes from the server, so the screen is polled until a text with the debt
        // prefix shows.
        app.until("debt", () -> AppRun.texts(pick).contains(app.activity.getString(R.string.deve_)));
        return pick;
    }

    /** Collector logs in; the options dialog's view. */
    View collector(View pick) {
        click(pick, R.id.button12);
        app.until("collector login", () -> app.dialogView("fragment_login") != null);
        type(app.dialogView("fragment_login"), R.id.editText2, COLLECTOR_PASSWORD);
        click(app.dialogView("fragment_login"), R.id.button1);
        // The options dialog counts as open once button9 is found in the latest dialog.
        app.until("collector options", () -> ShadowDialog.getLatestDialog().findViewById(R.id.button9) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void debtPrintsAndACollectionPrintsTwoReceiptsAndLowersIt() {
        View pick = openPick();
        click(pick, R.id.button2);
        assertTrue(app.printed().contains(app.activity.getString(R.string.extrato_di_rio_)));

        click(collector(pick), R.id.button9);
        View amount = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Reads the debt that the amount dialog shows, parsed back to a float for the subtraction
        // below.
        float debt = Globals.parseFloat(((TextView) amount.findViewById(R.id.textView1)).getText().toString());
        // The receipt and new debt below expect 50, so typing 5000 stands for 50,00 on this
        // keypad.
        type(amount, R.id.editText1, "5000");
        click(amount, R.id.button1);
        String receipt = app.printed();
        // Splitting on the receipt title with limit -1 keeps trailing empty pieces, so the piece
        // count minus one counts the titles: two copies of the receipt.
        assertEquals(2, receipt.split(app.activity.getString(R.string.recibo_de_recolha), -1).length - 1);
        assertTrue(receipt.contains("Recolhedor") && receipt.contains(Globals.floatToCurrencyString(50f, true)));
        // The debt expected after collecting 50, formatted the way the screen formats it.
        String newDebt = app.activity.getString(R.string.deve_) + Globals.floatToCurrencyString(debt - 50);
        app.until("new debt", () -> AppRun.texts(pick).contains(newDebt));
    }

    @Test
    public void collectionScreenShowsTheDaysSale() {
        app = new AppRun();
        app.loggedIn("recolha"); // sells only here
        ReportsTest.sell(app);
        app.menu(R.id.funcPick);
        // 2.5 is the total that the sale made by ReportsTest.sell is expected to produce.
        String total = app.activity.getString(R.string.total_dia_) + Globals.floatToCurrencyString(2.5f);
        app.until("the day's sale", () -> AppRun.texts(app.screen()).contains(total));
    }

    @Test
    public void anAmountOverTheMaximumShowsItsMessage() {
        app = new AppRun();
        app.loggedIn();
        // FragmentPick's maximum is Float.MAX_VALUE, out of the keypad's reach: the dialog with a lower one
        PickDialog dialog = new PickDialog(app.activity, "recolha", 50f, 0f, 100f, null);
        dialog.show();
        // Against the maximum of 100, the 15000 typed here is 150,00, which is over it.
        type(dialog.view, R.id.editText1, "15000");
        click(dialog.view, R.id.button1);
        // The message shows the maximum with a comma decimal, as 100,00.
        assertEquals("Valor máximo de 100,00", AppRun.alert());
    }

    @Test
    public void preCashTapeListsWhatTheAgentOwes() {
        View pick = openPick();
        // Captures the first non-space run after the debt prefix, which is the amount shown on
        // screen; (?s) lets .* span lines.
        String debt = AppRun.texts(pick).replaceAll("(?s).*" + java.util.regex.Pattern.quote(app.activity.getString(R.string.deve_)) + "(\\S+).*", "$1");
        click(collector(pick), R.id.button7);
        String tape = app.printed();
        assertTrue(tape, tape.contains(app.activity.getString(R.string.fita_de_pr_caixa)) && tape.contains(AppRun.USER));
        // The tape must print that same amount directly after the user's currency code.
        assertTrue(tape, tape.contains(Globals.userInfo.Currency.Code + debt));
    }
}
