/*
 * Builds receipt-style print documents for a point-of-sale app and sends them to the printer
 * driver that the device and the saved settings select. Each report method starts from
 * getDocumentWithHeader and appends text, dividers and QR codes line by line. It then either
 * returns the document to the caller or passes it to print, which resolves the driver through
 * getDriver, appends a version footer, crops flagged lines and hands the document over. getDriver
 * stores its choice in the shared currentDriver field, and renderToBitmap later reads the pixel
 * width from it, so a driver must be resolved before rendering. installPrinter writes the same
 * "printer" preferences that getDriver reads.
 */
package com.lanvitix.bgppdv.printer_agent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.lanvitix.bgppdv.Globals;
import com.lanvitix.bgppdv.NetServices;
import com.lanvitix.bgppdv.R;
import com.lanvitix.bgppdv.classes.BalanceInfo;
import com.lanvitix.bgppdv.classes.CardInfo;
import com.lanvitix.bgppdv.classes.DebtInfo;
import com.lanvitix.bgppdv.classes.FinHistoryItem;
import com.lanvitix.bgppdv.classes.PickInfo;
import com.lanvitix.bgppdv.classes.PickerPicksInfo;
import com.lanvitix.bgppdv.classes.PicksToPickInfo;
import com.lanvitix.bgppdv.classes.RoundInfo;
import com.lanvitix.bgppdv.classes.TicketInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PrinterAgent {

    /**
     * Holds the driver from the latest getDriver call and is overwritten on every lookup,
     * including with null. renderToBitmap takes its pixel width from here, so a lookup that found
     * a driver must happen before any rendering.
     */
    static PrinterDriver currentDriver;

    /**
     * Constructs each built-in driver once, each in its own try block. A missing native library, a
     * failed static initialiser, or a context that is not an Activity (the GPOS800 cast throws
     * ClassCastException) therefore skips only that driver. This method keeps none of the
     * constructed objects.
     */
    public static void init(Context context)
    {
        try{
            new IPosPrinter(context);
        }catch (Exception | ExceptionInInitializerError e){}
        try {
            new Telpo(context);
        }catch (Exception | UnsatisfiedLinkError e){}
        try {
            new GPOS800((Activity) context);
        }catch (Exception e){}
        try {
            new Gertec1(context);
        }catch (Exception e){}

    }

    /**
     * True when getDriver resolves a driver. The lookup has the same side effects as printing: it
     * replaces currentDriver and pushes the saved intensity to the driver.
     */
    public static boolean printerAvailable(Context context)
    {
        return getDriver(context) != null;
    }

    /**
     * Performs a fresh lookup rather than returning the cached currentDriver, so a change saved by
     * installPrinter takes effect here.
     */
    public static PrinterDriver printerDriver(Context context){
        return getDriver(context);
    }

    /**
     * Resolves the driver again for every job, so a printer changed in settings is used at once.
     */
    private static void print (Context context, PrintDocument doc) {
        PrinterDriver driver = getDriver(context);
        // With no driver, shows a short toast and drops the document without printing anything.
        if(driver == null) {
            Toast.makeText(context, context.getString(R.string.erro_ao_acessar_a_impressora_1), Toast.LENGTH_SHORT).show();
            return;
        }
        // Appends the driver tag and app version to the caller's own document object,
        // right-aligned and small, so this becomes the last line sent to the driver.
        doc.addLine(driver.getTag() + " " + Globals.VERSION_NAME, PrintDocumentLine.TEXT_ALIGN.RIGHT, PrintDocumentLine.TEXT_SIZE.SMALL);
        for(int i = 0; i < doc.Lines.size(); i++) {
            PrintDocumentLine line = doc.Lines.get(i);
            // Only plain-text lines flagged with CropToColumns are cut to PrinterDriver.Columns.
            // With 32 columns, a 40-character line keeps its first 32 characters and shorter lines
            // stay unchanged. Dividers, QR codes and bitmaps pass through untouched.
            if (line.Content instanceof String && line.CropToColumns) {
                String content = (String) line.Content;
                doc.Lines.get(i).Content = content.substring(0, Math.min(content.length(), PrinterDriver.Columns));
            }
        }
        driver.printDocument(context, doc);
    }

    /**
     * Reads the "printer" preferences on every call and checks in a fixed order. The disable
     * choice comes first, then drivers that report built-in hardware, then the saved type string,
     * then PagSeguro. GenericDriver is the fallback when nothing else matches. Because the type
     * defaults to "dpp", a device with no saved choice and no detected built-in hardware gets
     * DPP250.
     */
    private static PrinterDriver getDriver(Context context) {
        PrinterDriver driver = null;
        SharedPreferences sharedPreferences = context.getSharedPreferences("printer", Context.MODE_PRIVATE);

        // The type is lowercased here and installPrinter also stores it lowercased, so the string
        // comparisons below see lowercase text; the TH, MH and NP checks uppercase it again before
        // testing the prefix.
        String printerType = sharedPreferences.getString("type", "dpp");
        printerType = printerType.toLowerCase();
        String connectionString = sharedPreferences.getString("connectionString", null);

        // The disable option is recognised by matching the localized R.string.desativar text. The
        // saved value therefore has to equal that resource in the current language, lowercased.
        if(context.getString(R.string.desativar).toLowerCase().equals(printerType)) {
            driver = null;
        }else if (_4G_GC068.Present) {
            driver = new _4G_GC068(context);
        } else if(IPosPrinter.INSTANCE.isPresent()){
            driver = IPosPrinter.INSTANCE;
            // Bitmap support is switched on whenever this driver is chosen.
            IPosPrinter.BitmapSupport = true;
        } else if(Telpo.isPresent) {
            driver = Telpo.INSTANCE;
        } else if(Arny.isPresent()) {
            driver = Arny.getINSTANCE(context);
        } else if(GPOS800.isPresent()) {
            driver = GPOS800.getInstance((Activity)context);
        } else if(Gertec1.isPresent()){
            driver = Gertec1.INSTANCE;
        } else if("bth://null".equals(connectionString)) {
            // Bluetooth printer without a paired device
            driver = null;
        } else if ("innerprinter".equals(printerType)) {
            driver = new SunmiDriver(context);
        } else if ("inner printer".equals(printerType.trim())) {
            driver = new GPOS700(context, connectionString);
        } else if(printerType.contains("dpp")) {
            driver = new DPP250(context, connectionString);
        } else if (printerType.toUpperCase().startsWith("TH")) {
            driver = new TH03085(context, connectionString);
        } else if (printerType.toUpperCase().startsWith("MH")) {
            driver = new MH20935(context, connectionString);
        } else if (printerType.toUpperCase().startsWith("NP")) {
            driver = new MHT5800(context, connectionString);
        } else if(PagSeguro.isPresent()) {
            driver = new PagSeguro(context, connectionString);
        } else {
            driver = new GenericDriver(context, connectionString);
        }

        // The choice is stored even when null, so currentDriver always reflects the most recent
        // lookup.
        currentDriver = driver;
        // Only drivers that report intensity support receive the saved level, which defaults to 4
        // when none was stored.
        if(currentDriver != null && currentDriver.getSuppotsPrinterIntensity()){
            sharedPreferences = context.getSharedPreferences("printer", Context.MODE_PRIVATE);
            currentDriver.setPrinterIntensity(sharedPreferences.getInt("intensity", 4));
        }

        return driver;
    }

    /**
     * Builds the ticket and returns it without printing; the caller sends it, for example through
     * printDocument. info.Code must have at least four characters for the short code line.
     */
    public static PrintDocument printTicket(Activity context, TicketInfo info, int receiptCount) {

        PrintDocument document = getDocumentWithHeader(context);

        document.addLine(new PrintDocumentDivider());

        document.addLine(Globals.userInfo.TicketHeader, PrintDocumentLine.TEXT_ALIGN.CENTER);

        document.addLine("");

        // A PrintVia above 1 adds the R.string._reimpress_o line under the header.
        if(info.PrintVia > 1) {
            document.addLine(context.getString(R.string._reimpress_o), PrintDocumentLine.TEXT_ALIGN.CENTER);
        }

        document.addLine(context.getString(R.string.rodada) + ": " + info.RoundId, PrintDocumentLine.TEXT_ALIGN.LEFT, PrintDocumentLine.TEXT_SIZE.LARGE);
        document.addLine(context.getString(R.string.inicio) + ": " + Globals.dateToString(info.RoundDate, "dd/MM/yyyy HH:mm"));
        document.addLine(context.getString(R.string.local) + ": " + Globals.userInfo.Username);
        document.addLine(context.getString(R.string.nome) + ": " + info.PlayerName);
        document.addLine(context.getString(R.string.telefone) + ": " + info.PlayerPhone);

        document.addLine("");

        // Every card gets its Id heading and a divider. Its numbers are laid out only when the
        // ticket holds no more cards than PrintCardsLimit, so a ticket over the limit lists Ids
        // only.
        for(CardInfo card : info.Cards) {
            // Prints only the first 15 numbers, each zero-padded to two digits (7 becomes "07"),
            // so each card.Numbers needs at least 15 entries.
            String[] cardNumbers = new String[15];
            for(int i = 0; i <cardNumbers.length; i++) {
                cardNumbers[i] =  Globals.leftPadding(String.valueOf(card.Numbers[i]), "0", 2);
            }

            document.addLine("No.: " + card.Id, PrintDocumentLine.TEXT_ALIGN.CENTER, PrintDocumentLine.TEXT_SIZE.LARGE);

            document.addLine(new PrintDocumentDivider());

            if(info.Cards.size() <= Globals.userInfo.PrintCardsLimit) {

                // Lays out three extra-large rows of five numbers, such as "03|17|22|41|58", with
                // a divider after the third row.
                document.addLine(cardNumbers[0] + "|" + cardNumbers[1] + "|" + cardNumbers[2] + "|" + cardNumbers[3] + "|" + cardNumbers[4], PrintDocumentLine.TEXT_ALIGN.CENTER, PrintDocumentLine.TEXT_SIZE.XLARGE);

                document.addLine(cardNumbers[5] + "|" + cardNumbers[6] + "|" + cardNumbers[7] + "|" + cardNumbers[8] + "|" + cardNumbers[9], PrintDocumentLine.TEXT_ALIGN.CENTER, PrintDocumentLine.TEXT_SIZE.XLARGE);

                document.addLine(cardNumbers[10] + "|" + cardNumbers[11] + "|" + cardNumbers[12] + "|" + cardNumbers[13] + "|" + cardNumbers[14], PrintDocumentLine.TEXT_ALIGN.CENTER, PrintDocumentLine.TEXT_SIZE.XLARGE);

                document.addLine(new PrintDocumentDivider());
            }
        }

        document.addLine("");

        document.addLine(context.getString(R.string.total_de_cartelas) + ": " + info.Cards.size());
        document.addLine(context.getString(R.string.valor_unitario) + ": " + Globals.floatToCurrencyString(info.CardPrice, true));
        // The total is the card count times the unit price: 4 cards at 2.50 give 10.00. When
        // Discount is positive, the discounted unit price is multiplied the same way and printed
        // on a second line.
        document.addLine(context.getString(R.string.valor_total) + ": " + Globals.floatToCurrencyString(info.Cards.size() * info.CardPrice, true));
        if(info.Discount > 0) {
            document.addLine(context.getString(R.string.desconto) + ": " + info.Discount + "%");
            document.addLine(context.getString(R.string.valor_total_desconto) + ": " + Globals.floatToCurrencyString(info.Cards.size() * info.DiscountCardPrice, true));
        }

        document.addLine("");

        document.addLine(context.getString(R.string.autenticacao), PrintDocumentLine.TEXT_ALIGN.CENTER);
        document.addLine(info.Code, PrintDocumentLine.TEXT_ALIGN.CENTER);

        // The QR payload comes from getQrCodeData; without PrintQrcode, only the code text
        // identifies the ticket.
        if(Globals.userInfo.PrintQrcode)
            document.addLine(new QRCodeData(getQrCodeData(context, info)), PrintDocumentLine.TEXT_ALIGN.CENTER);

        // Uses the first four characters of the authentication code; a shorter code makes
        // substring throw.
        document.addLine(context.getString(R.string.codigo) + ": " + info.Code.substring(0, 4), PrintDocumentLine.TEXT_ALIGN.CENTER);

        document.addLine(new PrintDocumentDivider());

        document.addLine("");

        // Underscores in the configured footer act as line breaks: "A_B" prints two centred lines,
        // "A" and "B".
        String[] ticketFooterLines = Globals.userInfo.TicketFooter.split("_");
        for(String line : ticketFooterLines)
            document.addLine(line, PrintDocumentLine.TEXT_ALIGN.CENTER);

        document.addLine(new PrintDocumentDivider());

        document.addLine(Globals.dateTimeToString(info.DatePlaced));
        // Trailing blank lines add space after the placing timestamp.
        document.addLine("");
        document.addLine("");
        document.addLine("");
        document.addLine("");
        document.addLine("");

        return document;
    }

    /**
     * Returns the cancellation receipt without printing. The time shown is the last server time
     * converted to local time, not the device clock.
     */
    public static PrintDocument printCancelReceipt(Activity context, TicketInfo info) {
        PrintDocument document = getDocumentWithHeader(context);

        document.addLine(new PrintDocumentDivider());

        document.addLine(context.getString(R.string.comprovante_de_cancelamento), PrintDocumentLine.TEXT_ALIGN.CENTER);

        document.addLine("");

        document.addLine(context.getString(R.string.rodada) + ": " + info.RoundId, PrintDocumentLine.TEXT_ALIGN.LEFT, PrintDocumentLine.TEXT_SIZE.LARGE);
        // Repeats the four-character short code used on the ticket, so both slips can be matched.
        document.addLine(context.getString(R.string.codigo) + ": " + info.Code.substring(0, 4), PrintDocumentLine.TEXT_ALIGN.LEFT, PrintDocumentLine.TEXT_SIZE.LARGE);

        document.addLine(new PrintDocumentDivider());

        document.addLine(Globals.dateTimeToString(Globals.utcToLocal(NetServices.LastServerTime)));

        return document;
    }

    /**
     * Public entry point for documents that the builders return unprinted, such as those from
     * printTicket, printRound and printCounters.
     */
    public static void printDocument(Activity context, PrintDocument document) {
        print(context, document);
    }

    /**
     * Adds four centred lines that frame R.string._sem_valor_ and R.string._em_treinamento_.
     * getDocumentWithHeader already adds this block for test users, so their documents carry it
     * several times.
     */
    private static void addTestUserWarning(Context context, PrintDocument document) {
        document.addLine("*********************", PrintDocumentLine.TEXT_ALIGN.CENTER);
        document.addLine(context.getString(R.string._sem_valor_), PrintDocumentLine.TEXT_ALIGN.CENTER);
        document.addLine(context.getString(R.string._em_treinamento_), PrintDocumentLine.TEXT_ALIGN.CENTER);
        document.addLine("*********************", PrintDocumentLine.TEXT_ALIGN.CENTER);
    }

    /**
     * Prints two copies in one job; the second is marked with R.string.segunda_via and separated
     * by blank lines and a long dashed line. Test users get the warning block around each copy.
     * pick.Picker must be non-null for the username lines.
     */
    public static void printPickReceipt(Activity context, PickInfo pick, boolean collection) {
        PrintDocument document = getDocumentWithHeader(context);
        document.addLine(new PrintDocumentDivider());

        // collection chooses between the R.string.recibo_de_recolha and
        // R.string.recibo_de_pagamento titles; the second copy repeats the same choice.
        document.addLine(collection ? context.getString(R.string.recibo_de_recolha) : context.getString(R.string.recibo_de_pagamento), PrintDocumentLine.TEXT_ALIGN.CENTER);

        if(Globals.userInfo.IsTestUser) addTestUserWarning(context, document);

        document.addLine("--------------------", PrintDocumentLine.TEXT_ALIGN.CENTER);
        document.addLine(context.getString(R.string.id_) + pick.Id);
        document.addLine(context.getString(R.string.agente) + Globals.userInfo.Username);
        document.addLine(context.getString(R.string.recolha_) + pick.Picker.Username);
        document.addLine(context.getString(R.string.data_e_hora_) + " " +  Globals.dateTimeToString(pick.Date));
        document.addLine(context.getString(R.string.valor_) + Globals.floatToCurrencyString(pick.Value, true));
        document.addLine("--------------------", PrintDocumentLine.TEXT_ALIGN.CENTER);
        if(Globals.userInfo.IsTestUser) addTestUserWarning(context, document);

        // Copia
        document.addLine("");
        document.addLine("");
        document.addLine("--------------------------------", PrintDocumentLine.TEXT_ALIGN.CENTER);
        if(Globals.userInfo.IsTestUser) addTestUserWarning(context, document);
        document.addLine("");
        document.addLine("");
        document.addLine("");
        document.addLine("");

        document.addLine(new PrintDocumentDivider());

        document.addLine(collection ? context.getString(R.string.recibo_de_recolha) : context.getString(R.string.recibo_de_pagamento), PrintDocumentLine.TEXT_ALIGN.CENTER);
        document.addLine(context.getString(R.string.segunda_via), PrintDocumentLine.TEXT_ALIGN.CENTER);

        if(Globals.userInfo.IsTestUser) addTestUserWarning(context, document);
        document.addLine("--------------------", PrintDocumentLine.TEXT_ALIGN.CENTER);
        document.addLine(context.getString(R.string.id_) + pick.Id);
        document.addLine(context.getString(R.string.agente) + Globals.userInfo.Username);
        document.addLine(context.getString(R.string.recolha_) + pick.Picker.Username);
        document.addLine(context.getString(R.string.data_e_hora_) + " " + Globals.dateTimeToString(pick.Date));
        document.addLine(context.getString(R.string.valor_) + Globals.floatToCurrencyString(pick.Value, true));
        document.addLine("--------------------", PrintDocumentLine.TEXT_ALIGN.CENTER);
        if(Globals.userInfo.IsTestUser) addTestUserWarning(context, document);

        document.addLine("");
        document.addLine("");
        document.addLine("");
        document.addLine("");
        document.addLine("--------------------------------", PrintDocumentLine.TEXT_ALIGN.CENTER);
        if(Globals.userInfo.IsTestUser) addTestUserWarning(context, document);

        print(context, document);
    }

    /**
     * Element 0 of balances holds the period totals and is always printed, so the list must not be
     * empty. With details set, each later element prints as one day's block.
     */
    public static void printDailyBalance(Activity context, List<BalanceInfo> balances, boolean details) {
        PrintDocument document = getDocumentWithHeader(context);

        document.addLine(new PrintDocumentDivider());

        if(Globals.userInfo.IsTestUser) addTestUserWarning(context, document);

        BalanceInfo totalsBalance = balances.get(0);

        document.addLine(context.getString(R.string.EXTRATO), PrintDocumentLine.TEXT_ALIGN.CENTER);
        document.addLine(context.getString(R.string.AGENTE_) + Globals.userInfo.Username);

        document.addLine(new PrintDocumentDivider());
        // The period runs from the totals entry's FromDate to its ToDate, both printed as
        // dd/MM/yyyy.
        document.addLine("TOTAL " + Globals.dateToString(totalsBalance.FromDate, "dd/MM/yyyy") + " - " + Globals.dateToString(totalsBalance.ToDate , "dd/MM/yyyy"));
        document.addLine(context.getString(R.string.venda_) + Globals.floatToCurrencyString(totalsBalance.Amount));
        document.addLine(context.getString(R.string.premia_o_) + Globals.floatToCurrencyString(totalsBalance.Prize));
        document.addLine(context.getString(R.string.estorno_) + Globals.floatToCurrencyString(totalsBalance.Chargeback));
        document.addLine(context.getString(R.string.comiss_o_) + Globals.floatToCurrencyString(totalsBalance.AmountCom));
        document.addLine(context.getString(R.string.comiss_o_cr_) + Globals.floatToCurrencyString(totalsBalance.CreditsCom));
        document.addLine(context.getString(R.string.estorno_com_) + Globals.floatToCurrencyString(totalsBalance.ComChargeback));
        document.addLine(context.getString(R.string.caixa_) + Globals.floatToCurrencyString(totalsBalance.Provision));
        document.addLine(context.getString(R.string.pagamento_) + Globals.floatToCurrencyString(totalsBalance.ExtraProvision));
        document.addLine(context.getString(R.string.venda_cr_) + Globals.floatToCurrencyString(totalsBalance.CreditsAmount));
        document.addLine(context.getString(R.string.resgate_cr_) + Globals.floatToCurrencyString(totalsBalance.CreditsPaid));
        document.addLine(new PrintDocumentDivider());

        // The loop starts at index 1 so the totals entry is not printed again as a day.
        if(details)
            for(int i = 1; i < balances.size(); i++) {
                BalanceInfo balance = balances.get(i);
                document.addLine(Globals.dateToString(balance.FromDate, "dd/MM/yyyy"));
                // The sign selects the label: a PreDebt of zero or more uses R.string.anterior,
                // and a negative one uses R.string.haver_anterior. The amount is printed with its
                // sign as is. Debt follows the same rule at the end of the block.
                document.addLine((balance.PreDebt >= 0 ? context.getString(R.string.anterior) : context.getString(R.string.haver_anterior)) + ": " + Globals.floatToCurrencyString(balance.PreDebt));
                document.addLine(context.getString(R.string.total_dia_) + Globals.floatToCurrencyString(balance.Amount));
                document.addLine(context.getString(R.string.premia_o_) + Globals.floatToCurrencyString(balance.Prize));
                document.addLine(context.getString(R.string.estorno_) + Globals.floatToCurrencyString(balance.Chargeback));
                document.addLine(context.getString(R.string.comiss_o_) + Globals.floatToCurrencyString(balance.AmountCom));
                document.addLine(context.getString(R.string.comiss_o_cr_) + Globals.floatToCurrencyString(balance.CreditsCom));
                document.addLine(context.getString(R.string.estorno_com_) + Globals.floatToCurrencyString(balance.ComChargeback));
                document.addLine(context.getString(R.string.caixa_) + Globals.floatToCurrencyString(balance.Provision));
                document.addLine(context.getString(R.string.pagamento_) + Globals.floatToCurrencyString(balance.ExtraProvision));
                document.addLine(context.getString(R.string.venda_cr_) + Globals.floatToCurrencyString(balance.CreditsAmount));
                document.addLine(context.getString(R.string.resgate_cr_) + Globals.floatToCurrencyString(balance.CreditsPaid));
                document.addLine((balance.Debt >= 0 ? context.getString(R.string.deve_) : context.getString(R.string.haver_)) + Globals.floatToCurrencyString(balance.Debt));
                document.addLine(new PrintDocumentDivider());
            }

        document.addLine(new PrintDocumentDivider());
        // The print time comes from the totals entry's Date, not from the device clock or the
        // server time.
        document.addLine(Globals.dateTimeToString(balances.get(0).Date));

        if(Globals.userInfo.IsTestUser) addTestUserWarning(context, document);

        print(context, document);
    }

    /**
     * Only dateStart appears in the header. dateEnd is passed through utcToLocal and printed at
     * the bottom as the report time.
     */
    public static void printFinHistory(Activity context, Calendar dateStart,
                                       Calendar dateEnd, ArrayList<FinHistoryItem> history) {
            PrintDocument document = getDocumentWithHeader(context);

            document.addLine(new PrintDocumentDivider());

            if (Globals.userInfo.IsTestUser) addTestUserWarning(context, document);

            document.addLine(context.getString(R.string.relatorio_geral), PrintDocumentLine.TEXT_ALIGN.CENTER);
            document.addLine(Globals.dateToString(dateStart, "dd/MM/yyyy"), PrintDocumentLine.TEXT_ALIGN.CENTER);
            // A null or empty history prints the single R.string.sem_dados_no_per_odo line in
            // place of the entries.
            if (history != null && !history.isEmpty()) {
                document.addLine("--------------------", PrintDocumentLine.TEXT_ALIGN.CENTER);
                for (FinHistoryItem item : history) {
                    // Each entry becomes one line holding the time of day, the description and the
                    // amount, for example "14:05:09 <description> 12.00".
                    String itemStr = DateFormat.format("HH:mm:ss", item.Date) + " " + item.Description + " " + Globals.floatToCurrencyString(item.Amount);
                    document.addLine(itemStr);
                }
            }else {
                document.addLine(context.getString(R.string.sem_dados_no_per_odo));
            }

        if (Globals.userInfo.IsTestUser) addTestUserWarning(context, document);

        document.addLine("--------------------", PrintDocumentLine.TEXT_ALIGN.CENTER);
        document.addLine(Globals.dateTimeToString(Globals.utcToLocal(dateEnd)));

        print(context, document);
    }

    /**
     * Every row is built with justify2Strings, so labels sit on the left and values end at the
     * right edge. The closing timestamp here uses the device clock through Calendar.getInstance,
     * while the pick reports use the server time.
     */
    public static void printDebtInfo(Context context, DebtInfo info) {
        PrintDocument document = getDocumentWithHeader(context);

        document.addLine(new PrintDocumentDivider());

        document.addLine(context.getString(R.string.extrato_di_rio_), PrintDocumentLine.TEXT_ALIGN.CENTER);
        if(Globals.userInfo.IsTestUser) addTestUserWarning(context, document);

        document.addLine(new PrintDocumentDivider());

        document.addLine(justify2Strings(context.getString(R.string.data) + ":", Globals.dateToString(info.ReadDate, "dd/MM/yyyy")));
        document.addLine(justify2Strings(context.getString(R.string.id_revenda) + ":", String.valueOf(Globals.userInfo.Id)));
        document.addLine(justify2Strings(context.getString(R.string.revenda) + ":", Globals.userInfo.Username));
        document.addLine(justify2Strings(context.getString(R.string.supervisor) + ":", String.valueOf(Globals.userInfo.BranchId)));

        document.addLine(new PrintDocumentDivider());

        // A PreDebt of zero or more takes R.string.anterior and a negative one takes
        // R.string.haver_anterior. The closing Debt row picks R.string.deve or R.string.haver the
        // same way.
        document.addLine(justify2Strings(
                (info.PreDebt >= 0 ? context.getString(R.string.anterior) : context.getString(R.string.haver_anterior)) + ":",
                Globals.floatToCurrencyString(info.PreDebt)));
        document.addLine(justify2Strings(context.getString(R.string.total_dia) + ":", Globals.floatToCurrencyString(info.Amount)));
        document.addLine(justify2Strings(context.getString(R.string.comiss_o) + ":", Globals.floatToCurrencyString(info.AmountCom)));
        document.addLine(justify2Strings(context.getString(R.string.premios) + ":", Globals.floatToCurrencyString(info.Prize)));
        document.addLine(justify2Strings(context.getString(R.string.caixa) + ":", Globals.floatToCurrencyString(info.Provision)));
        document.addLine(justify2Strings(context.getString(R.string.pagamento) + ":", Globals.floatToCurrencyString(info.ExtraProvision)));
        document.addLine(justify2Strings(context.getString(R.string.estorno) + ":", Globals.floatToCurrencyString(info.Chargeback)));

        document.addLine(justify2Strings(
                (info.Debt >= 0 ? context.getString(R.string.deve) : context.getString(R.string.haver)) + ":",
                Globals.floatToCurrencyString(info.Debt)));

        document.addLine(new PrintDocumentDivider());

        if(Globals.userInfo.IsTestUser) addTestUserWarning(context, document);

        document.addLine(Globals.dateTimeToString(Calendar.getInstance()), PrintDocumentLine.TEXT_ALIGN.CENTER);

        print(context, document);
    }

    /**
     * Lists each pick with its zero-padded Id, time and agent name on the left and its value on
     * the right, then prints the sum and the number of picks.
     */
    public static void printPickerPicks(Context context, PickerPicksInfo info) {
        PrintDocument document = getDocumentWithHeader(context);

        document.addLine(new PrintDocumentDivider());

        document.addLine(context.getString(R.string.fita_de_caixa), PrintDocumentLine.TEXT_ALIGN.CENTER);

        document.addLine(new PrintDocumentDivider());

        document.addLine(justify2Strings(context.getString(R.string.data) + ":", Globals.dateToString(info.BaseDate, "dd/MM/yyyy")));
        document.addLine(justify2Strings(context.getString(R.string.id_recolha) + ":", String.valueOf(info.PickerId)));
        if(info.PickerName != null) document.addLine(justify2Strings(context.getString(R.string.recolha) + ":", info.PickerName));

        document.addLine(new PrintDocumentDivider());

        // A null or empty list prints R.string.sem_registros. The total then stays 0 and the count
        // prints as 0.
        if(info.Picks == null || info.Picks.isEmpty()) {
            document.addLine(context.getString(R.string.sem_registros), PrintDocumentLine.TEXT_ALIGN.CENTER);
        }

        float total = 0;
        if(info.Picks != null) {
            for(PickInfo pi : info.Picks){
                // Locale.US keeps %04d in ASCII digits, so Id 7 becomes "0007" whatever the device
                // language.
                document.addLine(justify2Strings(String.format(
                        Locale.US,
                        "%04d %s %s", pi.Id, Globals.dateToString(pi.Date, "HH:mm"), pi.AgentName),
                        Globals.floatToCurrencyString(pi.Value, true)));
                // Sums the picks as a float: values 10.00 and 2.50 give a total of 12.50.
                total += pi.Value;
            }
        }

        document.addLine(new PrintDocumentDivider());

        document.addLine(justify2Strings(context.getString(R.string.total), Globals.floatToCurrencyString(total, true)));
        // The count is the number of pick entries, with a null list counted as 0 so no exception
        // is thrown.
        document.addLine(justify2Strings(context.getString(R.string.visitas), String.valueOf(info.Picks == null ? 0 : info.Picks.size())));

        document.addLine(new PrintDocumentDivider());

        document.addLine(Globals.dateTimeToString(Globals.utcToLocal(NetServices.LastServerTime)), PrintDocumentLine.TEXT_ALIGN.CENTER);

        print(context, document);
    }

    /**
     * Uses the same layout and empty-list handling as printPickerPicks, but each row shows only
     * the agent name and the value.
     */
    public static void printPicksToPick(Context context, PicksToPickInfo info) {
        PrintDocument document = getDocumentWithHeader(context);

        document.addLine(new PrintDocumentDivider());

        document.addLine(context.getString(R.string.fita_de_pr_caixa), PrintDocumentLine.TEXT_ALIGN.CENTER);

        document.addLine(new PrintDocumentDivider());

        document.addLine(justify2Strings(context.getString(R.string.data) + ":", Globals.dateToString(info.BaseDate, "dd/MM/yyyy")));
        document.addLine(justify2Strings(context.getString(R.string.id_recolha) + ":", String.valueOf(info.PickerId)));
        if(info.PickerName != null) document.addLine(justify2Strings(context.getString(R.string.recolha) + ":", info.PickerName));

        document.addLine(new PrintDocumentDivider());

        if(info.Picks == null || info.Picks.isEmpty()) {
            document.addLine(context.getString(R.string.sem_registros), PrintDocumentLine.TEXT_ALIGN.CENTER);
        }

        float total = 0;
        if(info.Picks != null) {
            for(PickInfo pi : info.Picks){
                document.addLine(justify2Strings(pi.AgentName, Globals.floatToCurrencyString(pi.Value, true)));
                total += pi.Value;
            }
        }

        document.addLine(new PrintDocumentDivider());

        document.addLine(justify2Strings(context.getString(R.string.total), Globals.floatToCurrencyString(total, true)));
        document.addLine(justify2Strings(context.getString(R.string.visitas), String.valueOf(info.Picks == null ? 0 : info.Picks.size())));

        document.addLine(new PrintDocumentDivider());

        document.addLine(Globals.dateTimeToString(Globals.utcToLocal(NetServices.LastServerTime)), PrintDocumentLine.TEXT_ALIGN.CENTER);

        print(context, document);
    }

    /**
     * Returns the round document without printing. When Numbers is null, only R.string.sem_rodada
     * follows the prize block. Otherwise the drawn numbers, the caller's cards and the winners
     * follow, and WinnerCards must then be non-null.
     */
    public static PrintDocument printRound(Context context, RoundInfo info) {
        PrintDocument document = getDocumentWithHeader(context);

        document.addLine(new PrintDocumentDivider());

        document.addLine(context.getString(R.string.RODADA_) + info.Id + " - " + Globals.dateToString(info.DtInicio, "dd/MM/yyyy HH:mm"), PrintDocumentLine.TEXT_ALIGN.CENTER);

        document.addLine(new PrintDocumentDivider());

        document.addLine(context.getString(R.string.valor) + "    : " + Globals.floatToCurrencyString(info.CardPrice));
        document.addLine(context.getString(R.string.premio1) + " : " + Globals.floatToCurrencyString(info.Prize1Value));
        document.addLine(context.getString(R.string.premio2) + " : " + Globals.floatToCurrencyString(info.Prize2Value));
        document.addLine(context.getString(R.string.premio3) + " : " + Globals.floatToCurrencyString(info.Prize3Value));
        // The jackpot line appears only for a positive Jackpot.
        if(info.Jackpot > 0) document.addLine(context.getString(R.string.acumulado) + ": " + Globals.floatToCurrencyString(info.Jackpot));

        document.addLine(new PrintDocumentDivider());

        document.addLine("");

        if(info.Numbers == null) {
            document.addLine(context.getString(R.string.sem_rodada));
        }
        else
        {
            document.addLine(context.getString(R.string.n_meros_));

            // Each number is appended as "NN - " (five characters). A row is flushed before the
            // next number once it is longer than Columns − 4. With 32 columns the limit is 28, so
            // a row is flushed at 30 characters, which is six numbers per line.
            String row = "";
            for(int i = 0; i < info.Numbers.size(); i++) {
                if(row.length() > PrinterDriver.Columns - 4) {
                    // Flushed rows are trimmed but keep their trailing "-". If the flush comes
                    // right before the final number, the last two characters are also cut, so "01
                    // - 02 - " becomes "01 - 02".
                    row = row.trim();
                    if(i == info.Numbers.size() - 1) {
                        row = row.substring(0, row.length() - 2);
                    }
                    document.addLine(row);
                    row = "";
                }

                row += Globals.leftPadding(String.valueOf(info.Numbers.get(i)), "0", 2) + " - ";
            }

            // The leftover row always ends in " - ", which is removed here: "45 - 46 - " becomes
            // "45 - 46". An empty Numbers list leaves row empty, so no number line is printed.
            if(!row.isEmpty())
                document.addLine(row.substring(0, row.length() - 2).trim());

            document.addLine(new PrintDocumentDivider());

            document.addLine("");

            if (info.MyCards != null) {
                // Each card prints as three rows of five zero-padded numbers joined by "|", with
                // the final "|" dropped, so every card needs 15 numbers.
                for (CardInfo card : info.MyCards) {

                    document.addLine(context.getString(R.string.cart_) + card.Id, PrintDocumentLine.TEXT_ALIGN.CENTER);
                    document.addLine("---------------", PrintDocumentLine.TEXT_ALIGN.CENTER);

                    String cartela = "";

                    // one index runs through the three rows of five numbers
                    int ci;

                    for (ci = 0; ci < 5; ci++) {
                        cartela += Globals.leftPadding(String.valueOf((card.Numbers[ci])), "0", 2) + "|";
                    }

                    document.addLine(cartela.substring(0, cartela.length() - 1), PrintDocumentLine.TEXT_ALIGN.CENTER, PrintDocumentLine.TEXT_SIZE.XLARGE);

                    document.addLine("-----------------------------", PrintDocumentLine.TEXT_ALIGN.CENTER);

                    cartela = "";
                    for (; ci < 10; ci++) {
                        cartela += Globals.leftPadding(String.valueOf(card.Numbers[ci]), "0", 2) + "|";
                    }

                    document.addLine(cartela.substring(0, cartela.length() - 1), PrintDocumentLine.TEXT_ALIGN.CENTER, PrintDocumentLine.TEXT_SIZE.XLARGE);

                    document.addLine("-----------------------------", PrintDocumentLine.TEXT_ALIGN.CENTER);

                    cartela = "";
                    for (; ci < 15; ci++) {
                        cartela += Globals.leftPadding(String.valueOf(card.Numbers[ci]), "0", 2) + "|";
                    }

                    document.addLine(cartela.substring(0, cartela.length() - 1), PrintDocumentLine.TEXT_ALIGN.CENTER, PrintDocumentLine.TEXT_SIZE.XLARGE);

                    document.addLine("-----------------------------", PrintDocumentLine.TEXT_ALIGN.CENTER);
                }
            }

            document.addLine(new PrintDocumentDivider());

            document.addLine("");

            document.addLine(context.getString(R.string.GANHADORES));
            // Each winner takes three lines: the card Id, the prize name with the agent name in
            // parentheses, and the prize value.
            for (CardInfo wCard : info.WinnerCards) {
                document.addLine(context.getString(R.string.cart_) + wCard.Id);
                document.addLine(String.format("%s - (%s)", wCard.getFriendlyPrizeName(), wCard.AgentName));
                document.addLine(Globals.floatToCurrencyString(wCard.PrizeValue));
            }
        }

        document.addLine(new PrintDocumentDivider());

        document.addLine(Globals.dateTimeToString(Globals.utcToLocal(NetServices.LastServerTime)), PrintDocumentLine.TEXT_ALIGN.CENTER);

        return document;
    }

    /**
     * Resolves the driver once here to read its intensity; print resolves it again before sending
     * the job.
     */
    public static void printTest(Activity context) {

        PrinterDriver driver = getDriver(context);

        PrintDocument document = getDocumentWithHeader(context);

        document.addLine(new PrintDocumentDivider());
        document.addLine(context.getString(R.string.teste_de_impressora), PrintDocumentLine.TEXT_ALIGN.LEFT);
        document.addLine(context.getString(R.string.teste_de_impressora), PrintDocumentLine.TEXT_ALIGN.CENTER);
        document.addLine(context.getString(R.string.teste_de_impressora), PrintDocumentLine.TEXT_ALIGN.RIGHT);
        if (driver != null) // without one, print says the printer cannot be reached
            document.addLine(context.getString(R.string.intensidade_) + driver.getPrinterIntensity(), PrintDocumentLine.TEXT_ALIGN.CENTER);
        document.addLine(new PrintDocumentDivider());
        document.addLine("");

        print(context, document);
    }

    /**
     * Pads a with spaces on the right to Columns minus the length of b, so b ends at the right
     * edge. With 32 columns, a = "Total" and b = "12.50" (5 characters): a is padded to 27
     * characters and the line is 32 long.
     */
    private static String justify2Strings(String a, String b) {
        return Globals.rightPadding(a, " ", PrinterDriver.Columns - b.length()) + b;
    }

    /**
     * Joins with "|" the server base, package name, version code, agent, ticket code, placing
     * time, round Id and round start. Any item that is not a TicketInfo gives null. The %d fields
     * use the default locale.
     */
    private static String getQrCodeData(Context context, Object item) {
        String r = null;
        if(item instanceof TicketInfo) {
            TicketInfo info = (TicketInfo)item;
            r = String.format("%s|%s|%d|%s|%s|%s|%d|%s",
                    NetServices.SERVER_BASE,
                    context.getPackageName(),
                    Globals.VERSION_CODE,
                    info.AgentName,
                    info.Code,
                    Globals.dateTimeToString(info.DatePlaced),
                    info.RoundId,
                    Globals.dateToString(info.RoundDate, "dd/MM/yyyy HH:mm"));

        }

        return r;
    }

    /**
     * Every document starts with the centred app name, followed by the test-user warning block for
     * test accounts.
     */
    private static PrintDocument getDocumentWithHeader(Context context) {
        PrintDocument document = new PrintDocument();

        document.addLine(context.getResources().getString(R.string.app_name), PrintDocumentLine.TEXT_ALIGN.CENTER);

        if(Globals.userInfo.IsTestUser)
            addTestUserWarning(context, document);

        return document;
    }

    /**
     * Scales both axes by the same factor so the result is width pixels wide with its aspect ratio
     * kept. A 600×300 bitmap resized to 384 uses the factor 0.64 and becomes 384×192.
     */
    private static Bitmap resizeBitmap(Bitmap bitmap, int width) {
        float proportion = width / (float)bitmap.getWidth();
        Matrix matrix = new Matrix();
        matrix.postScale(proportion, proportion);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Returns an unprinted document; entry, exit and dateTime are printed exactly as given,
     * right-justified against their labels.
     */
    public static PrintDocument printCounters(FragmentActivity context, String entry, String exit, String dateTime) {
        PrintDocument document = getDocumentWithHeader(context);

        document.addLine(new PrintDocumentDivider());
        document.addLine(justify2Strings(context.getString(R.string.local), Globals.userInfo.Username));
        document.addLine(justify2Strings(context.getString(R.string.data_e_hora_), dateTime));
        document.addLine(justify2Strings(context.getString(R.string.entrada), entry));
        document.addLine(justify2Strings(context.getString(R.string.saida), exit));
        document.addLine(new PrintDocumentDivider());
        document.addLine(Globals.dateTimeToString(Globals.utcToLocal(NetServices.LastServerTime)), PrintDocumentLine.TEXT_ALIGN.CENTER);

        return document;
    }

    /**
     * Stores the type lowercased to match the lowercase comparisons in getDriver. apply writes in
     * the background, and the next getDriver call picks up the new values.
     */
    public static void installPrinter(Context context, String printerType, String connectionString) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("printer", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("type", printerType.toLowerCase());
        editor.putString("connectionString", connectionString);
        editor.apply();
    }

    /**
     * Draws the document onto a tall canvas as wide as currentDriver's pixel width, then crops it
     * to the height used. currentDriver must have been set by an earlier lookup that found a
     * driver.
     */
    public static Bitmap renderToBitmap(PrintDocument printDocument) {
        int width = currentDriver.getPixelsWith();

        // The 20000-pixel height is a fixed ceiling; anything drawn below it falls outside the
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(width, 20000, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.MONOSPACE);

        Paint paint2 = new Paint();

        // x is set for each line from its alignment: a 5-pixel margin on the left, the middle, or
        // 5 pixels from the right edge.
        int x = 5;
        int y = 0;

        for(PrintDocumentLine docLine : printDocument.Lines) {
            switch (docLine.Alignment) {
                case LEFT:
                    x = 5;
                    paint.setTextAlign(Paint.Align.LEFT);
                    break;
                case CENTER:
                    x = width / 2;
                    paint.setTextAlign(Paint.Align.CENTER);
                    break;
                case RIGHT:
                    x = width - 5;
                    paint.setTextAlign(Paint.Align.RIGHT);
                    break;
            }

            // Sizes are in pixels: SMALL 18, NORMAL 20, LARGE 32 and XLARGE 44.
            switch (docLine.Size) {
                case SMALL:
                    paint.setTextSize(18);
                    break;
                case NORMAL:
                    paint.setTextSize(20);
                    break;
                case LARGE:
                    paint.setTextSize(32);
                    break;
                case XLARGE:
                    paint.setTextSize(44);
                    break;
            }

            if(docLine.Content instanceof String) {
                String text = (String)docLine.Content;

                // Empty text is replaced by a space so that blank lines still advance by a full
                // line height.
                if(text.isEmpty())
                    text = " ";

                Paint.FontMetrics fm = paint.getFontMetrics();
                // Ascent is negative, so descent minus ascent is the full line height. The
                // baseline sits that far below y, and y then moves down by the same amount.
                float len = fm.descent - fm.ascent;
                float defaultLineSpacing = 0;
                canvas.drawText(text, x, y + len, paint);

                y += (int)(len + defaultLineSpacing);
            }
            else if(docLine.Content instanceof PrintDocumentDivider) {
                // The divider spans the width minus the two 5-pixel margins. It is drawn 2 pixels
                // below y, and y advances by only those 2 pixels.
                int dividerLength = width - 5 * 2;
                int offsetY = 2;
                canvas.drawLine(5, y + offsetY, 5 + dividerLength, y+ offsetY, paint);
                y += offsetY;
            }
            else if(docLine.Content instanceof QRCodeData) {
                // QR codes are encoded at 300×300, centred, and y advances by their height.
                Bitmap qrCode = ((QRCodeData)docLine.Content).encodeAsBitmap(300, 300);
                canvas.drawBitmap(qrCode, width / 2 - qrCode.getWidth() / 2, y, paint);
                y += qrCode.getHeight();
            }
            else if(docLine.Content instanceof Bitmap) {
                // Bitmaps are centred at their own size, drawn with a default paint, and y
                // advances by their height.
                Bitmap bitmapFromDocument = (Bitmap)docLine.Content;
                canvas.drawBitmap(bitmapFromDocument, width / 2 - bitmapFromDocument.getWidth() / 2, y, paint2);
                y += bitmapFromDocument.getHeight();
            }
        }

        // When the content ran past the canvas, the full 20000-pixel bitmap is returned uncropped.
        if(y > bitmap.getHeight()) {
            return bitmap;
        }

        // Crops to the height used. An empty document leaves y at 0, which createBitmap rejects.
        // The exception is caught, and the uncropped bitmap is returned.
        try {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, y);
        }catch (Exception e){
            e.printStackTrace();
        }

        return bitmap;
    }
}
