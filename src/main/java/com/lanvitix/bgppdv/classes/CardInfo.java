/*
 * Models a fifteen-number bingo card: parses it from JSON, serializes it back, and fills a card
 * layout with its numbers. fromJson accepts two server shapes, three pipe-separated lines or
 * fifteen numbered keys, and fills the Numbers array in row order. toJson writes only the
 * numbered-key shape, and toJsonArray stores each card as a JSON string, which is the form
 * arrayFromJson reparses element by element. fromJson never sets PrizeType, Price or PrizeValue.
 */
package com.lanvitix.bgppdv.classes;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lanvitix.bgppdv.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardInfo {
    public int Id;
    public String AgentName;
    public PRIZE_TYPE PrizeType;
    public float Price;
    public float PrizeValue;
    /**
     * After fromJson this is always of length 15, with indexes 0–4, 5–9 and 10–14 holding the
     * three rows of five.
     */
    public int[] Numbers;

    /**
     * Each element is taken as text and parsed again into an object, matching toJsonArray, which
     * stores cards as strings. An element that fails to parse is logged and skipped.
     */
    public static List<CardInfo> arrayFromJson(String json) throws JSONException {
        List<CardInfo> retval = new ArrayList<>();
        JSONArray array = new JSONArray(json);

        for (int i = 0; i < array.length(); ++i) {
            try {
                CardInfo item = fromJson(new JSONObject(array.getString(i)));
                retval.add(item);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return retval;
    }

    public static CardInfo fromJson(JSONObject jsonObject) throws JSONException {

        CardInfo retval = new CardInfo();

        // The card number comes from "cartela" when present, otherwise from "id", which must then
        // exist or a JSONException is thrown.
        if(jsonObject.has("cartela"))
            retval.Id = jsonObject.getInt("cartela");
        else
            retval.Id = jsonObject.getInt("id");
        retval.Numbers = new int[15];

        // Each line is split on a literal pipe, escaped because split takes a regex, and its first
        // five fields fill one row. For example, "l1":"3|17|25|48|61" gives Numbers[0..4] = 3, 17,
        // 25, 48, 61. When "l1" exists, "l2" and "l3" must exist too, and a line with fewer than
        // five fields throws ArrayIndexOutOfBoundsException.
        if(jsonObject.has("l1"))
        {
            String[] linha = jsonObject.getString("l1").split("\\|");
            for(int i = 0; i < 5; ++i)
                retval.Numbers[i] = Integer.parseInt(linha[i]);
            linha = jsonObject.getString("l2").split("\\|");
            for(int i = 0; i < 5; ++i)
                retval.Numbers[5+i] = Integer.parseInt(linha[i]);
            linha = jsonObject.getString("l3").split("\\|");
            for(int i = 0; i < 5; ++i)
                retval.Numbers[10+i] = Integer.parseInt(linha[i]);
        }
        // Read after the line form, so when both shapes are present the numbered keys win. When
        // neither is present, all fifteen numbers stay 0.
        if(jsonObject.has("n01"))
        {
            retval.Numbers[0] = jsonObject.getInt("n01");
            retval.Numbers[1] = jsonObject.getInt("n02");
            retval.Numbers[2] = jsonObject.getInt("n03");
            retval.Numbers[3] = jsonObject.getInt("n04");
            retval.Numbers[4] = jsonObject.getInt("n05");
            retval.Numbers[5] = jsonObject.getInt("n06");
            retval.Numbers[6] = jsonObject.getInt("n07");
            retval.Numbers[7] = jsonObject.getInt("n08");
            retval.Numbers[8] = jsonObject.getInt("n09");
            retval.Numbers[9] = jsonObject.getInt("n10");
            retval.Numbers[10] = jsonObject.getInt("n11");
            retval.Numbers[11] = jsonObject.getInt("n12");
            retval.Numbers[12] = jsonObject.getInt("n13");
            retval.Numbers[13] = jsonObject.getInt("n14");
            retval.Numbers[14] = jsonObject.getInt("n15");
        }


        return retval;
    }



    /**
     * Reuses the passed-in view instead of inflating a new one. The round label is cleared on each
     * call, so a reused view shows no leftover text.
     */
    public View getView(Context context, View layout) {

        View retval;
        if(layout != null)
        {
            retval = layout;
        }
        else
        {
            retval = View.inflate(context, R.layout.card, null);
        }

        ((TextView)retval.findViewById(R.id.tvRound)).setText("");
        ((TextView)retval.findViewById(R.id.tvCard)).setText(String.valueOf(Id));
        ((TextView)retval.findViewById(R.id.tvN1)).setText(String.valueOf(Numbers[0]));
        ((TextView)retval.findViewById(R.id.tvN2)).setText(String.valueOf(Numbers[1]));
        ((TextView)retval.findViewById(R.id.tvN3)).setText(String.valueOf(Numbers[2]));
        ((TextView)retval.findViewById(R.id.tvN4)).setText(String.valueOf(Numbers[3]));
        ((TextView)retval.findViewById(R.id.tvN5)).setText(String.valueOf(Numbers[4]));
        ((TextView)retval.findViewById(R.id.tvN6)).setText(String.valueOf(Numbers[5]));
        ((TextView)retval.findViewById(R.id.tvN7)).setText(String.valueOf(Numbers[6]));
        ((TextView)retval.findViewById(R.id.tvN8)).setText(String.valueOf(Numbers[7]));
        ((TextView)retval.findViewById(R.id.tvN9)).setText(String.valueOf(Numbers[8]));
        ((TextView)retval.findViewById(R.id.tvN10)).setText(String.valueOf(Numbers[9]));
        ((TextView)retval.findViewById(R.id.tvN11)).setText(String.valueOf(Numbers[10]));
        ((TextView)retval.findViewById(R.id.tvN12)).setText(String.valueOf(Numbers[11]));
        ((TextView)retval.findViewById(R.id.tvN13)).setText(String.valueOf(Numbers[12]));
        ((TextView)retval.findViewById(R.id.tvN14)).setText(String.valueOf(Numbers[13]));
        ((TextView)retval.findViewById(R.id.tvN15)).setText(String.valueOf(Numbers[14]));

        return retval;
    }


    /**
     * Produces the numbered-key shape that fromJson also accepts, so a card survives a round trip.
     * Price comes out as 0 unless the caller has set it.
     */
    public String toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", Id);
        jsonObject.put("price", Price);
        jsonObject.put("n01", Numbers[0]);
        jsonObject.put("n02", Numbers[1]);
        jsonObject.put("n03", Numbers[2]);
        jsonObject.put("n04", Numbers[3]);
        jsonObject.put("n05", Numbers[4]);
        jsonObject.put("n06", Numbers[5]);
        jsonObject.put("n07", Numbers[6]);
        jsonObject.put("n08", Numbers[7]);
        jsonObject.put("n09", Numbers[8]);
        jsonObject.put("n10", Numbers[9]);
        jsonObject.put("n11", Numbers[10]);
        jsonObject.put("n12", Numbers[11]);
        jsonObject.put("n13", Numbers[12]);
        jsonObject.put("n14", Numbers[13]);
        jsonObject.put("n15", Numbers[14]);
        return jsonObject.toString();
    }


    public static String toJsonArray(List<CardInfo> results) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for(CardInfo c: results)
        {
            jsonArray.put(c.toJson());
        }

        return jsonArray.toString();
    }

    /**
     * Maps the prize kind to its display label. PrizeType must be non-null, since a switch on a
     * null enum throws NullPointerException.
     */
    public String getFriendlyPrizeName() {
        switch (PrizeType)
        {
            case FOUR:
                return "PREMIO 1";
            case LINE:
                return "PREMIO 2";
            case BINGO:
                return "PREMIO 3";
            case JACKPOT:
                return "ACUMULADO";
        }
        return "";
    }

    public enum PRIZE_TYPE {
        FOUR,
        LINE,
        BINGO,
        JACKPOT
    }
}
