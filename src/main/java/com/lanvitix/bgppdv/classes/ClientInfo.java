/*
 * Parses client accounts from JSON, each with a balance, phone, start date, status and up to five
 * device IMEIs, and turns the status into a Portuguese display label. arrayFromJson hands each
 * element's text to fromJson and drops elements that throw JSONException.
 */
package com.lanvitix.bgppdv.classes;

import com.lanvitix.bgppdv.Globals;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientInfo {
    public int Id;
    public String Username;
    public float Funds;
    public String Phone;
    public Calendar Since;
    public CLIENT_STATUS Status;
    public String Imei1;
    public String Imei2;
    public String Imei3;
    public String Imei4;
    public String Imei5;
    public ClientInfo()
    {
    }

    public static ArrayList<ClientInfo> arrayFromJson(String json) throws JSONException {
        ArrayList<ClientInfo> retval = new ArrayList<>();
        JSONArray array = new JSONArray(json);

        for (int i = 0; i < array.length(); ++i) {
            try {
                ClientInfo item = ClientInfo.fromJson(array.getString(i));
                retval.add(item);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return retval;
    }

    /**
     * Every key is required: a missing one makes getString, getInt or getDouble throw
     * JSONException, so the whole record is rejected rather than partly filled.
     */
    public static ClientInfo fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        ClientInfo retval = new ClientInfo();
        retval.Id = object.getInt("id");
        retval.Username = object.getString("nome");
        retval.Phone = object.getString("tel");
        retval.Funds = (float) object.getDouble("saldo");
        retval.Since = Globals.mysqlDateToCalendar(object.getString("DtInicio"));
        // Status is chosen by its position in CLIENT_STATUS, so 0 is ACTIVE, 1 is INACTIVE and 2
        // is DELETED. An index outside 0–2 throws ArrayIndexOutOfBoundsException.
        retval.Status = CLIENT_STATUS.values()[object.getInt("status")];
        retval.Imei1 = object.getString("imei1");
        retval.Imei2 = object.getString("imei2");
        retval.Imei3 = object.getString("imei3");
        retval.Imei4 = object.getString("imei4");
        retval.Imei5 = object.getString("imei5");
        
        return retval;
    }

    /**
     * The default branch returns an empty label. A null Status throws NullPointerException before
     * any branch is taken.
     */
    public String getStatusString() {
        
        switch (this.Status) {
            case ACTIVE:
                return "ATIVO";
            case INACTIVE:
                return "INATIVO";
            case DELETED:
                return "EXCLUÍDO";
            default:
                return "";
        }
    }

    public enum CLIENT_STATUS {
        ACTIVE,
        INACTIVE,
        DELETED
    }
}
