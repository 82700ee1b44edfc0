/*
 * Builds currency descriptors, either from a JSON object or from a small integer code.
 */
package com.lanvitix.bgppdv.classes;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyInfo {
    public int Id;
    public String Name;
    public String Code;
    public float Rate;
    /**
     * All four keys are required, and the rate is narrowed from double to float.
     */
    static CurrencyInfo fromJson(JSONObject jsonObject) throws JSONException {
        CurrencyInfo retval = new CurrencyInfo();

        retval.Id = jsonObject.getInt("id");
        retval.Name = jsonObject.getString("name");
        retval.Code = jsonObject.getString("code");
        retval.Rate = (float) jsonObject.getDouble("rate");


        return retval;
    }
    /**
     * Code 0 gives Real, and every other value, negative ones included, gives Guarani. Both use a
     * rate of 1 and leave Id at 0.
     */
    static CurrencyInfo fromInt(int c){
        CurrencyInfo retval = new CurrencyInfo();
        if(c == 0)
        {
            retval.Name = "Real";
            retval.Code = "R$";
            retval.Rate = 1f;
        }
        else
        {
            retval.Name = "Guarani";
            retval.Code = "Gs";
            retval.Rate = 1f;
        }
        return retval;
    }
}
