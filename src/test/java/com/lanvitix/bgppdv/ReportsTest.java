/*
 * Robolectric tests for the report screens: reviewing a round, the movement listing, the counters
 * and the daily statement. Each report is opened through AppRun's menu, checked on screen and then
 * checked in AppRun's printed output. start() logs in as a user other than SalesTest.SELLER, so
 * sell(), which reuses SalesTest's purchase helpers, changes only this user's totals. The counter
 * and statement tests read an amount, sell one card and read it again, expecting the rise to equal
 * the ticket's total. Every wait goes through app.until on a screen condition, so assertions run
 * only after the asynchronous replies have filled the views.
 */
package com.lanvitix.bgppdv;

import static com.lanvitix.bgppdv.AppRun.click;
import static com.lanvitix.bgppdv.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.lanvitix.bgppdv.classes.IndexedObject;
import com.lanvitix.bgppdv.classes.IndexedObjectException;
import com.lanvitix.bgppdv.classes.RoundInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reports: a round reviewed, the movement, the counters and the daily statement, shown and printed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.Printer.class)
public class ReportsTest {
    /**
     * The running app, built anew by start() in each test; every helper below reads it, so start()
     * has to run first.
     */
    AppRun app;

    /** Logged in with a Bluetooth printer, as a seller of its own so that other tests' sales don't count. */
    void start() {
        app = new AppRun();
        app.bluetoothPrinter("DPP-250");
        app.loggedIn("relatorio");
    }

    /** Sells one card of the current round and goes back to the menu; the ticket's text. */
    static String sell(AppRun app) {
        // Buys one card with SalesTest's helper and reads textView101 only once ticket() has seen
        // the preview rendered; closeTicket then returns to the menu so the caller can open
        // another function.
        SalesTest.buyCurrentRound(app, "1");
        String ticket = ((TextView) SalesTest.ticket(app).findViewById(R.id.textView101)).getText().toString();
        SalesTest.closeTicket(app);
        return ticket;
    }

    /** The amount that follows a label in a text. */
    float after(String text, int label) {
        // The label is quoted so any regex characters in the string resource match literally; \D*
        // skips the colon, spaces and currency sign, and the group takes the number with its
        // separators. For example, "VALOR TOTAL: R$ 1,50" yields "1,50", which goes to
        // Globals.parseFloat. Only the first match is used.
        Matcher m = Pattern.compile(Pattern.quote(app.activity.getString(label)) + "\\D*([\\d.,]+)").matcher(text);
        // The whole text is the failure message, so a missing label shows what was searched.
        assertTrue(text, m.find());
        return Globals.parseFloat(m.group(1));
    }

    /** Picks yesterday as the start and tomorrow as the end, which loads the report. */
    void dates(View screen) {
        // Two passes, with days = -1 and then 1, because the step of 2 skips 0: the first presses
        // button14 and sets yesterday, the second presses button15 and sets tomorrow, so sales
        // made during the test fall inside the range whatever the clock time.
        for (int days = -1; days <= 1; days += 2) {
            click(screen, days < 0 ? R.id.button14 : R.id.button15);
            Dialog picker = ShadowDialog.getLatestDialog();
            Calendar day = Calendar.getInstance();
            // Calendar.add rolls over months and years, so on the first of a month the start is
            // the previous month's last day.
            day.add(Calendar.DATE, days);
            ((DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
            // performClick returns true only when a click listener ran, so a confirm button with
            // no handler fails here.
            assertTrue(picker.findViewById(R.id.button16).performClick());
        }
    }

    /**
     * Fills the round and card fields, presses search and returns the title view; the reply fills
     * that view later, so callers wait on it. Empty strings leave a field blank to reach the
     * validation messages.
     */
    TextView review(String round, String card) {
        View review = app.screen();
        type(review, R.id.editTextNumber2, round);
        type(review, R.id.editTextNumber3, card);
        click(review, R.id.button42);
        return review.findViewById(R.id.textView89);
    }

    @Test
    public void drawnRoundShowsItsWinnersAndACardAndPrints() {
        start();
        app.menu(R.id.funcReviewRound);
        TextView title = review("100", "1001");
        app.until("round", () -> title.getText().toString().equals("RODADA 100"));
        String shown = AppRun.texts(app.screen());
        assertTrue(shown, shown.contains("CARTELA 1001") && shown.contains("PREMIO 3 (vendedor)"));
        click(app.screen(), R.id.button43);
        assertTrue(app.printed().contains("RODADA 100"));
    }

    @Test
    public void badInputsAndAnUnknownRoundShowTheirMessages() {
        start();
        app.menu(R.id.funcReviewRound);
        // With both fields empty, the round check answers first.
        review("", "");
        assertEquals(app.activity.getString(R.string.digite_a_rodada), ShadowToast.getTextOfLatestToast());
        // A valid round with a non-numeric card gets the card message instead.
        review("100", "1x");
        assertEquals(app.activity.getString(R.string.digite_a_cartela_valida), ShadowToast.getTextOfLatestToast());
        // An empty card does not stop the lookup; an unknown round is reported in the title, not
        // in a toast.
        TextView title = review("99999", "");
        app.until("unknown round", () -> title.getText().toString().equals(app.activity.getString(R.string.rodada_nao_existe)));
    }

    @Test
    public void movementRowWithoutAValueAndACardBeforeTheDrawAreShown() {
        start();
        View movt = app.menu(R.id.funcTransactions);
        SalesTest.Net net = new SalesTest.Net(app);
        // A canned movement reply with rows split by "!" and columns by "|"; the second row has a
        // date and a description but no value column, and the screen must still list it.
        net.answer("listaMovtoUsr.php", true, -1, "DATA|DESCRICAO|VALOR!01/05/2024 10:00|Ajuste!TOTAL 0,00");
        dates(movt);
        app.until("movement", () -> AppRun.texts(movt).contains("TOTAL"));
        assertTrue(AppRun.texts(movt).contains("Ajuste"));
        // Back to the menu before the next function is opened.
        app.activity.onBackPressed();
        app.menu(R.id.funcReviewRound);
        // A canned card lookup for round 101 with many empty "@"-separated fields; the card must
        // still be shown.
        net.answer("buscaCartela.php", true, -1, String.join("@", "OK", "2024-05-01 20:00:00", "2.00", "50.00¨20.00", "300.00", "1000.00", "40", "", "", "", "", "",
                "101", "", "", "", "1|5|9|13|17|21|25|29|33|37|41|45|49|53|57"));
        TextView title = review("101", "1001");
        app.until("round", () -> title.getText().toString().equals("RODADA 101"));
        assertTrue(AppRun.texts(app.screen()).contains("CARTELA 1001"));
    }

    @Test
    public void leavingTheMovementOrTheCountersBeforeTheReply() {
        start();
        // Both suppliers are taken before either screen sends its request, and the test ends only
        // when both replies have come, so it fails if a reply reaching a screen that is gone
        // throws.
        BooleanSupplier movement = AppRun.requestDone("listaMovtoUsr.php"), reading = AppRun.requestDone("leiturauser.php");
        dates(app.menu(R.id.funcTransactions));
        app.activity.onBackPressed(); // the screen is left before the reply
        String password = Globals.Password;
        Globals.Password = ""; // the reading is refused
        app.menu(R.id.funcCounters);
        app.activity.onBackPressed();
        // Globals.Password is static and outlives this test, so it is put back for the tests that
        // run later.
        Globals.Password = password;
        app.until("both replies", () -> movement.getAsBoolean() && reading.getAsBoolean());
    }

    @Test
    public void movementListsTheSaleAndPrintsIt() {
        start();
        // Captures the sale code that follows the "codigo" label, which the movement and its
        // printout must both contain.
        Matcher code = Pattern.compile(app.activity.getString(R.string.codigo) + ": (\\w+)").matcher(sell(app));
        assertTrue(code.find());
        View movt = app.menu(R.id.funcTransactions);
        dates(movt);
        app.until("movement", () -> AppRun.texts(movt).contains("TOTAL"));
        assertTrue(AppRun.texts(movt).contains("Venda rodada ") && AppRun.texts(movt).contains(code.group(1)));
        // button2 prints the movement that was listed.
        click(movt, R.id.button2);
        String printed = app.printed();
        assertTrue(printed, printed.contains(app.activity.getString(R.string.relatorio_geral)) && printed.contains(code.group(1)));
    }

    @Test
    public void repliesWithEmptyPiecesParse() throws Exception {
        // An empty reply cannot be turned into COUNTERS and throws.
        assertThrows(IndexedObjectException.class, () -> new IndexedObject("", IndexedObject.OBJECT_TYPE.COUNTERS));
        // A reply with runs of empty "@" fields and a "¨" inside one field still yields AltPrize1.
        assertEquals("QUADRA", RoundInfo.fromRaw("OK@2024-05-01 20:00:00@2,00@40,00¨16,00@240,00@1000@40@@@@@@101@@@@NO@@QUADRA||").AltPrize1);
        // The list form, rows of "|"-separated fields ending in empty pieces, still yields
        // AltPrize1 for its first round.
        assertEquals("QUADRA", RoundInfo.arrayFromRaw("01/05/24 20:00|2,00|40,00|240,00|102|3|x|16,00|0|0|QUADRA||").get(0).AltPrize1);
    }

    /**
     * Opens the counters and waits until textView41 has text; that text is the entry total the
     * test compares.
     */
    String counters() {
        TextView in = app.menu(R.id.funcCounters).findViewById(R.id.textView41);
        app.until("counters", () -> in.length() > 0);
        return in.getText().toString();
    }

    @Test
    public void countersCountTheSaleAndPrint() {
        start();
        // The baseline is read before the sale; going back is needed before sell() can open the
        // sale screen.
        float in = Globals.parseFloat(counters());
        app.activity.onBackPressed();
        float sale = after(sell(app), R.string.valor_total);
        String now = counters();
        // The entry must rise by exactly the ticket total, within 0.001 for float rounding; for
        // example, 10,00 before and a 2,50 sale must show 12,50.
        assertEquals(in + sale, Globals.parseFloat(now), 0.001);
        // The printout must carry the entry label and the same total text shown on screen.
        click(app.screen(), R.id.button35);
        String printed = app.printed();
        assertTrue(printed, printed.contains(app.activity.getString(R.string.entrada)) && printed.contains(now));
    }

    /**
     * Opens the daily balance, picks the range and waits for the EXTRATO heading before returning
     * all the screen's text.
     */
    String statement() {
        View balance = app.menu(R.id.funcDailyBalance);
        dates(balance);
        app.until("statement", () -> AppRun.texts(balance).contains(app.activity.getString(R.string.EXTRATO)));
        return AppRun.texts(balance);
    }

    @Test
    public void dailyStatementCountsTheSaleAndPrintsTheDays() {
        start();
        // Reads the first amount after the sales label.
        float sold = after(statement(), R.string.venda_);
        app.activity.onBackPressed();
        float sale = after(sell(app), R.string.valor_total);
        assertEquals(sold + sale, after(statement(), R.string.venda_), 0.001);
        click(app.screen(), R.id.button2);
        // Printing opens a dialog; button50 in that dialog's window confirms it, and the printout
        // must include the heading and the day total.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.button50);
        String printed = app.printed();
        assertTrue(printed, printed.contains(app.activity.getString(R.string.EXTRATO)) && printed.contains(app.activity.getString(R.string.total_dia_)));
    }
}
