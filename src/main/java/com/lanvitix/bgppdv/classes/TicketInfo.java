/*
 * Holds one sold ticket (its cards, player, round, dates, prices, agent and codes) and converts it
 * between two wire forms: a pipe-separated reply read by fromIndexed, and a JSON object read by
 * fromJson and written by toJson. Both parsers fill the fields and then derive DiscountCardPrice
 * from CardPrice and Discount. A ticket built with the plain constructor keeps DiscountCardPrice
 * at 0 until it is set.
 */
package com.lanvitix.bgppdv.classes;

import com.lanvitix.bgppdv.Globals;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketInfo {
    public List<CardInfo> Cards;
    public String PlayerName;
    public String PlayerPhone;
    public int RoundId;
    /**
     * Both dates start at the moment of construction. A reply whose fields do not set them keeps
     * that time rather than null.
     */
    public Calendar DatePlaced = Calendar.getInstance();
    public Calendar RoundDate = Calendar.getInstance();
    public float CardPrice;
    public float DiscountCardPrice;
    public long BuyCode;
    public String Code;
    public int AgentId;
    public String AgentName;
    public int PrintVia = 1;
    /**
     * Whole-number percentage. It stays 0 unless a 15-field indexed reply or a "discount" JSON key
     * supplies it.
     */
    public int Discount = 0;

    /**
     * Expects fields split on '|': field 0 must be "OK" and field 1 "VD", then cards at 5, code at
     * 6, name at 7, phone at 8 and round id at 9. Only the two marker checks throw
     * IndexedObjectException. Other malformed input surfaces as ArrayIndexOutOfBoundsException or
     * NumberFormatException.
     */
    public static TicketInfo fromIndexed(String indexed) throws IndexedObjectException {
        String[] sa = indexed.split("\\|");
        if (!sa[0].equals("OK")) throw new IndexedObjectException("Tente novamente");
        if (!sa[1].equals("VD")) throw new IndexedObjectException("Tente novamente");

        TicketInfo info = new TicketInfo();
        info.Cards = new ArrayList<>();
        // Cards are separated by '!' and the parts of a card by '#': the id, then exactly 15
        // numbers. For example "7#1#2#...#15" gives Id 7 and Numbers 1 to 15. A card with fewer
        // than 16 parts throws.
        String[] cs = sa[5].split("!");
        for (String card_str : cs) {
            String[] csa = card_str.split("#");
            CardInfo card = new CardInfo();
            card.Id = Integer.parseInt(csa[0]);
            card.Numbers = new int[15];
            for (int x = 0; x < 15; x++)
                card.Numbers[x] = Integer.parseInt(csa[x + 1]);

            info.Cards.add(card);
        }

        info.PlayerName = sa[7];
        info.PlayerPhone = sa[8];
        info.RoundId = Integer.parseInt(sa[9]);
        info.Code = sa[6];

        // The field count selects the layout. With 12, sa[10] is parsed as both dates and sa[11]
        // is the price. With 13, the dates are at 10 and 11 and the price at 12. With 14, BuyCode
        // sits at 11, the placed date at 12 and the price at 13. 15 is the same as 14 plus
        // Discount at 14. Any other length leaves CardPrice and BuyCode at 0.
        if (sa.length == 14) {
            info.RoundDate = Globals.mysqlDateToCalendar(sa[10], "dd/MM/yyyy HH:mm");
            info.DatePlaced = Globals.mysqlDateToCalendar(sa[12], "dd/MM/yyyy HH:mm:ss");
            info.CardPrice = Globals.parseFloat(sa[13]);

            info.BuyCode = Long.parseLong(sa[11]);
        } else if (sa.length == 13) {
            info.RoundDate = Globals.mysqlDateToCalendar(sa[10], "dd/MM/yyyy HH:mm");
            info.DatePlaced = Globals.mysqlDateToCalendar(sa[11], "dd/MM/yyyy HH:mm:ss");
            info.CardPrice = Globals.parseFloat(sa[12]);
        } else if (sa.length == 12) {
            info.RoundDate = Globals.mysqlDateToCalendar(sa[10], "dd/MM/yyyy HH:mm");
            info.DatePlaced = Globals.mysqlDateToCalendar(sa[10], "dd/MM/yyyy HH:mm:ss");
            info.CardPrice = Globals.parseFloat(sa[11]);
        }else if (sa.length == 15) {
            info.RoundDate = Globals.mysqlDateToCalendar(sa[10], "dd/MM/yyyy HH:mm");
            info.DatePlaced = Globals.mysqlDateToCalendar(sa[12], "dd/MM/yyyy HH:mm:ss");
            info.CardPrice = Globals.parseFloat(sa[13]);
            info.BuyCode = Long.parseLong(sa[11]);
            info.Discount = Integer.parseInt(sa[14]);
        }
        // Discount is a percentage: price 2.00 with discount 10 gives 2.00 - 0.10 * 2.00 = 1.80;
        // without one, DiscountCardPrice equals CardPrice.
        info.DiscountCardPrice = info.CardPrice - (info.Discount/100F)*info.CardPrice;

        return info;
    }

    /**
     * Every key except "discount" is required, and an absent one throws JSONException. "cards" is
     * read as a string and handed to CardInfo.arrayFromJson. The dates go through the one-argument
     * Globals.mysqlDateToCalendar.
     */
    public static TicketInfo fromJson(String strJson) throws JSONException {

        JSONObject object = new JSONObject(strJson);
        TicketInfo info = new TicketInfo();
        info.Cards = CardInfo.arrayFromJson(object.getString("cards"));
        info.PlayerName = object.getString("player_name");
        info.PlayerPhone = object.getString("player_phone");
        info.RoundId = object.getInt("round_id");
        info.AgentId = object.getInt("agent_id");
        info.AgentName = object.getString("agent_name");
        info.CardPrice = (float) object.getDouble("card_price");
        info.Code = object.getString("code");
        info.RoundDate = Globals.mysqlDateToCalendar(object.getString("round_date"));
        info.DatePlaced = Globals.mysqlDateToCalendar(object.getString("date_placed"));

        info.BuyCode = object.getLong("buy_code");
        // An absent key leaves Discount at its default of 0.
        if(object.has("discount"))
            info.Discount = object.getInt("discount");

        info.DiscountCardPrice = info.CardPrice - (info.Discount/100F)*info.CardPrice;

        return info;
    }

    /**
     * DiscountCardPrice is not written: fromJson computes it from Discount. agent_name comes from
     * the logged-in user rather than AgentName, so Globals.userInfo must be set.
     */
    public String toJson() throws JSONException {
        JSONObject o = new JSONObject();

        o.put("cards", CardInfo.toJsonArray(Cards));
        o.put("agent_name", Globals.userInfo.Username);
        o.put("player_name", PlayerName);
        o.put("player_phone", PlayerPhone);
        o.put("round_id", RoundId);
        o.put("agent_id", AgentId);
        o.put("card_price", CardPrice);
        o.put("code", Code);
        o.put("round_date", Globals.dateToString(RoundDate, "yyyy-MM-dd HH:mm:ss"));
        // Both dates are written with the pattern yyyy-MM-dd HH:mm:ss. Discount is written even
        // when it is 0.
        o.put("date_placed", Globals.dateToString(DatePlaced, "yyyy-MM-dd HH:mm:ss"));
        o.put("buy_code", BuyCode);
        o.put("discount", Discount);

        return o.toString();
    }
}
