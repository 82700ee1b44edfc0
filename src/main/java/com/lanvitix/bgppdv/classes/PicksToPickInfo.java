/*
 * Has the same shape as PickerPicksInfo, but its raw format differs. Header field 2 holds the
 * date, parsed with the default format. Each pick record carries user id, agent name and value,
 * with no pick id or time. PickerName is set only by fromJson.
 */
package com.lanvitix.bgppdv.classes;

import com.lanvitix.bgppdv.Globals;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PicksToPickInfo {
    public int PickerId;
    public String PickerName;
    public Calendar BaseDate;
    public ArrayList<PickInfo> Picks;
    public float Total;

    /**
     * The current device time is the fallback BaseDate when the parsed date fails.
     */
    public PicksToPickInfo() {
        BaseDate = Calendar.getInstance();
    }

    public static PicksToPickInfo fromJson(String json) throws JSONException {
        JSONObject jobj = new JSONObject(json);

        PicksToPickInfo info = new PicksToPickInfo();

        info.PickerId = jobj.getInt("picker_id");
        info.PickerName = jobj.getString("picker_name");

        try {
            info.BaseDate = Globals.mysqlDateToCalendar(jobj.getString("base_date"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        info.Picks = PickInfo.arrayFromJson(jobj.getString("picks"));

        return info;
    }

    public static PicksToPickInfo fromRaw(String raw) throws IndexedObjectException {
        PicksToPickInfo info = null;

        String[] lines = raw.split("\\|\\|");

        String[] firstLine = lines[0].split("\\|");

        info = new PicksToPickInfo();

        // Header field 1 is the picker id. For example, "H|7|D||3|N|2.50||2.50" gives PickerId 7,
        // one pick for user 3 valued 2.50, and Total 2.50.
        info.PickerId = Integer.parseInt(firstLine[1]);

        try {
            info.BaseDate = Globals.mysqlDateToCalendar(firstLine[2]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        info.Picks = new ArrayList<>();

        for (int c = 1; c < lines.length; c++) {
            String[] line = lines[c].split("\\|");

            // A record with one field sets Total. Each pick's Date and Id stay unset, so code
            // reading them gets null and 0.
            if (line.length > 1) {
                PickInfo pick = new PickInfo();

                pick.UserId = Integer.parseInt(line[0]);
                pick.AgentName = line[1];
                pick.Value = Globals.parseFloat(line[2]);

                info.Picks.add(pick);
            } else {
                info.Total = Globals.parseFloat(line[0]);
            }
        }

        return info;
    }

}
