/*
 * Wraps each server call the app makes (cancelling a ticket, round, financial, balance and debt
 * queries, picker login and picks, buying cards) as a Volley Request sent through
 * Globals.netServices. Each method packs its arguments into a string parameter map and sends it.
 * Its response lambda then turns the reply text into one TransactionResult. Most methods treat a
 * reply starting with "NOK" as a failure carrying the server's text, parse any other reply into a
 * model object, and build a localized error tagged "[1]" when parsing fails or "[2]" when the
 * transport failed or the body was null. The result goes to the callback when one is given, and
 * the Request is returned to the caller.
 */
package com.lanvitix.bgppdv.classes;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.lanvitix.bgppdv.Globals;
import com.lanvitix.bgppdv.NetServices;
import com.lanvitix.bgppdv.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionHelper {

    private static final String TAG = "TransactionHelper";

    /**
     * Inner (non-static) class, created only inside this helper's response lambdas. On success
     * Data holds the parsed model. On failure it holds a message String, or a VolleyError in
     * buyCards.
     */
    public class TransactionResult {
        public Object Data;
        public boolean Success;

        TransactionResult(boolean success, Object data) {
            Success = success;
            Data = data;
        }
    }

    /**
     * Receives the single result built for one response. The caller casts Data according to
     * Success and the method that was called.
     */
    public interface TransactionCallback {
        void onComplete(TransactionResult result);
    }

    /**
     * Only the exact reply "OK" counts as success, with null Data. The "NOK" branch drops four
     * characters, assuming a one-character separator: "NOK:closed" yields "closed". Any other text
     * becomes the "[1]" error.
     */
    public Request cancelTicket(final Context context, String ticketId, String cancelKey, final TransactionCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("ticket_id", ticketId);
        params.put("code", cancelKey);

        return Globals.netServices.get(NetServices.CANCEL_BETSLIP, params, response -> {
            TransactionResult res = null;
            if (response.Success && response.ResponseData != null) {
                String rd = (String) response.ResponseData;
                if (rd.startsWith("NOK")) {
                    res = new TransactionResult(false, rd.substring(4));
                } else if (rd.equals("OK")) {
                    res = new TransactionResult(true, null);
                } else {
                    res = new TransactionResult(false, context.getString(R.string.houve_um_erro) + "[1]");
                }

            } else {
                res = new TransactionResult(false, context.getString(R.string.houve_um_erro) + "[2]");
            }
            if (callback != null) {
                callback.onComplete(res);
            }
        });

    }

    /**
     * Any reply not starting with "NOK" is parsed as one JSON object into RoundInfo. A
     * JSONException is printed and leaves info null, which produces the "[1]" error.
     */
    public Request getRoundInfo(final Context context, int rid, final TransactionCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("rid", String.valueOf(rid));

        return Globals.netServices.get(NetServices.GET_ROUND_INFO, params, response -> {
            TransactionResult res = null;
            if (response.Success && response.ResponseData != null) {

                String rd = (String) response.ResponseData;
                if (rd.startsWith("NOK")) {
                    res = new TransactionResult(false, rd.substring(4));
                } else {
                    RoundInfo info = null;
                    try {
                        info = RoundInfo.fromJson(new JSONObject(rd));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (info != null)
                        res = new TransactionResult(true, info);
                    else
                        res = new TransactionResult(false, context.getString(R.string.houve_um_erro) + "[1]");
                }

            } else {
                res = new TransactionResult(false, context.getString(R.string.houve_um_erro) + "[2]");
            }
            if (callback != null) {
                callback.onComplete(res);
            }
        });
    }

    /**
     * The date is sent as yyyy-MM-dd, so only the day of the Calendar matters. The reply is parsed
     * as a list of FinHistoryItem.
     */
    public Request getFinHistory(final Context context, Calendar date, final TransactionCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("date", Globals.dateToString(date, "yyyy-MM-dd"));

        return Globals.netServices.get(NetServices.GET_FIN_HISTORY, params, response -> {
            TransactionResult res = null;
            if (response.Success && response.ResponseData != null) {
                String rd = (String) response.ResponseData;

                if (rd.startsWith("NOK")) {
                    res = new TransactionResult(false, rd.substring(4));
                } else {
                    ArrayList<FinHistoryItem> list = null;
                    try {
                        list = FinHistoryItem.arrayFromJson((String) response.ResponseData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (list != null) {
                        res = new TransactionResult(true, list);
                    } else {
                        res = new TransactionResult(false, context.getString(R.string.houve_um_erro) + "[1]");
                    }
                }
            } else {
                res = new TransactionResult(false, context.getString(R.string.houve_um_erro) + "[2]");
            }
            if (callback != null)
                callback.onComplete(res);
        });
    }

    /**
     * Sends a day range, "date" to "to", both formatted yyyy-MM-dd, with f=pickerUserDebt. Unlike
     * the other methods, any reply that does not start with "{" is passed whole as the failure
     * message, with no prefix stripped.
     */
    public Request getBalance(final Context context, Calendar daylyIni, Calendar daylyFin, final TransactionCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("date", new SimpleDateFormat("yyyy-MM-dd").format(daylyIni.getTime()));
        params.put("to", new SimpleDateFormat("yyyy-MM-dd").format(daylyFin.getTime()));
        params.put("f", "pickerUserDebt");

        return Globals.netServices.get(NetServices.PICKER_SERVICES_J, params, response -> {
            TransactionResult res = null;
            if (response.Success && response.ResponseData != null) {
                String rd = (String) response.ResponseData;
                if (!rd.startsWith("{")) {
                    res = new TransactionResult(false, rd);
                } else {
                    List<BalanceInfo> info = null;
                    try {

                        JSONObject res_data = new JSONObject((String) response.ResponseData);
                        info = BalanceInfo.arrayFromJson(res_data.getString("debt"));
                        // An empty "debt" array is an error. Only the first entry gets the reply's
                        // "now" timestamp. Slashes become dashes to fit the pattern,
                        // so "dd/MM/yyyy HH:mm:ss" text parses as "dd-MM-yyyy HH:mm:ss".
                        info.get(0).Date = Globals.mysqlDateToCalendar(res_data.getString("now").replace("/","-"), "dd-MM-yyyy HH:mm:ss");

                    } catch (JSONException | IndexOutOfBoundsException e) {
                        e.printStackTrace();
                        // Resetting info here discards a list that parsed before the Date step
                        // failed, so a partial list never reaches the callback as success.
                        info = null;
                    }
                    if (info != null)
                        res = new TransactionResult(true, info);
                    else
                        res = new TransactionResult(false, context.getString(R.string.houve_um_erro) + "[1]");
                }

            } else {
                res = new TransactionResult(false, context.getString(R.string.houve_um_erro) + "[2]");
            }
            if (callback != null) {
                callback.onComplete(res);
            }
        });

    }

    /**
     * Only the picker password is sent, as "pp". A reply not starting with "NOK" goes to
     * UserInfo.fromJson(String), which needs at least "id" and "nome".
     */
    public Request pickerLogin(final Context context, String username, String pickerPassword, final TransactionCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("pp", pickerPassword);

        return Globals.netServices.get(NetServices.PICKER_LOGIN, params, response -> {
            TransactionResult res = null;
            if (response.Success && response.ResponseData != null) {
                String rd = (String) response.ResponseData;

                if (rd.startsWith("NOK")) {
                    res = new TransactionResult(false, rd.substring(4));
                } else {
                    UserInfo info = null;
                    try {
                        info = UserInfo.fromJson((String) response.ResponseData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (info != null) {
                        res = new TransactionResult(true, info);
                    } else {
                        res = new TransactionResult(false, context.getString(R.string.houve_um_erro) + "[1]");
                    }
                }
            } else {
                res = new TransactionResult(false, context.getString(R.string.houve_um_erro) + "[2]");
            }
            if (callback != null)
                callback.onComplete(res);
        });
    }

    /**
     * val is sent through String.valueOf(float), so 12.5f becomes "12.5". "t" carries the type,
     * and "f" selects pickerPickJ on the JSON picker endpoint.
     */
    public Request pickerPick(final Context context, String username, String pickerPassword, float val, int type, final TransactionCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("pp", pickerPassword);
        params.put("val", String.valueOf(val));
        params.put("t", String.valueOf(type));
        params.put("f", "pickerPickJ");

        return Globals.netServices.get(NetServices.PICKER_SERVICES_J, params, response -> {
            TransactionResult res = null;
            if (response.Success && response.ResponseData != null) {
                String rd = (String) response.ResponseData;

                if (rd.startsWith("NOK")) {
                    res = new TransactionResult(false, rd.substring(4));
                } else {
                    PickInfo info = null;
                    try {
                        info = PickInfo.fromJson((String) response.ResponseData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (info != null) {
                        res = new TransactionResult(true, info);
                    } else {
                        res = new TransactionResult(false, context.getString(R.string.houve_um_erro) + "[1]");
                    }
                }
            } else {
                res = new TransactionResult(false, context.getString(R.string.houve_um_erro) + "[2]");
            }
            if (callback != null)
                callback.onComplete(res);
        });
    }

    /**
     * Goes through getRaw to PICKER_SERVICES and parses the reply with PicksToPickInfo.fromRaw
     * instead of JSON. An IndexedObjectException from it becomes the "[1]" error.
     */
    public Request getPicksToPick(final Context context, String pickerPassword, final TransactionCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("pp", pickerPassword);
        params.put("f", "pickerPicksToPick");

        return Globals.netServices.getRaw(NetServices.PICKER_SERVICES, params, response -> {
            TransactionResult res = null;
            if (response.Success && response.ResponseData != null) {
                String rd = (String) response.ResponseData;

                if (rd.startsWith("NOK")) {
                    res = new TransactionResult(false, rd.substring(4));
                } else {
                    PicksToPickInfo info = null;
                    try {
                        info = PicksToPickInfo.fromRaw((String) response.ResponseData);
                    } catch (IndexedObjectException e) {
                        e.printStackTrace();
                    }
                    if (info != null) {
                        res = new TransactionResult(true, info);
                    } else {
                        res = new TransactionResult(false, context.getString(R.string.houve_um_erro) + "[1]");
                    }
                }
            } else {
                res = new TransactionResult(false, context.getString(R.string.houve_um_erro) + "[2]");
            }
            if (callback != null)
                callback.onComplete(res);
        });

    }

    /**
     * Same raw path as getPicksToPick, adding the day as yyyy-MM-dd and parsing with
     * PickerPicksInfo.fromRaw.
     */
    public Request getPickerPicks(final Context context, String pickerPassword, Calendar date, final TransactionCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("pp", pickerPassword);
        params.put("f", "pickerPicks");
        params.put("date", Globals.dateToString(date, "yyyy-MM-dd"));

        return Globals.netServices.getRaw(NetServices.PICKER_SERVICES, params, response -> {
            TransactionResult res = null;
            if (response.Success && response.ResponseData != null) {
                String rd = (String) response.ResponseData;

                if (rd.startsWith("NOK")) {
                    res = new TransactionResult(false, rd.substring(4));
                } else {
                    PickerPicksInfo info = null;
                    try {
                        info = PickerPicksInfo.fromRaw((String) response.ResponseData);
                    } catch (IndexedObjectException e) {
                        e.printStackTrace();
                    }
                    if (info != null) {
                        res = new TransactionResult(true, info);
                    } else {
                        res = new TransactionResult(false, context.getString(R.string.houve_um_erro) + "[1]");
                    }
                }
            } else {
                res = new TransactionResult(false, context.getString(R.string.houve_um_erro) + "[2]");
            }
            if (callback != null)
                callback.onComplete(res);
        });

    }

    /**
     * Sends only f=pickerUserDebt. The reply is an object whose "debt" value is parsed into
     * DebtInfo, and whose "now" text, with slashes turned into dashes, replaces its Date. info is
     * assigned before "now" is read. A reply with a valid "debt" but no "now" therefore still
     * reaches the callback as success, with Date as DebtInfo.fromJson left it.
     */
    public Request getLastDebtInfo(final Context context, final TransactionCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("f", "pickerUserDebt");

        return Globals.netServices.get(NetServices.PICKER_SERVICES_J, params, response -> {
            TransactionResult res = null;
            if (response.Success && response.ResponseData != null) {
                String rd = (String) response.ResponseData;

                if (rd.startsWith("NOK")) {
                    res = new TransactionResult(false, rd.substring(4));
                } else {
                    DebtInfo info = null;
                    try {
                        JSONObject res_data = new JSONObject(rd);
                        info = DebtInfo.fromJson(res_data.getString("debt"));
                        info.Date = Globals.mysqlDateToCalendar(res_data.getString("now").replace("/","-"), "dd-MM-yyyy HH:mm:ss");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (info != null)
                        res = new TransactionResult(true, info);
                    else
                        res = new TransactionResult(false, context.getString(R.string.houve_um_erro) + "[1]");
                }

            } else {
                res = new TransactionResult(false, context.getString(R.string.houve_um_erro) + "[2]");
            }
            if (callback != null) {
                callback.onComplete(res);
            }
        });

    }

    /**
     * Any space in the text from Globals.toMysqlDate becomes 'T' before sending. Unlike
     * getLastDebtInfo, the whole reply is parsed by DebtInfo.fromJson rather than its "debt" key.
     */
    public Request getDebtInfo(final Context context, Calendar date, final TransactionCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("date", Globals.toMysqlDate(date).replace(" ", "T"));
        params.put("f", "pickerUserDebt");

        return Globals.netServices.get(NetServices.PICKER_SERVICES_J, params, response -> {
            TransactionResult res = null;
            if (response.Success && response.ResponseData != null) {
                String rd = (String) response.ResponseData;

                if (rd.startsWith("NOK")) {
                    res = new TransactionResult(false, rd.substring(4));
                } else {
                    DebtInfo info = null;
                    try {
                        info = DebtInfo.fromJson((String) response.ResponseData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (info != null)
                        res = new TransactionResult(true, info);
                    else
                        res = new TransactionResult(false, context.getString(R.string.houve_um_erro) + "[1]");
                }

            } else {
                res = new TransactionResult(false, context.getString(R.string.houve_um_erro) + "[2]");
            }
            if (callback != null) {
                callback.onComplete(res);
            }
        });

    }

    /**
     * "usr" is read from Globals.userInfo.Id, so a user must be logged in before this is called.
     * The other arguments are sent as they are, with qtd and rid turned into strings.
     */
    public Request buyCards(final Context context, int rid, int qtd, String playerName, String playerPhone, long buyCode, final TransactionCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("qtd", String.valueOf(qtd));
        params.put("rod", String.valueOf(rid));
        params.put("usr", String.valueOf(Globals.userInfo.Id));
        params.put("nome", playerName);
        params.put("fone", playerPhone);
        params.put("buy_code", String.valueOf(buyCode));

        return Globals.netServices.getRaw(NetServices.BUY_CARDS, params, response -> {
            TransactionResult res = null;

            if (response.Success && response.ResponseData != null) {
                String rd = (String) response.ResponseData;

                if (rd.startsWith("NOK")) {
                    res = new TransactionResult(false, rd.substring(4));
                } else if (rd.startsWith("NO|SD")) {
                    res = new TransactionResult(false, context.getString(R.string.saldo_insuficiente));
                } else if (rd.startsWith("NO|")) {
                    // Drops the three-character "NO|" prefix, so "NO|Round closed" yields "Round
                    // closed".
                    res = new TransactionResult(false, rd.substring(3));
                } else {
                    TicketInfo ticket = null;

                    try {
                        // Any exception is caught here. Because ticket is assigned before the
                        // clock update, a failure in that update still yields success with the
                        // ticket.
                        ticket = TicketInfo.fromIndexed(rd);

                        // A fresh Calendar is used so that adding hours does not change
                        // ticket.DatePlaced. A ticket placed at 10:00 sets LastServerTime to
                        // 13:00.
                        Calendar serverTime = Calendar.getInstance();
                        serverTime.setTimeInMillis(ticket.DatePlaced.getTimeInMillis());
                        serverTime.add(Calendar.HOUR_OF_DAY, 3);
                        NetServices.LastServerTime.setTimeInMillis(serverTime.getTimeInMillis());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (ticket != null) {
                        res = new TransactionResult(true, ticket);
                    } else {
                        res = new TransactionResult(false, context.getString(R.string.houve_um_erro) + "[1]");
                    }
                }
            } else {
                // Only buyCards passes the VolleyError itself as Data. Callers must check its type
                // before showing it as text.
                if (response.ResponseData instanceof VolleyError) {
                    res = new TransactionResult(false, response.ResponseData);
                } else {
                    res = new TransactionResult(false, context.getString(R.string.houve_um_erro) + "[2]");
                }
            }

            if (callback != null)
                callback.onComplete(res);
        });
    }

}
