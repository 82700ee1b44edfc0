/*
 * Parses client authorization records from JSON. arrayFromJson reparses each array element's text
 * with fromJson, logging and skipping elements that throw JSONException.
 */
package com.lanvitix.bgppdv.classes;

import com.lanvitix.bgppdv.Globals;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientAuthInfo {
    public String Username;
    public int Id;
    public CLIENT_AUTH_STATUS Status;
    public Calendar DateRegistered;
    public Calendar DateAuthorized;
    public String Imei1;
    public ClientAuthInfo()
    {

    }

    public static ArrayList<ClientAuthInfo> arrayFromJson(String json) throws JSONException {
        ArrayList<ClientAuthInfo> retval = new ArrayList<>();
        JSONArray array = new JSONArray(json);

        for (int i = 0; i < array.length(); ++i) {
            try {
                ClientAuthInfo item = ClientAuthInfo.fromJson(array.getString(i));
                retval.add(item);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return retval;
    }

    public static ClientAuthInfo fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        ClientAuthInfo retval = new ClientAuthInfo();
        retval.Id = object.getInt("id");
        retval.Username = object.getString("nome");
        // The status is an index into the enum order, so 0 is IDLE, 1 is AUTHORIZED and 2 is
        // INACTIVE. Any other value throws ArrayIndexOutOfBoundsException, which the JSONException
        // catch in arrayFromJson does not stop.
        retval.Status = CLIENT_AUTH_STATUS.values()[object.getInt("status")];
        retval.Imei1 = object.getString("imei");
        retval.DateRegistered = Globals.mysqlDateToCalendar(object.getString("reg_date"));
        // The authorization date is optional: if reading or converting it throws, the error is
        // logged and DateAuthorized stays null, while the rest of the record is kept.
        try
        {
            retval.DateAuthorized = Globals.mysqlDateToCalendar(object.getString("auth_date"));
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return retval;
    }

    public enum CLIENT_AUTH_STATUS {
        IDLE,
        AUTHORIZED,
        INACTIVE
    }
}
