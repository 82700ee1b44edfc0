/*
 * Parses a club description, including its base URL and minimum app version, from JSON object
 * text, with every key required.
 */
package com.lanvitix.bgppdv.classes;

import org.json.JSONException;
import org.json.JSONObject;

public class ClubInfo {
    public int Id;
    public String Name;
    public String Number;
    public String BaseUrl;
    /**
     * The maximum-int default survives only on instances not built by fromJson, which always
     * overwrites it.
     */
    public int MinAppVersion = Integer.MAX_VALUE;

    public static ClubInfo fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);

        ClubInfo retval = new ClubInfo();

        retval.Id = object.getInt("id");
        retval.Name = object.getString("name");
        retval.Number = object.getString("number");
        retval.BaseUrl = object.getString("url");
        retval.MinAppVersion = object.getInt("min_app_version");

        return retval;
    }
}
