/*
 * Holds one region's settings, read from JSON by the package-private fromJson. Most keys are
 * required and throw JSONException when missing. The instant limits, printer logo and sports
 * suffix are optional and keep their field defaults when absent.
 */
package com.lanvitix.bgppdv.classes;

import org.json.JSONException;
import org.json.JSONObject;

public class RegionInfo {
    public int Id;
    /**
     * These initial values survive only for objects not built through fromJson, which always
     * overwrites them. InstantMaxSort, InstantLimit and SportsAppSuffix keep theirs when their
     * keys are absent.
     */
    public int ZooSet = 0;
    public boolean SeninhaAvailable = true;

    public boolean QuininhaAvailable = true;

    public boolean JBAvailable = true;

    public boolean SportsAvailable = true;

    public boolean EnableWinnerTickets = true;
    public int InstantMaxSort = 0;
    public String SportsAppSuffix = "";

    public float FreeBetThreshold;
    public int MaxTicketVias;
    public int TicketCancelExpiration;
    public int PrizeClaimExpiration;
    public float MaxBet;
    public float InstantLimit = 0;

    public String Name;
    public String TicketHeader;
    public String TicketFooter;
    public String PrinterLogoUrl;

    static RegionInfo fromJson(String json) throws JSONException {

        JSONObject jobj = new JSONObject(json);

        RegionInfo info = new RegionInfo();

        info.Id = jobj.getInt("id");
        info.Name = jobj.getString("name");
        info.TicketHeader = jobj.getString("ticket_header");
        info.TicketFooter = jobj.getString("ticket_footer");

        info.FreeBetThreshold = (float) jobj.getDouble("max_free_prize");
        info.MaxBet = (float) jobj.getDouble("max_bet");

        info.TicketCancelExpiration = jobj.getInt("min_to_cancel");
        info.MaxTicketVias = jobj.getInt("max_via");
        info.PrizeClaimExpiration = jobj.getInt("days_to_reclaim");

        info.ZooSet = jobj.getInt("zoo_set");

        // Each availability flag is true only for the integer 1; 0 or any other value turns it
        // off.
        info.SeninhaAvailable = jobj.getInt("sena") == 1;

        info.QuininhaAvailable = jobj.getInt("quina") == 1;
        info.JBAvailable = jobj.getInt("jb") == 1;

        info.SportsAvailable = jobj.getInt("sports") == 1;

        info.EnableWinnerTickets = jobj.getInt("app_enable_winner_tickets") == 1;

        // "instant_max_prize" fills InstantMaxSort as stored. When these keys are absent, the
        // fields keep 0 and 0, and null for the logo URL.
        if (jobj.has("instant_max_prize"))
            info.InstantMaxSort = jobj.getInt("instant_max_prize");

        if (jobj.has("instant_limit"))
            info.InstantLimit = (float) jobj.getDouble("instant_limit");

        if (jobj.has("printer_logo_url"))
            info.PrinterLogoUrl = jobj.getString("printer_logo_url");

        if (jobj.has("sports_suffix")) {
            info.SportsAppSuffix = jobj.getString("sports_suffix");
            // The text "null" is treated as no suffix and replaced by the empty default.
            if ("null".equals(info.SportsAppSuffix))
                info.SportsAppSuffix = "";
        }

        return info;
    }
}
