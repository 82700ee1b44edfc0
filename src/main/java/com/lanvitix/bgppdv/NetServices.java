/*
 * Builds and sends the app's HTTP requests through one Volley queue per instance, and hands each
 * outcome to a MyResponse callback wrapped in a ResponseObject. The register, auth and getClub
 * calls go to the AUTH_SERVER addresses. The login, tickUser, get, getRaw and post calls go to
 * SERVER, which setServerBase rebuilds. The tickUser, get, getRaw and post calls also append the
 * shared credential parameters from getParamsString, and several success handlers read a server
 * timestamp into the shared LastServerTime and pass it to MyClock.adjust. The static hasSSL flag
 * must be settled before construction, and testSSL runs auth once to clear initializing and fire
 * OnInitialized.
 */
package com.lanvitix.bgppdv;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lanvitix.bgppdv.classes.IndexedObject;
import com.lanvitix.bgppdv.classes.MyClock;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class NetServices
{
  /**
   * Host part shared by SERVER, PRINTER_LOGO_URL and getServerBase; it is empty until
   * setServerBase assigns it, and assigning this field directly leaves SERVER and PRINTER_LOGO_URL
   * at their old values.
   */
  public static String SERVER_BASE = "";
  /**
   * Base for login, tickUser, get, getRaw and post; it is computed once at class load and rebuilt
   * only by setServerBase. SERVICE_PATH is a compile-time constant, so its value is already
   * available here even though it is declared further down.
   */
  private static String SERVER = "https://" + SERVER_BASE + NetServices.SERVICE_PATH;
  public static String AUTH_SERVER = "https://www.appserver.example/";
  /**
   * Both URIs are concatenated once at class initialization, so later changes to AUTH_SERVER do
   * not reach them.
   */
  public static String GET_CLUB_URI = AUTH_SERVER + "apk/getClub.php";
  public static String AUTH_URI = AUTH_SERVER + "apk/auth.php";

  private static final String TAG = "NetServices";
  /**
   * Timeout given to each request's DefaultRetryPolicy: 60000 ms, that is 60 seconds.
   */
  public static final int MY_SOCKET_TIMEOUT_MS = 60000;
  /**
   * Script names that fit the service argument of get, getRaw and post, which append it directly
   * after SERVER.
   */
  public final static String ADD_USER = "addUser.php";
  public final static String CREDIT_USER = "creditUser.php";
  private final static String TICK_USER = "tickUser.php";
  public final static String GET_CLIENTS = "getClients.php";
  public final static String GET_MVMT = "listaMovtoUsr.php";
  public final static String GET_FUTURE_ROUNDS = "listaRodadasProgramadas.php";
  public final static String GET_ROUND_INFO = "getRoundInfo.php";
  public final static String BUY_FUTURE_ROUNDS = "vendeCartelaProgramada.php";
  public final static String BUY_CARDS = "vendeCartela.php";
  public final static String PAY_TICKET = "payTicket.php";
  public final static String CANCEL_TICKET = "cancelTicket.php";
  public final static String VERIFY_BOUGHT = "myLastCard.php";
  public final static String VERIFY_BOUGHT_BUY_CODE = "myLastCardBuyCode.php";
  public final static String GET_ROUND = "buscaCartela.php";
  public final static String SAVE_PASSWORD = "gravaSenha.php";
  public final static String GET_CLIENTS_TO_AUTH = "getAuthClientsList.php";
  public final static String CLIENTS_AUTHORIZE = "authorizeUser.php";
  public final static String PICKER_LOGIN = "pickerLoginJ.php";
  public final static String PICKER_SERVICES = "pickerServices.php";
  public final static String PICKER_SERVICES_J = "pickerServicesJ.php";
  public final static String GET_COUNTERS = "leiturauser.php";
  /**
   * Used only by the two login overloads, as TICK_USER is used only by tickUser.
   */
  private final static String LOGIN = "identifica.php";
  private final static String SERVICE_PATH = "rotinas_987/";

  /**
   * Unlike the script names above, these are query-string fragments beginning with "?f=".
   */
  public final static String CANCEL_BETSLIP = "?f=cancelBetslip";
  public final static String GET_FIN_HISTORY = "?f=getFinHistory";

  private final Context context;
  private final RequestQueue queue;
  public static String PRINTER_LOGO_URL = "https://" + SERVER_BASE + "apk/printer_logo.jpg";

  public static String getServerBase()
  {
    return (hasSSL ? "https://" : "http://") + SERVER_BASE;
  }

  /**
   * Run from testSSL's auth callback, which auth invokes on both success and failure.
   */
  static Runnable OnInitialized;

  /**
   * When hasSSL is false it returns at once, so initializing stays true and OnInitialized is not
   * run. Otherwise it sends auth and, in the callback, clears initializing before running
   * OnInitialized.
   */
  void testSSL() {
    if (!hasSSL)
      return;

    auth(object -> {
      initializing = false;
      if (OnInitialized != null)
        OnInitialized.run();
    });
  }

  /**
   * Only the static SERVER_BASE, SERVER and PRINTER_LOGO_URL change, so every instance uses the
   * new host on its next request; the AUTH_SERVER-based URIs are untouched.
   */
  public void setServerBase (String base)
  {
    SERVER_BASE = base;
    SERVER = "https://" + SERVER_BASE + SERVICE_PATH;
    PRINTER_LOGO_URL = "https://" + SERVER_BASE + "apk/printer_logo.jpg";
  }

  /**
   * Read by the constructor, so it must be set before a NetServices is built; changing it later
   * does not alter an existing queue.
   */
  public static boolean hasSSL = true;
  /**
   * Cleared only by testSSL's auth callback.
   */
  static boolean initializing = true;

  /**
   * Creates this instance's own Volley queue; with hasSSL the connections go through a HurlStack
   * override, otherwise the default stack is used.
   */
  public NetServices(Context context)
  {
    this.context = context;

    if (hasSSL) {
      queue = Volley.newRequestQueue(context,
          new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
              // The parent stack's connection is cast to HttpsURLConnection and given the default
              // SSL socket factory and the verifier from getHostnameVerifier. An exception while
              // setting them is only printed, and the connection is still returned.
              HttpsURLConnection urlConnection = (HttpsURLConnection) super.createConnection(url);
              try {
                urlConnection.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
                urlConnection.setHostnameVerifier(getHostnameVerifier());
              } catch (Exception e) {
                e.printStackTrace();
              }
              return urlConnection;
            }
          });
    } else
      queue = Volley.newRequestQueue (context);
  }

  /**
   * Callback used by every request method here; it receives a ResponseObject on both success and
   * failure.
   */
  public interface MyResponse
  {
    void run(ResponseObject result);
  }

  /**
   * Inner class, so showError reaches the enclosing instance's context. Success only tells whether
   * Volley delivered a body. Error stays -1 unless get or post read an error field. ResponseData
   * varies by method: a JSONObject, IndexedObject, String, VolleyError or string-resource id.
   */
  public class ResponseObject
  {
    public boolean Success;
    public int Error;
    public Object ResponseData;

    public ResponseObject(boolean success, int error, Object data)
    {
      this.Success = success;
      this.Error = error;
      this.ResponseData = data;
    }

    public void showError()
    {
      // An Integer is taken as a string resource id, as set by the R.string.erro fallbacks;
      // anything else goes through String.valueOf, so a null payload shows "null".
      Globals.showMessage(context, ResponseData instanceof Integer ? context.getString((Integer) ResponseData) : String.valueOf(ResponseData));
    }
  }

  /**
   * Shared by all instances; the success handlers that read a timestamp replace it with a new
   * Calendar parsed from the server's value.
   */
  public static Calendar LastServerTime = Calendar.getInstance();

  /**
   * Calls the register script on AUTH_SERVER with the device serial, version, device id,
   * credentials and the flag cf, sent as '1' or '0'; the username is URL-encoded.
   */
  public StringRequest register(String username, String password, boolean concordo, final NetServices.MyResponse response)
  {
    String path = AUTH_SERVER + "apk/register.php?" +
        "sn=" +
        Build.SERIAL +
        "&v=" +
        Globals.VERSION_CODE +
        "&did=" +
        Globals.DEVICE_ID +
        "&un=" +
        Uri.encode(username) +
        "&pw=" +
        password +
        "&s=" +
        "0" +
        "&cf=" +
        (concordo ? '1' : '0');

    StringRequest request = new StringRequest(path,
      response1 -> {
        String jsonstr = response1.trim();
        Log.d(TAG, jsonstr);
        // If parsing fails, jsonResp stays null, yet the callback still reports Success true; if
        // only "utc" is missing, jsonResp is kept and MyClock.adjust is skipped.
        JSONObject jsonResp = null;
        try {
          jsonResp = new JSONObject(jsonstr);
          LastServerTime.add(Calendar.HOUR_OF_DAY, 3);
          LastServerTime = Globals.mysqlDateToCalendar(jsonResp.getString("utc"));
          MyClock.adjust(LastServerTime);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        if (response != null) {
          response.run(new ResponseObject(true, -1, jsonResp));
        }
      }, error -> {
        ResponseObject resp;
        // A VolleyError with a message is passed on as the data; one without a message is replaced
        // by the R.string.erro resource id, which showError turns into text.
        if (error.getMessage() != null)
        {
          error.printStackTrace();
          resp = new ResponseObject(false, -1, error);
        }
        else
          resp = new ResponseObject(false, -1, R.string.erro);

        if (response != null) {
        response.run(resp);
        }
      });

    request.setRetryPolicy(new DefaultRetryPolicy(
        MY_SOCKET_TIMEOUT_MS,
        -1,
        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    queue.add(request);
    return request;
  }

  /**
   * Same handling as register, but only serial, version and device id go to AUTH_URI; testSSL uses
   * it as its single request.
   */
  public StringRequest auth(final NetServices.MyResponse response)
  {
    String path = AUTH_URI + "?" +
        "sn=" +
        Build.SERIAL +
        "&v=" +
        Globals.VERSION_CODE +
        "&did=" +
        Globals.DEVICE_ID;

    StringRequest request = new StringRequest(path,
      response1 -> {
        String jsonstr = response1.trim();
        Log.d(TAG, jsonstr);
        JSONObject jsonResp = null;
        try {
          jsonResp = new JSONObject(jsonstr);
          LastServerTime.add(Calendar.HOUR_OF_DAY, 3);
          LastServerTime = Globals.mysqlDateToCalendar(jsonResp.getString("utc"));
          MyClock.adjust(LastServerTime);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        if (response != null)
          response.run(new ResponseObject(true, -1, jsonResp));
      }, error -> {
        ResponseObject resp;
        if (error.getMessage() != null)
        {
          error.printStackTrace();
          resp = new ResponseObject(false, -1, error);
        }
        else
          resp = new ResponseObject(false, -1, R.string.erro);

        if (response != null)
          response.run(resp);
      });

    request.setRetryPolicy(new DefaultRetryPolicy(
        MY_SOCKET_TIMEOUT_MS,
        -1,
        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    queue.add(request);
    return request;
  }

  /**
   * Looks up a club by URL-encoded name on GET_CLUB_URI, parsing the body as JSON and setting the
   * clock from its "utc" field.
   */
  public StringRequest getClub(String name, final NetServices.MyResponse response)
  {
    String path = GET_CLUB_URI + '?' +
        "sn=" +
        Build.SERIAL +
        "&v=" +
        Globals.VERSION_CODE +
        "&name=" +
        Uri.encode(name);

    StringRequest request = new StringRequest(path,
      response1 -> {
        String jsonstr = response1.trim();
        Log.d(TAG, jsonstr);
        JSONObject jsonResp = null;
        try {
          jsonResp = new JSONObject(jsonstr);
          LastServerTime = Globals.mysqlDateToCalendar(jsonResp.getString("utc"));
          MyClock.adjust(LastServerTime);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        if (response != null)
          response.run(new ResponseObject(true, -1, jsonResp));
      }, error -> {
        ResponseObject resp;
        if (error.getMessage() != null)
        {
          error.printStackTrace();
          resp = new ResponseObject(false, -1, error);
        }
        else
          resp = new ResponseObject(false, -1, R.string.erro);

        if (response != null)
          response.run(resp);
      });

    request.setRetryPolicy(new DefaultRetryPolicy(
        MY_SOCKET_TIMEOUT_MS,
        -1,
        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    queue.add(request);
    return request;
  }

  /**
   * Variant that also sends rvId as rv and sets a retry count of 0, so Volley makes a single
   * attempt; the body is parsed as an IndexedObject of type LOGIN.
   */
  public StringRequest login(String id, String serialInfo, String rvId, final NetServices.MyResponse response)
  {
    String path = SERVER +
        LOGIN + "?" +
        "id=" +
        Uri.encode(id) +
        "&si=" +
        serialInfo +
        "&rv=" +
        rvId +
        "&v=" +
        Globals.VERSION_CODE +
        "&did=" +
        Globals.DEVICE_ID;

    StringRequest request = new StringRequest(path,
      response1 -> {
        String jsonstr = response1.trim();
        Log.d(TAG, jsonstr);
        IndexedObject jsonResp = null;
        try {
          // Server time comes from the third element of Response rather than a JSON field, and is
          // moved forward three hours before MyClock.adjust. Any exception, including a too-short
          // Response array, is caught; jsonResp is null only if this constructor threw, and
          // Success stays true either way.
          jsonResp = new IndexedObject(jsonstr, IndexedObject.OBJECT_TYPE.LOGIN);
          LastServerTime.add(Calendar.HOUR_OF_DAY, 3);
          LastServerTime = Globals.mysqlDateToCalendar(jsonResp.Response[2]);
          LastServerTime.add(Calendar.HOUR_OF_DAY, 3);
          MyClock.adjust(LastServerTime);
        } catch (Exception e) {
          e.printStackTrace();
        }
        if (response != null)
          response.run(new ResponseObject(true, -1, jsonResp));
      }, error -> {
        ResponseObject resp;
        if (error.getMessage() != null)
        {
          error.printStackTrace();
          resp = new ResponseObject(false, -1, error);
        }
        else
          resp = new ResponseObject(false, -1, R.string.erro);

        if (response != null)
          response.run(resp);
      });

    request.setRetryPolicy(new DefaultRetryPolicy(
        MY_SOCKET_TIMEOUT_MS,
        0,
        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    queue.add(request);
    return request;
  }

  /**
   * Same as the four-argument login without the rv parameter, and with the retry count -1 used by
   * the auth-server calls.
   */
  public StringRequest login(String id, String serialInfo, final NetServices.MyResponse response) {
    String path = SERVER +
        LOGIN + "?" +
        "id=" +
        Uri.encode(id) +
        "&si=" +
        serialInfo +
        "&v=" +
        Globals.VERSION_CODE +
        "&did=" +
        Globals.DEVICE_ID;

    StringRequest request = new StringRequest(path,
      response1 -> {
        String jsonstr = response1.trim();
        Log.d(TAG, jsonstr);
        IndexedObject jsonResp = null;
        try {
          jsonResp = new IndexedObject(jsonstr, IndexedObject.OBJECT_TYPE.LOGIN);
          LastServerTime.add(Calendar.HOUR_OF_DAY, 3);
          LastServerTime = Globals.mysqlDateToCalendar(jsonResp.Response[2]);
          LastServerTime.add(Calendar.HOUR_OF_DAY, 3);
          MyClock.adjust(LastServerTime);
        } catch (Exception e) {
          e.printStackTrace();
        }
        if (response != null)
          response.run(new ResponseObject(true, -1, jsonResp));
      }, error -> {
        ResponseObject resp;
        if (error.getMessage() != null)
        {
          error.printStackTrace();
          resp = new ResponseObject(false, -1, error);
        }
        else
          resp = new ResponseObject(false, -1, R.string.erro);

        if (response != null)
          response.run(resp);
      });

    request.setRetryPolicy(new DefaultRetryPolicy(
        MY_SOCKET_TIMEOUT_MS,
        -1,
        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    queue.add(request);
    return request;
  }

  /**
   * Sends the shared credential parameters to the tick script; the body is parsed as a LOGIN
   * IndexedObject, but no server time is read.
   */
  public StringRequest tickUser(final NetServices.MyResponse response) {
    String path = SERVER +
        TICK_USER + "?" +
        getParamsString();

    StringRequest request = new StringRequest(path,
      response1 -> {
        Log.d(TAG, response1);

        IndexedObject jsonResp = null;
        try {
          jsonResp = new IndexedObject(response1, IndexedObject.OBJECT_TYPE.LOGIN);
        } catch (Exception e) {
          e.printStackTrace();
        }

        if (response != null) {
          response.run(new ResponseObject(true, -1, jsonResp));
        }
      }, error -> {
        ResponseObject resp;
        if (error.getMessage() != null) {
          error.printStackTrace();
          resp = new ResponseObject(false, -1, error);
        } else
          resp = new ResponseObject(false, -1, R.string.erro);

        if (response != null) {
          response.run(resp);
        }
      });

    request.setRetryPolicy(new DefaultRetryPolicy(
        MY_SOCKET_TIMEOUT_MS,
        -1,
        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    queue.add(request);
    return request;
  }

  /**
   * The URL is SERVER + service + '?' + credential parameters + caller params, each of the last
   * prefixed with '&'. For a body {"error":0,"data":"...","utc":"..."}, the callback gets Success
   * true, Error 0 and the data as an unparsed string.
   */
  public StringRequest get(String service, Map<String, String> params, final NetServices.MyResponse response) {
    String path = SERVER +
        service +
        "?" +
        getParamsString() +
        paramsToString(params);

    StringRequest request = new StringRequest(path,
      response1 -> {
        Log.d(TAG, response1);

        int error = -1;
        String jsonStr = null;
        try {
          JSONObject jsonResp = new JSONObject(response1);
          // "error" wins over "result", and with neither, Error stays -1. A missing "data" throws
          // before "utc" is read, so the clock is not adjusted and the callback gets Success true
          // with a null payload.
          if (jsonResp.has("error"))
            error = jsonResp.getInt("error");
          else if (jsonResp.has("result"))
            error = jsonResp.getInt("result");
          jsonStr = jsonResp.getString("data");
          LastServerTime = Globals.mysqlDateToCalendar(jsonResp.getString("utc"));
          MyClock.adjust(LastServerTime);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        if (response != null)
          response.run(new ResponseObject(true, error, jsonStr));
      }, error -> {
        // Failures carry only the error message as data, which may be null.
        error.printStackTrace();
        ResponseObject resp = new ResponseObject(false, -1, error.getMessage());

        if (response != null)
          response.run(resp);
      });

    request.setRetryPolicy(new DefaultRetryPolicy(
        MY_SOCKET_TIMEOUT_MS,
        0,
        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    queue.add(request);
    return request;
  }

  /**
   * Like get, but the body is handed to the callback untouched and a failure carries the
   * VolleyError itself.
   */
  public StringRequest getRaw(String service, Map<String, String> params, final NetServices.MyResponse response) {
    String path = SERVER +
        service +
        "?" +
        getParamsString() +
        paramsToString(params);

    StringRequest request = new StringRequest(path,
      response1 -> {
        Log.d(TAG, response1);
        if (response != null)
          response.run(new ResponseObject(true, -1, response1));
      }, error -> {
        error.printStackTrace();
        ResponseObject resp = new ResponseObject(false, -1, error);

        if (response != null)
          response.run(resp);
      });

    request.setRetryPolicy(new DefaultRetryPolicy(
        MY_SOCKET_TIMEOUT_MS,
        0,
        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    queue.add(request);
    return request;
  }

  /**
   * The credential parameters stay in the query string while params travel in the form body
   * through getParams. An "error" field is required, since a missing one throws before "data" is
   * read. LastServerTime is updated without calling MyClock.adjust.
   */
  public StringRequest post(String service, final Map<String, String> params, final MyResponse response) {
    StringRequest sr = new StringRequest(Request.Method.POST, SERVER + service + "?" + getParamsString(),
      response1 -> {
        Log.d(TAG, response1);

        int error = -1;
        String jsonStr = null;
        try {
          JSONObject jsonResp = new JSONObject(response1);
          error = jsonResp.getInt("error");
          jsonStr = jsonResp.getString("data");
          LastServerTime = Globals.mysqlDateToCalendar(jsonResp.getString("utc"));
        } catch (JSONException e) {
          e.printStackTrace();
        }
        if (response != null)
          response.run(new ResponseObject(true, error, jsonStr));
      }, error -> {
        error.printStackTrace();
        ResponseObject resp = new ResponseObject(false, -1, error.getMessage());

        if (response != null)
          response.run(resp);
      }) {
      @Override
      protected Map<String, String> getParams() {
        return params;
      }
    };
    sr.setRetryPolicy(new DefaultRetryPolicy(
        MY_SOCKET_TIMEOUT_MS,
        0,
        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    queue.add(sr);
    return sr;
  }

  /**
   * Builds the caller's extra query parameters, each pair starting with '&' so the result can
   * follow getParamsString directly. Values are URL-encoded, keys are not, and null or empty
   * params yield "". Example: {"q": "a b"} gives "&q=a%20b".
   */
  private String paramsToString(Map<String, String> params) {
    String paramsLine = "";
    if (params != null)
      for (Map.Entry<String, String> value : params.entrySet()) {
        paramsLine += "&" + value.getKey() + "=" + Uri.encode(value.getValue());
      }
    return paramsLine;
  }

  /**
   * Read from Globals at call time, so userInfo must be set before tickUser, get, getRaw or post.
   * The ts value is the current epoch time in milliseconds, which makes each built URL distinct.
   */
  private String getParamsString() {
    return
        "vId=" +
        Globals.userInfo.Id +
        "&un=" +
        Uri.encode(Globals.userInfo.Username) +
        "&pw=" +
        Globals.Password +
        "&v=" +
        Globals.VERSION_CODE +
        "&did=" +
        Globals.DEVICE_ID +
        "&pid=" +
        Globals.PRODUCT_ID +
        "&rv=" +
        Globals.userInfo.RvId +
        "&ts=" +
        Calendar.getInstance().getTimeInMillis();
  }

  /**
   * Delegates each check to HttpsURLConnection's default hostname verifier at the moment of the
   * check.
   */
  private static HostnameVerifier getHostnameVerifier(){
    return (hostname, session) -> HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
  }

}
