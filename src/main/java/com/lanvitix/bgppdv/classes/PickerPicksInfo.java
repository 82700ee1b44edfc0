/*
 * Holds one picker's pick list with a base date and a total. It is read either from JSON, through
 * PickInfo.arrayFromJson, or from a raw text reply whose records are separated by "||" and whose
 * fields split on "|". PickerName is set only by fromJson.
 */
package com.lanvitix.bgppdv.classes;

import com.lanvitix.bgppdv.Globals;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PickerPicksInfo {
    public int PickerId;
    public String PickerName;
    public Calendar BaseDate;
    public ArrayList<PickInfo> Picks;
    public float Total;

    public PickerPicksInfo() {
        // BaseDate starts at the current device time, so a failed date parse still leaves a
        // non-null value.
        BaseDate = Calendar.getInstance();
    }

    public static PickerPicksInfo fromJson(String json) throws JSONException {
        JSONObject jobj = new JSONObject(json);

        PickerPicksInfo info = new PickerPicksInfo();

        info.PickerId = jobj.getInt("picker_id");
        info.PickerName = jobj.getString("picker_name");

        try {
            info.BaseDate = Globals.mysqlDateToCalendar(jobj.getString("base_date"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The "picks" value is read as a string and parsed again as a JSON array.
        info.Picks = PickInfo.arrayFromJson(jobj.getString("picks"));

        return info;
    }

    public static PickerPicksInfo fromRaw(String raw) throws IndexedObjectException {
        PickerPicksInfo info = null;

        // For example, "H|7|x|D||12|T|2.50|N||2.50" gives the header ["H","7","x","D"], one pick
        // record and a one-field total record.
        String[] lines = raw.split("\\|\\|");

        String[] firstLine = lines[0].split("\\|");

        info = new PickerPicksInfo();

        // Header field 1 is the picker id and field 3 is the date in dd/MM/yyyy. A non-numeric id
        // throws NumberFormatException out of fromRaw.
        info.PickerId = Integer.parseInt(firstLine[1]);

        try {
            info.BaseDate = Globals.mysqlDateToCalendar(firstLine[3], "dd/MM/yyyy");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        info.Picks = new ArrayList<>();

        for (int c = 1; c < lines.length; c++) {
            String[] line = lines[c].split("\\|");

            // A record with several fields is a pick laid out as id, time (HH:mm:ss), value,
            // agent. A single-field record sets Total, and a later one overwrites an earlier one;
            // without one, Total stays 0.
            if (line.length > 1) {
                PickInfo pick = new PickInfo();

                pick.Id = Integer.parseInt(line[0]);
                pick.Date = Globals.mysqlDateToCalendar(line[1], "HH:mm:ss");
                pick.Value = Globals.parseFloat(line[2]);
                pick.AgentName = line[3];

                info.Picks.add(pick);
            } else {
                info.Total = Globals.parseFloat(line[0]);
            }
        }

        return info;
    }

}
