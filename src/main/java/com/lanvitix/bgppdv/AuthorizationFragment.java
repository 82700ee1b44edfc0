/*
 * Gates the app on a server authorization of this device, and on a one-time device registration
 * when the server asks for one. onResume starts authorize(). Its callback either loads
 * Globals.clubInfo and tells the listener, switches the view to the login form, or queues another
 * try on the shared handler; onPause drops queued tries. authorize and registerDevice share the
 * request field, so one call at a time is tracked, and a confirmed registration posts authorize
 * again to finish the flow.
 */
package com.lanvitix.bgppdv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.lanvitix.bgppdv.classes.ClubInfo;
import com.lanvitix.bgppdv.classes.MyFragment;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationFragment extends MyFragment {

    /**
     * The pending server call, or null. authorize() does nothing while it is set, and each
     * callback clears it first so the next attempt can start.
     */
    private Request request;

    public AuthorizationFragment(){
        FRAGMENT_TAG = "fragment_auth";
    }

    private TextView tvDeviceId;
    /**
     * Carries every delayed authorize() retry; removeCallbacksAndMessages(null) in resetHandler
     * and onPause cancels all of them at once.
     */
    private final Handler handler = new Handler();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The inflated view is kept in mView and reused when the view is created again, so
        // visibility and texts set on it carry over.
        if(mView == null) {
            mView = inflater.inflate(R.layout.authorization_dialog, container, false);
        }

        tvDeviceId = mView.findViewById(R.id.textView39);
        tvDeviceId.setText(Globals.DEVICE_ID);

        return mView;
    }

    /**
     * Outcomes of one response: error 0 stores the club info and, if the app is new enough,
     * reports success. Errors 5 and 6 open the registration form without retrying, and any other
     * error code retries in 10 s. A parse failure, or a failed call while no club info exists yet,
     * retries in 60 s. A JSONException calls resetHandler and then reaches the null check, which
     * may call it again; the second call removes the first post, so only one 60 s retry stays
     * queued.
     */
    private void authorize() {
        if(request != null) return;

        request = new NetServices(getActivity()).auth(result -> {
            request = null;
            if (result.Success && result.ResponseData instanceof JSONObject) {
                try {
                    JSONObject response = (JSONObject) result.ResponseData;
                    if (response.getInt("error") == 0) {
                        Globals.clubInfo = ClubInfo.fromJson(response.getString("data"));

                        // Too old a build stops here with no retry and no listener call: a version
                        // code of 290 against a MinAppVersion of 291 replaces the device id with
                        // the update notice and hides the label and spinner.
                        if (Globals.VERSION_CODE < Globals.clubInfo.MinAppVersion) {
                            tvDeviceId.setText(getString(R.string.por_favor_atualize));
                            mView.findViewById(R.id.textView38).setVisibility(View.INVISIBLE);
                            mView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                            return;
                        }

                        // Makes the base URL end in a slash: "host/api" becomes "host/api/", while
                        // "host/api/" is left unchanged.
                        if (!Globals.clubInfo.BaseUrl.endsWith("/")) Globals.clubInfo.BaseUrl += "/";

                        // Success is reported only when a listener is set; this class never calls
                        // it with false.
                        if(listener != null)
                            listener.onResult(true);
                    } else {
                        if (response.getInt("error") == 5 || response.getInt("error") == 6){
                            showRegisterDevice();
                            return;
                        } else {
                            // The one retry, on the handler that onPause clears.
                            handler.postDelayed(this::authorize, 10000);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    resetHandler();
                }
            }

            // Also reached after a success, where clubInfo is set and nothing is queued; after a
            // failed call or non-object data, a missing clubInfo queues the 60 s retry.
            if(Globals.clubInfo == null) {
                resetHandler();
            }
        });
    }

    /**
     * Reveals the login form and hides the spinner; the register button always starts the
     * confirmation step by passing false.
     */
    private void showRegisterDevice(){
        mView.findViewById(R.id.llRegister).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.button46).setOnClickListener(v-> registerDevice(false));
        mView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
    }

    /**
     * Two-step registration: a call with false sends the credentials and, on error 0, asks the
     * user to confirm using the returned "saldo". Choosing "Sim" repeats the call with true, and
     * that success shows a message, then re-runs authorize. An empty login or password stops
     * before any request, with a toast and focus on the empty field.
     */
    private void registerDevice(boolean allowUseSaldo) {
        EditText etLogin = mView.findViewById(R.id.editTextTextPersonName11);
        EditText etPassword = mView.findViewById(R.id.editTextTextPassword4);
        Button button46 = mView.findViewById(R.id.button46);

        String login = etLogin.getText().toString();
        String password = etPassword.getText().toString();

        if (login.isEmpty()) {
            Toast.makeText(getActivity(), R.string.digite_o_usu_rio_, Toast.LENGTH_LONG).show();
            etLogin.requestFocus();
            return;
        }
        else if (password.isEmpty()) {
            Toast.makeText(getActivity(), R.string.digite_a_senha_, Toast.LENGTH_LONG).show();
            etPassword.requestFocus();
            return;
        }

        // The inputs stay disabled while the request is out; the callback re-enables them whatever
        // the result.
        mView.findViewById(R.id.llRegister).setEnabled(false);
        etPassword.setEnabled(false);
        etLogin.setEnabled(false);
        button46.setEnabled(false);


        try {
            // The server receives the SHA-1 of the password joined with Globals.PASS_SALT.
            password = Globals.SHA1(password + Globals.PASS_SALT);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Cancelling a pending call, possibly an authorize attempt, stops Volley from delivering
        // its response, so only this callback updates the request field.
        if(request != null) request.cancel();

        request = new NetServices(getActivity()).register(login, password, allowUseSaldo, result -> {
            request = null;

            mView.findViewById(R.id.llRegister).setEnabled(true);
            etPassword.setEnabled(true);
            etLogin.setEnabled(true);
            button46.setEnabled(true);

            if (result.Success) {
                if (result.ResponseData instanceof JSONObject) {
                    try {
                        JSONObject response = (JSONObject) result.ResponseData;
                        if (response.getInt("error") == 0) {
                            JSONObject data = response.getJSONObject("data");

                            if (!allowUseSaldo) {
                                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                alertDialog.setMessage("RESTANTES: " + data.getInt("saldo") + "\nConfirma liberação?");
                                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Não", (DialogInterface.OnClickListener) null);
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Sim", (dialog, i) -> registerDevice(true));
                                alertDialog.show();
                            } else {
                                Globals.showMessage(getActivity(), getString(R.string.dispositivo_regsitrado) + "\nRESTANTES: " + data.getInt("saldo"), () -> {
                                    // Posted so authorize runs after this callback returns;
                                    // request is already null here, so authorize is not skipped.
                                    new Handler().post(this::authorize);
                                    etPassword.setVisibility(View.INVISIBLE);
                                    etLogin.setVisibility(View.INVISIBLE);
                                    button46.setVisibility(View.INVISIBLE);
                                    mView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                                });
                            }
                        } else {
                            Globals.showMessage(getActivity(), (String) response.get("data"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (result.ResponseData instanceof String) {
                    Globals.showMessage(getActivity(), (String) result.ResponseData);
                } else {
                    Globals.showMessage(getActivity(), getString(R.string.houve_um_erro));
                }
            } else {
                if (result.ResponseData instanceof String)
                    Globals.showMessage(getActivity(), (String) result.ResponseData);
                else
                    Globals.showMessage(getActivity(), getString(R.string.houve_um_erro));
            }
        });
    }

    /**
     * Clears every queued try, including a pending 10 s retry, and queues a single retry 60 s
     * later.
     */
    private void resetHandler() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::authorize, 60000);
    }

    @Override
    public void onResume() {
        super.onResume();
        authorize();
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
    }

    private AuthorizationFragmentInterface listener;
    public void setListener(AuthorizationFragmentInterface listener) {
        this.listener = listener;
    }

    public interface AuthorizationFragmentInterface {
        void onResult(boolean authorized);
    }
}
