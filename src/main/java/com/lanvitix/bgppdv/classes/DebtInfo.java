/*
 * Turns a debt summary in JSON text into a DebtInfo of float totals, two dates and the last pick.
 * Each key is read only when present, so missing amounts stay 0 and missing dates and the pick
 * stay null.
 */
package com.lanvitix.bgppdv.classes;

import com.lanvitix.bgppdv.Globals;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DebtInfo {

    public Calendar ReadDate;
    public PickInfo LastPick;
    public Calendar Date;

    public float PreDebt = 0;
    public float Amount = 0;
    public float Prize =  0;
    public float PrePrize = 0;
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
     * Throws JSONException when the text is not a JSON object or when a present key holds a value
     * of the wrong type. Amounts are narrowed from double to float.
     */
    public static DebtInfo fromJson(String json) throws JSONException {

        DebtInfo retval = new DebtInfo();
        JSONObject jsonObject = new JSONObject(json);
        if(jsonObject.has("pre_debt"))
            retval.PreDebt = (float) jsonObject.getDouble("pre_debt");
        if(jsonObject.has("total_amount"))
            retval.Amount = (float) jsonObject.getDouble("total_amount");
        if(jsonObject.has("total_prize"))
            retval.Prize = (float) jsonObject.getDouble("total_prize");
        if(jsonObject.has("total_pre_prize"))
            retval.PrePrize = (float) jsonObject.getDouble("total_pre_prize");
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
        // Read after "total_debt", so when both keys are present the "debt" value is the one kept.
        if(jsonObject.has("debt"))
            retval.Debt = (float) jsonObject.getDouble("debt");
        if(jsonObject.has("total_comission"))
            retval.AmountCom = (float) jsonObject.getDouble("total_comission");
        if(jsonObject.has("comission"))
            retval.ComPercentage = (float) jsonObject.getDouble("comission");
        if(jsonObject.has("total_client_credits_sold"))
            retval.CreditsAmount = (float) jsonObject.getDouble("total_client_credits_sold");
        if(jsonObject.has("total_client_credits_returned"))
            retval.CreditsPaid = (float) jsonObject.getDouble("total_client_credits_returned");
        if(jsonObject.has("total_client_credits_comission"))
            retval.CreditsCom = (float) jsonObject.getDouble("total_client_credits_comission");
        // Slashes become dashes so that dates sent with either separator fit the dd-MM-yyyy
        // pattern. Here "date" fills ReadDate and "read_date" fills Date.
        if(jsonObject.has("date"))
            retval.ReadDate = Globals.mysqlDateToCalendar(jsonObject.getString("date").replace("/", "-"),"dd-MM-yyyy");
        if(jsonObject.has("read_date"))
            retval.Date = Globals.mysqlDateToCalendar(jsonObject.getString("read_date").replace("/", "-"),"dd-MM-yyyy");
        // The pick is read as text and parsed by PickInfo. A parse failure is logged and leaves
        // LastPick null without losing the totals already read.
        if(jsonObject.has("last_pick"))
            try
            {
                retval.LastPick = PickInfo.fromJson(jsonObject.getString("last_pick"));
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }
        return retval;
    }
}
