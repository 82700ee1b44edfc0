/*
 * Shows a non-cancelable login dialog that gathers club id, username, password and an rv id,
 * resolves the club's server, then logs in and offers to remember the credentials. A button click
 * validates the fields, hashes the password (or reuses a saved hash), and hands off to getClub,
 * which fetches club info when needed and then calls login. The shared state lives in Globals:
 * clubInfo and the server base are set by getClub and read by login, while userInfo and Password
 * are set by login and read by onLoginSuccessful. Saved credentials live in the "settings"
 * SharedPreferences under the keys username, password, clubId and rvId.
 */
package com.lanvitix.bgppdv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.lanvitix.bgppdv.classes.ClubInfo;
import com.lanvitix.bgppdv.classes.IndexedObject;
import com.lanvitix.bgppdv.classes.UserInfo;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialog2Fragment extends DialogFragment {
    private EditText tvClubId;
    private EditText tvUsername;
    private EditText tvPassword;
    private TextView tvDeviceId;
    private TextView tVersion;
    private TextView tvClubName;
    private TextView tvRvName;
    private TextView tvRv;
    private ProgressDialog pd;
    /**
     * Non-null only while a club lookup is in flight; getClub uses it to avoid issuing a second
     * lookup.
     */
    private Request request;
    /**
     * Hashed password carried from the button click to login, since login runs later from a
     * callback.
     */
    private String lpass;

    private LoginDialogFragment.LoginDialogInterface loginDialogInterface;

    /**
     * Values read from the "settings" preferences in onViewCreated; savedPassword is the
     * already-hashed value written by onLoginSuccessful, not the typed text.
     */
    private String savedUsername;
    private String savedPassword;
    private String savedClubId;
    private String savedRvId;

    public void setListener(LoginDialogFragment.LoginDialogInterface l) {
        loginDialogInterface = l;
    }

    // Editing the fields discards the saved credentials
    private final TextWatcher textChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The listener detaches itself from these fields before clearing the password, so the
            // setText below does not re-enter it and the reset happens on the first edit only.
            tvPassword.removeTextChangedListener(this);
            tvUsername.removeTextChangedListener(this);
            tvPassword.setText("");

            // With both saved values null, the next click hashes whatever is typed instead of
            // reusing the stored hash behind the placeholder.
            savedUsername = null;
            savedPassword = null;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.activity_login_2, container, false);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Tapping this image shows the club id field (except on PagSeguro) and the rv field again,
        // since both are hidden when saved values exist.
        ret.findViewById(R.id.imageView5).setOnClickListener(view -> {
            tvClubId.setVisibility(Globals.isPagSeguro() ? View.GONE : View.VISIBLE);
            tvRv.setVisibility(View.VISIBLE);
        });

        return ret;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() == null) return;

        tvUsername = view.findViewById(R.id.editText1);
        tvPassword = view.findViewById(R.id.editText2);
        tvDeviceId = view.findViewById(R.id.textView21);
        tVersion = view.findViewById(R.id.textView25);
        tvClubName = view.findViewById(R.id.textView27);
        tvRvName = view.findViewById(R.id.textView62);
        tvClubId = view.findViewById(R.id.etClubId);
        tvRv = view.findViewById(R.id.etRvId);

        tvDeviceId.setText(Globals.DEVICE_ID);
        tVersion.setText(Globals.VERSION_NAME);
        tvClubName.setText("");
        tvRvName.setText("");

        tvClubId.setVisibility(Globals.isPagSeguro() ? View.GONE : View.VISIBLE);

        if (Globals.isPagSeguro() && Globals.clubInfo != null) {
            tvClubName.setText(Globals.clubInfo.Name);
            tvClubId.setText(Globals.clubInfo.Number);
        }

        view.findViewById(R.id.button1).setOnClickListener(view1 -> {
            if (getActivity() == null) return;

            String password = null;
            String clubId = tvClubId.getText().toString();

            if (!Globals.isPagSeguro() && clubId.isEmpty()) {
                Globals.showMessage(getActivity(), getActivity().getString(R.string.digite_o_clube));
                tvClubId.requestFocus();
                return;
            }

            if (tvUsername.getText().toString().isEmpty()) {
                Globals.showMessage(getActivity(), getActivity().getString(R.string.digite_o_usu_rio_));
                tvUsername.requestFocus();
                return;
            }
            password = tvPassword.getText().toString();
            if (password.isEmpty()) {
                Globals.showMessage(getActivity(), getActivity().getString(R.string.digite_a_senha_));
                tvPassword.requestFocus();
                return;
            }

            // A null savedPassword means the field holds real typed text, which is hashed with the
            // salt. Otherwise the field holds only the random placeholder from getDummyPassword,
            // and the stored hash is used directly.
            if (savedPassword == null) {
                try {
                    password = Globals.SHA1(password + Globals.PASS_SALT);
                } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                password = savedPassword;
            }

            pd = new ProgressDialog(getActivity());
            pd.setMessage(getActivity().getString(R.string.aguarde_));
            pd.setCancelable(false);
            pd.show();

            lpass = password;
            // If NetServices is still initializing, getClub is registered as its completion
            // callback rather than run now, so the lookup waits for the network layer.
            if (NetServices.initializing) {
                NetServices.OnInitialized = this::getClub;
            } else {
                getClub();
            }
        });
        setCancelable(false);

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        savedUsername = sharedPreferences.getString("username", null);
        savedPassword = sharedPreferences.getString("password", null);
        savedClubId = sharedPreferences.getString("clubId", null);
        savedRvId = sharedPreferences.getString("rvId", null);

        // A club already loaded in Globals that differs from the saved club makes the saved login
        // stale, so it is cleared both in memory and in preferences. Putting null into a
        // SharedPreferences editor removes the key.
        if (Globals.clubInfo != null && !Globals.clubInfo.Number.equals(savedClubId)) {
            savedUsername = null;
            savedPassword = null;
            savedClubId = null;
            savedRvId = null;

            SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("username", null);
            editor.putString("password", null);
            editor.putString("clubId", null);
            editor.putString("rvId", null);
            editor.apply();
        }

        if(savedUsername != null) {
            tvUsername.setText(savedUsername);
        }
        if(savedPassword != null) {
            // The real password is never shown; a random string of 8 to 17 characters only marks
            // that a saved hash will be used.
            tvPassword.setText(getDummyPassword());
        }
        if(savedClubId != null) {
            tvClubId.setText(savedClubId);
            tvClubId.setVisibility(View.GONE);

            tvClubName.setText("Clube: " + savedClubId);
        }
        if(savedRvId != null) {
            tvRv.setText(savedRvId);
            tvRv.setVisibility(View.GONE);

            tvRvName.setText("ID do caixa: " + savedRvId);
        }


        // Listeners are attached in a posted message, after this setup pass has finished filling
        // the fields, so only later edits trigger the credential reset.
        if(savedPassword != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                tvUsername.addTextChangedListener(textChangedListener);
                tvPassword.addTextChangedListener(textChangedListener);
                tvClubId.addTextChangedListener(textChangedListener);
            });
            view.findViewById(R.id.button1).requestFocus();
        }
    }

    private void getClub() {
        // When club info is already loaded and the typed club id still matches the saved one, the
        // lookup is skipped. login is posted to the main looper instead of being called directly.
        if(Globals.clubInfo != null && savedClubId != null) {
            if(savedClubId.equals(tvClubId.getText().toString())) {
                new Handler(Looper.getMainLooper()).post(this::login);
                return;
            }
        }

        if(request != null) return;

        // The club lookup response supplies Globals.clubInfo and the server base that login
        // depends on. Every path through the response either continues to login or dismisses the
        // progress dialog.
        request = (new NetServices(getActivity())).getClub(tvClubId.getText().toString(), response -> {
            request = null;
            if (response.Success && response.ResponseData instanceof JSONObject) {
                try {
                    Globals.clubInfo = ClubInfo.fromJson(((JSONObject) response.ResponseData).getString("data"));
                    // The base URL is normalised to end in a slash, so that, for example,
                    // "host/api" becomes "host/api/" before it is handed to setServerBase.
                    if (!Globals.clubInfo.BaseUrl.endsWith("/")) {
                        Globals.clubInfo.BaseUrl += "/";
                    }
                    Globals.netServices.setServerBase(Globals.clubInfo.BaseUrl);
                    login();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.clube_nao_encontrado, Toast.LENGTH_SHORT).show();
                    tvClubId.requestFocus();
                    // The progress dialog is dismissed on failure so the user can correct the club
                    // id and try again.
                    pd.dismiss();
                }
            } else {
                Toast.makeText(getActivity(), R.string.houve_um_erro, Toast.LENGTH_SHORT).show();
                pd.dismiss();
            }
        });
    }

    public static LoginDialog2Fragment newInstance() {
        return new LoginDialog2Fragment();
    }

    private void login() {
        // A null clubInfo routes back through getClub, which fetches it and calls login again on
        // success.
        if(Globals.clubInfo == null) {
            getClub();
            return;
        }

        // The hashed lpass is sent, together with the rv id text as typed. The progress dialog is
        // dismissed first on every response.
        Globals.netServices.login(tvUsername.getText().toString(), lpass, tvRv.getText().toString(), response -> {
            pd.dismiss();
            if (response.Success) {
                if (response.ResponseData instanceof IndexedObject) {
                    IndexedObject result = (IndexedObject) response.ResponseData;
                    // The raw response is matched by substring. OKSI leads to parsing the user,
                    // while NOSH, NOSI and NORV each map to their own message; anything else shows
                    // error (0).
                    if (result.RawData.contains("OKSI")) {
                        UserInfo userInfo = null;
                        try {
                            userInfo = UserInfo.fromIndexed(result.RawData);
                            // Username is taken from the field, not from the parsed response, so
                            // it matches what onLoginSuccessful compares against preferences.
                            userInfo.Username = tvUsername.getText().toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (userInfo != null) {
                            Globals.Password = lpass;
                            Globals.userInfo = userInfo;
                            try {
                                // A non-numeric or empty rv id becomes 0; for example, an empty
                                // field gives RvId 0.
                                Globals.userInfo.RvId = Integer.parseInt(tvRv.getText().toString());
                            } catch (Exception ex) {
                                Globals.userInfo.RvId = 0;
                            }

                            if (getActivity() != null) {
                                Globals.getPrinterLogo(getActivity());

                                if (loginDialogInterface != null) {
                                    // The listener's return value decides whether the save prompt
                                    // runs. With no listener set, nothing further happens and the
                                    // dialog stays open.
                                    if (loginDialogInterface.onResult(true)) {
                                        onLoginSuccessful();
                                    }
                                }
                            }
                        } else {
                            Globals.showMessage(getActivity(), getString(R.string.erro) + " (1)");
                        }
                    } else if (result.RawData.contains("NOSH")) {
                        Globals.showMessage(getActivity(), getString(R.string.aguardando_autorizacao));
                    } else if (result.RawData.contains("NOSI")) {
                        Globals.showMessage(getActivity(), getString(R.string.usuario_ou_senha_incorreta));
                    } else if (result.RawData.contains("NORV")) {
                        Globals.showMessage(getActivity(), getString(R.string.revenda_invalida));
                    } else
                        Globals.showMessage(getActivity(), getString(R.string.erro) + " (0)");
                } else {
                    Globals.showMessage(getActivity(), getString(R.string.erro) + " (2)" + " - " + response.ResponseData);
                }
            } else {
                Globals.showMessage(getActivity(), getString(R.string.erro) + " (3)" + " - " + response.ResponseData);
            }
        });
    }

    // Random placeholder shown in the password field when a saved password exists
    private static String getDummyPassword()
    {
        String ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnm";
        Random random=new Random();
        // Length is fixed by the initial capacity: nextInt(10) gives 0 to 9, so for example 3
        // gives 11. The loop bound reads capacity(), which stays 11 because appends never exceed
        // it.
        StringBuilder sb=new StringBuilder(random.nextInt(10) + 8);

        for(int i = 0;i<sb.capacity();i++)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));

        return sb.toString();
    }

    private void onLoginSuccessful() {
        if(getActivity() == null) return;

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        String un = sharedPreferences.getString("username", null);
        String pw = sharedPreferences.getString("password", null);
        String cid = sharedPreferences.getString("clubId", null);
        int rid;
        try {
            // A missing key parses "" and fails, so rid falls back to 0, the same default login
            // gives RvId.
            rid = Integer.parseInt(sharedPreferences.getString("rvId", ""));
        } catch (Exception ex) {
            rid = 0;
        }

        String message;
        // The save prompt appears when any stored value is missing or when any of the four differs
        // from the current login. Only an exact match of username, hash, club number and rv id
        // dismisses silently.
        if(un == null || pw == null || cid == null) {
            message = getActivity().getString(R.string.deseja_salvar_o_usu_rio_e_senha_);
        } else if(!un.equals(Globals.userInfo.Username) ||
                !pw.equals(Globals.Password) ||
                !cid.equals(Globals.clubInfo.Number) ||
                rid != Globals.userInfo.RvId) {
            message = getActivity().getString(R.string.deseja_salvar_o_usu_rio_e_senha_);
        } else {
            dismiss();
            return;
        }

        final AlertDialog alert = (new AlertDialog.Builder(getActivity())).create();
        alert.setTitle(null);
        alert.setMessage(message);

        // Declining removes all four keys, so the next dialog starts with empty fields and no
        // placeholder.
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.n_o), (dialogInterface, i) -> {
            SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("username");
            editor.remove("password");
            editor.remove("clubId");
            editor.remove("rvId");
            editor.apply();

            dismiss();
        });
        alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.sim), (dialog, which) -> {
            SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Accepting stores the hash in Globals.Password rather than the typed text;
            // onViewCreated later reuses this hash as savedPassword.
            editor.putString("username", Globals.userInfo.Username);
            editor.putString("password", Globals.Password);
            editor.putString("clubId", Globals.clubInfo.Number);
            editor.putString("rvId", String.valueOf(Globals.userInfo.RvId));
            editor.apply();

            dismiss();
        });

        alert.show();
    }

    /**
     * The dialog is added with commitAllowingStateLoss so showing it after the host has saved its
     * state does not throw. Any IllegalStateException from the transaction is only logged.
     */
    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("LoginDialogFragment", "Exception", e);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Back is intercepted without calling super, so it never closes the dialog by itself. It
        // only reports false to the listener, which fits the setCancelable(false) set in
        // onViewCreated.
        return new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
                if(loginDialogInterface != null) {
                    loginDialogInterface.onResult(false);
                }
            }
        };
    }
}
