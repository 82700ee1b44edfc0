/*
 * Turns a server balance record in JSON into a BalanceInfo of float totals and calendar dates, and
 * turns a JSON array text into a list of them. fromJson reads each key only when it is present, so
 * absent amounts keep their zero defaults and absent dates stay null. arrayFromJson parses the
 * outer array and feeds each element object to fromJson.
 */
package com.lanvitix.bgppdv.classes;

import com.lanvitix.bgppdv.Globals;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceInfo {

    public Calendar FromDate;
    public Calendar ToDate;
    public PickInfo LastPick;
    public Calendar Date;

    public float PreDebt = 0;
    public float Amount = 0;
    public float Prize = 0;
    public float Provision = 0;
    public float ExtraProvision = 0;
    public float Chargeback = 0;
    public float ComChargeback = 0;
    public float Debt = 0;
    public float AmountCom = 0;
    public float ComPercentage = 0;
    public float CreditsAmount;
    public float CreditsPaid;
    public float CreditsCom;

    /**
     * Every key is optional, but a present key whose value is not numeric makes getDouble throw
     * JSONException, which ends the whole parse. Values are read as double and narrowed to float,
     * so large totals lose precision beyond about seven significant digits.
     */
    public static BalanceInfo fromJson(JSONObject jsonObject) throws JSONException {

        BalanceInfo retval = new BalanceInfo();
        if(jsonObject.has("pre_debt"))
            retval.PreDebt = (float) jsonObject.getDouble("pre_debt");
        if(jsonObject.has("total_amount"))
            retval.Amount = (float) jsonObject.getDouble("total_amount");
        if(jsonObject.has("total_prize"))
            retval.Prize = (float) jsonObject.getDouble("total_prize");
        if(jsonObject.has("total_client_credits_sold"))
            retval.CreditsAmount = (float) jsonObject.getDouble("total_client_credits_sold");
        if(jsonObject.has("total_client_credits_returned"))
            retval.CreditsPaid = (float) jsonObject.getDouble("total_client_credits_returned");
        if(jsonObject.has("total_client_credits_comission"))
            retval.CreditsCom = (float) jsonObject.getDouble("total_client_credits_comission");
        if(jsonObject.has("total_provision"))
            retval.Provision = (float) jsonObject.getDouble("total_provision");
        if(jsonObject.has("extra_provision"))
            retval.ExtraProvision = (float) jsonObject.getDouble("extra_provision");
        if(jsonObject.has("chargeback"))
            retval.Chargeback = (float) jsonObject.getDouble("chargeback");
        if(jsonObject.has("agent_com_chargeback"))
            retval.ComChargeback = (float) jsonObject.getDouble("agent_com_chargeback");
        if(jsonObject.has("total_debt"))
            retval.Debt = (float) jsonObject.getDouble("total_debt");
        if(jsonObject.has("total_comission"))
            retval.AmountCom = (float) jsonObject.getDouble("total_comission");
        if(jsonObject.has("comission"))
            retval.ComPercentage = (float) jsonObject.getDouble("comission");
        // Slashes are replaced with dashes so that dates sent with either separator fit the single
        // dd-MM-yyyy pattern handed to the shared parser.
        if(jsonObject.has("from"))
            retval.FromDate = Globals.mysqlDateToCalendar(jsonObject.getString("from").replace("/", "-"),"dd-MM-yyyy");
        if(jsonObject.has("to"))
            retval.ToDate = Globals.mysqlDateToCalendar(jsonObject.getString("to").replace("/", "-"),"dd-MM-yyyy");
        // Read after "from", so when both keys are present FromDate ends up holding the "date"
        // value.
        if(jsonObject.has("date"))
            retval.FromDate = Globals.mysqlDateToCalendar(jsonObject.getString("date").replace("/", "-"),"dd-MM-yyyy");

        return retval;
    }
    /**
     * Throws when the text is not a JSON array. An element that is not an object, or whose fields
     * fail to parse, is logged and left out, so the list can be shorter than the array.
     */
    public static List<BalanceInfo> arrayFromJson(String json) throws JSONException {
        List<BalanceInfo> retval = new ArrayList<>();
        JSONArray array = new JSONArray(json);

        for (int i = 0; i < array.length(); ++i) {
            try {
                BalanceInfo item = fromJson(array.getJSONObject(i));
                retval.add(item);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return retval;
    }
}
