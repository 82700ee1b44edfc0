/*
 * Holds the logged-in user's identity, balance and per-user permission flags. It is built either
 * from a JSON object by fromJson or from a pipe-separated reply by fromIndexed. The JSON path
 * fills only id, an optional balance and the name, leaving every other field at its declared
 * default. The indexed path fills more fields and reads the trailing flags only when the reply is
 * long enough to hold them.
 */
package com.lanvitix.bgppdv.classes;

import com.lanvitix.bgppdv.Globals;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    public String Username;
    public int Id;
    public float Balance;
    public float maxWin;
    public int GroupId;
    public int PasswordGroupId = -1;
    public int RvId;
    public int BranchId;
    public String TicketHeader;
    public String TicketFooter;
    public int Language;
    public boolean ShowUserBalance = true;
    public CurrencyInfo Currency;
    public int PrizeNameType;
    public float minBet;
    public float maxOddsMultiplier = 100F;
    public float BalanceLimit;
    public float ExtraBalance;
    public String BranchName = "";
    public RegionInfo Region;
    /**
     * Both parsers set this to false, so only instances built some other way keep the default
     * true.
     */
    public boolean IsTestUser = true;
    public int Status = 1;
    /**
     * Stays at Integer.MAX_VALUE unless an indexed reply has 12 or more fields.
     */
    public int PrintCardsLimit = Integer.MAX_VALUE;
    public boolean CanCancel = true;
    public boolean CanPay = false;
    public boolean PrintQrcode = true;
    public boolean disableOnClient = false;
    public boolean disableManualPay = false;

    /**
     * "id" and "nome" are required and throw JSONException when absent. Without "saldo", Balance
     * stays 0.
     */
    public static UserInfo fromJson(JSONObject in) throws JSONException {
        UserInfo info = new UserInfo();
        info.Id = in.getInt("id");
        if (in.has("saldo"))
            info.Balance = (float) in.getDouble("saldo");
        info.Username = in.getString("nome");
        info.IsTestUser = false;
        info.ShowUserBalance = true;

        return info;
    }

    /**
     * Reads fields 1, 3 and 5 to 9 unconditionally and skips 0, 2, 4 and 10. Malformed input
     * surfaces as NumberFormatException or ArrayIndexOutOfBoundsException.
     */
    public static UserInfo fromIndexed(String indexed) throws IndexedObjectException {
        String[] a = indexed.split("\\|");

        UserInfo info = new UserInfo();
        info.Id = Integer.parseInt(a[1]);
        info.Balance = Float.parseFloat(a[3]);
        info.TicketHeader = a[5];
        info.TicketFooter = a[6];
        info.Language = Integer.parseInt(a[7]);
        info.Currency = CurrencyInfo.fromInt(Integer.parseInt(a[8]));
        info.PrizeNameType = Integer.parseInt(a[9]);
        info.ShowUserBalance = true;
        info.IsTestUser = false;
        // A positive RvId is carried over from the current user, so rebuilding the user keeps it.
        // Field 18, read later, overrides it when present.
        if (Globals.userInfo != null && Globals.userInfo.RvId > 0)
            info.RvId = Globals.userInfo.RvId;

        // Each check needs length of at least index plus one. A 13-field reply sets
        // PrintCardsLimit and CanCancel and leaves the later flags at their defaults.
        if (a.length >= 12)
            info.PrintCardsLimit = Integer.parseInt(a[11]);

        if (a.length >= 13)
            info.CanCancel = Integer.parseInt(a[12]) == 1;

        // CanPay is true when field 13 is 0, while the neighbouring flags are true on 1.
        if (a.length >= 14)
            info.CanPay = Integer.parseInt(a[13]) == 0;

        if (a.length >= 15)
            info.ShowUserBalance = Integer.parseInt(a[14]) == 1;

        if (a.length >= 16)
            info.PrintQrcode = Integer.parseInt(a[15]) == 1;

        if (a.length >= 17)
            info.disableOnClient = Integer.parseInt(a[16]) == 1;

        if (a.length >= 18)
            info.disableManualPay = Integer.parseInt(a[17]) == 1;

        if (a.length >= 19)
            info.RvId = Integer.parseInt(a[18]);

        return info;
    }

    /**
     * Parses the text into a JSONObject and delegates to the object overload.
     */
    public static UserInfo fromJson(String strJson) throws JSONException {
        JSONObject in = new JSONObject(strJson);
        return fromJson(in);
    }
}
