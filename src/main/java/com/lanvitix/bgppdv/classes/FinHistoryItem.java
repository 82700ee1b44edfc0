/*
 * Parses a JSON array of account movements into FinHistoryItem entries, each with an id, a related
 * object id, a type code, an amount, a description and a local-time date.
 */
package com.lanvitix.bgppdv.classes;

import com.lanvitix.bgppdv.Globals;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinHistoryItem {

    public int Id;
    public int TicketId;
    public int Type;
    public float Amount;
    public String Description;
    public Calendar Date;

    public static ArrayList<FinHistoryItem> arrayFromJson(String json) throws JSONException {
        ArrayList<FinHistoryItem> retval = new ArrayList<>();
        JSONArray array = new JSONArray(json);

        // Every key is required for each element. A bad element is logged and skipped, so the
        // result can be shorter than the array.
        for (int i = 0; i < array.length(); ++i) {
            try {
                JSONObject object = array.getJSONObject(i);
                FinHistoryItem item = new FinHistoryItem();

                item.Id = object.getInt("id");
                item.TicketId = object.getInt("object_id");
                item.Type = object.getInt("type");
                // The date text is parsed and then converted from UTC to local time by utcToLocal
                // before it is stored.
                item.Date = Globals.utcToLocal(Globals.mysqlDateToCalendar(object.getString("date")));
                item.Amount = (float) object.getDouble("value");
                item.Description = object.getString("desc");

                retval.add(item);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return retval;
    }
}
