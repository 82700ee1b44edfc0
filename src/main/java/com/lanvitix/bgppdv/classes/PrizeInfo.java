/*
 * Holds one prize record read from JSON. arrayFromJson parses an array and converts each element
 * via fromJson, and getPrizeName maps a prize type to a localized label. Every key that fromJson
 * reads is required.
 */
package com.lanvitix.bgppdv.classes;

import android.content.Context;

import com.lanvitix.bgppdv.Globals;
import com.lanvitix.bgppdv.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrizeInfo {
    public enum PRIZE_TYPE {
        FOUR,
        LINE,
        BINGO,
        JACKPOT,
    }

    public int Id;
    public int RoundId;
    public int CardId;
    public int AgentId;
    public PRIZE_TYPE PrizeType;
    public float Value;
    public boolean Paid;
    public Calendar Date;
    public Calendar DatePaid;

    public static ArrayList<PrizeInfo> arrayFromJson(String results) throws JSONException {
        ArrayList<PrizeInfo> array = new ArrayList<>();

        JSONArray jarray = new JSONArray(results);

        // An element that throws JSONException is logged and skipped. Other exceptions from
        // fromJson, such as an out-of-range "tipo", escape the loop and abort the whole array.
        for (int c = 0; c < jarray.length(); c++) {
            try {
                JSONObject jobj = new JSONObject(jarray.getString(c));
                PrizeInfo prizeInfo = PrizeInfo.fromJson(jobj);

                array.add(prizeInfo);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return array;
    }

    public static PrizeInfo fromJson(JSONObject jobj) throws JSONException {
        PrizeInfo prizeInfo = new PrizeInfo();

        prizeInfo.Id = jobj.getInt("id");

        prizeInfo.Date = Globals.mysqlDateToCalendar(jobj.getString("datahora"));
        prizeInfo.DatePaid = Globals.mysqlDateToCalendar(jobj.getString("date_paid"));

        prizeInfo.RoundId = jobj.getInt("rodada");
        prizeInfo.CardId = jobj.getInt("cartela");

        prizeInfo.AgentId = jobj.getInt("local");

        // "tipo" is an ordinal: 0 is FOUR, 1 LINE, 2 BINGO and 3 JACKPOT. Any other value throws
        // ArrayIndexOutOfBoundsException, and reordering the enum changes this mapping.
        prizeInfo.PrizeType = PRIZE_TYPE.values()[jobj.getInt("tipo")];

        prizeInfo.Value = (float) jobj.getDouble("valor");

        // Only 1 means paid; 0 or any other integer leaves Paid false.
        prizeInfo.Paid = jobj.getInt("pago") == 1;

        return prizeInfo;
    }

    /**
     * Uses the type passed in, not this object's PrizeType. The trailing empty string is never
     * reached for a non-null type, since every constant has a case.
     */
    public String getPrizeName(Context context, PRIZE_TYPE prizeType) {
        switch (prizeType) {
            case FOUR:
                return context.getString(R.string.quadra);
            case LINE:
                return context.getString(R.string.linha);
            case BINGO:
                return context.getString(R.string.bingo);
            case JACKPOT:
                return context.getString(R.string.acumulado);
        }

        return "";
    }
}
