/*
 * Holds one pick record built from a JSON object. arrayFromJson parses a JSON array and converts
 * each element through fromJson. TimeString and Picker are not filled by this parsing.
 */
package com.lanvitix.bgppdv.classes;

import com.lanvitix.bgppdv.Globals;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickInfo {
    public int Id;
    public String AgentName;
    public float Value;
    public Calendar Date;
    public String TimeString;
    public int UserId;
    public int PickerId;
    public UserInfo Picker;

    public static ArrayList<PickInfo> arrayFromJson(String picks) throws JSONException {
        ArrayList<PickInfo> picks_ = new ArrayList<>();

        JSONArray array = new JSONArray(picks);

        // An element that fails to parse is logged and skipped, so the list can be shorter than
        // the array. Only a malformed outer array throws.
        for (int c = 0; c < array.length(); c++) {
            try {
                PickInfo pick_ = PickInfo.fromJson(array.getString(c));

                picks_.add(pick_);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return picks_;
    }

    public static PickInfo fromJson(String pick) throws JSONException {
        JSONObject jobj = new JSONObject(pick);
        PickInfo pickInfo = new PickInfo();

        // "id" and "agent" are optional and leave 0 or null when absent. "value", "user_id" and
        // "picker_id" are required and throw JSONException when missing.
        if (jobj.has("id"))
            pickInfo.Id = jobj.getInt("id");

        pickInfo.Value = (float) jobj.getDouble("value");

        pickInfo.UserId = jobj.getInt("user_id");
        pickInfo.PickerId = jobj.getInt("picker_id");

        if (jobj.has("agent"))
            pickInfo.AgentName = jobj.getString("agent");

        // A failing date parse is logged and leaves Date null instead of rejecting the pick.
        try {
            pickInfo.Date = Globals.utcToLocal(Globals.mysqlDateToCalendar(jobj.getString("date")));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return pickInfo;
    }
}
