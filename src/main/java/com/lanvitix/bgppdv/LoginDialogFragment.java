/*
 * Runs a login dialog that the user can't cancel: it takes a club id, a username and a password,
 * finds the club's server on first use, logs in and reports the result to a registered listener. A
 * click on the login button checks the fields, hashes the typed password with a salt (or reuses
 * the stored hash), shows a progress dialog and calls getClub. getClub fetches ClubInfo only while
 * Globals.clubInfo is null, points Globals.netServices at its base URL, then calls login. The hash
 * passes between these steps through lpass. After a successful login the user may save or forget
 * the credentials in the "settings" preferences, and the next onViewCreated reads them back.
 */
package com.lanvitix.bgppdv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.lanvitix.bgppdv.classes.ClubInfo;
import com.lanvitix.bgppdv.classes.IndexedObject;
import com.lanvitix.bgppdv.classes.IndexedObjectException;
import com.lanvitix.bgppdv.classes.UserInfo;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialogFragment extends DialogFragment {

    /**
     * Alphabet for the placeholder password: ten digits and 26 lowercase letters, 36 characters in
     * all.
     */
    private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";
    private LoginDialogInterface loginDialogInterface;

    public void setListener(LoginDialogInterface listener) {
        loginDialogInterface = listener;
    }

    /**
     * onResult(true) comes after a successful login, and returning true lets the fragment go on to
     * the save prompt; onResult(false) comes from the back key, and its return value is ignored.
     */
    public interface LoginDialogInterface {
        boolean onResult(boolean loggedIn);
    }

    private EditText tvUsername;
    private EditText tvPassword;
    private TextView tvDeviceId;
    private TextView tVersion;


    /**
     * Loaded from preferences in onViewCreated. A non-null savedPassword means the password field
     * holds a random placeholder, so the stored hash is sent instead of the field's text.
     */
    private String savedUsername;
    private String savedPassword;
    private EditText tvClubId;
    private TextView tvClubName;
    /**
     * Hashed password for the current attempt. It is set before getClub runs and is read later by
     * login and by its success branch.
     */
    private String lpass;
    /**
     * Club lookup in flight; while it is non-null, getClub won't start a second one.
     */
    private Request request;
    private String savedClubId;

    // Editing the fields discards the stored credentials
    private final TextWatcher textChangedListener = new TextWatcher() {
        // On the first edit, the password field and the saved values are cleared, so the next
        // click hashes whatever is typed. Removing the watcher from the password field before
        // setText keeps that setText from calling this method again.
        public void afterTextChanged(Editable s) {
            tvPassword.removeTextChangedListener(this);
            tvUsername.removeTextChangedListener(this);

            tvPassword.setText("");
            savedUsername = null;
            savedPassword = null;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };
    /**
     * Shown from the click until a reply ends the attempt; it can't be cancelled, so the button
     * can't be pressed again meanwhile.
     */
    private ProgressDialog pd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_login, container, false);

        // requestFeature must run before the dialog's content is set, so it is done here while the
        // view is being inflated.
        if (getDialog() != null && getDialog().getWindow() != null)
        {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no activity, neither the views nor the preferences can be set up.
        if (getActivity() == null)
            return;

        tvUsername = view.findViewById(R.id.editText1);
        tvPassword = view.findViewById(R.id.editText2);
        tvDeviceId = view.findViewById(R.id.textView21);
        tVersion = view.findViewById(R.id.textView25);
        tvClubName = view.findViewById(R.id.textView27);
        tvClubId = view.findViewById(R.id.etClubId);

        tvDeviceId.setText(Globals.DEVICE_ID);
        tVersion.setText(Globals.VERSION_NAME);
        // When Globals.isPagSeguro() is true, the club id field is hidden, an empty club id is
        // accepted, and the name of an already known club is shown.
        tvClubId.setVisibility(Globals.isPagSeguro() ? View.GONE : View.VISIBLE);

        if (Globals.isPagSeguro() && Globals.clubInfo != null) {
            tvClubName.setText(Globals.clubInfo.Name);
        }

        view.findViewById(R.id.button1).setOnClickListener(view1 -> {
            if (getActivity() == null)
                return;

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

            String pass = tvPassword.getText().toString();
            if (pass.isEmpty()) {
                Globals.showMessage(getActivity(), getActivity().getString(R.string.digite_a_senha_));
                tvPassword.requestFocus();
                return;
            }

            // A null savedPassword means the user typed the password, so it becomes SHA1(typed +
            // PASS_SALT); for example "abc" is sent as SHA1("abc" + PASS_SALT). Otherwise the
            // field holds only the placeholder, and the stored hash is sent.
            if (savedPassword == null) {
                try {
                    pass = Globals.SHA1(pass + Globals.PASS_SALT);
                } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            else {
                pass = savedPassword;
            }

            pd = new ProgressDialog(getActivity());
            pd.setMessage(getActivity().getString(R.string.aguarde_));
            pd.setCancelable(false);
            pd.show();

            lpass = pass;

            // While NetServices is still initializing, getClub is left in its OnInitialized
            // callback instead of running now.
            if (NetServices.initializing)
            {
                NetServices.OnInitialized = this::getClub;
            } else {
                getClub();
            }
        });

        // The back key is handled by the onBackPressed override in onCreateDialog, which passes it
        // to the listener.
        setCancelable(false);

        SharedPreferences pref = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        savedUsername = pref.getString("username", null);
        savedPassword = pref.getString("password", null);
        savedClubId = pref.getString("clubId", null);

        if (savedUsername != null)
            tvUsername.setText(savedUsername);

        // The placeholder matches the real password in neither length nor characters.
        if (savedPassword != null)
            tvPassword.setText(getDummyPassword());

        if (savedClubId != null)
            tvClubId.setText(savedClubId);

        // Posting attaches the watchers only after the current main-thread work has finished, so
        // the text set during setup doesn't count as a user edit.
        if (savedPassword != null) {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(() -> {
                tvUsername.addTextChangedListener(textChangedListener);
                tvPassword.addTextChangedListener(textChangedListener);
                tvClubId.addTextChangedListener(textChangedListener);
            });

            view.findViewById(R.id.button1).requestFocus();
        }
    }

    /**
     * If the club is already known, login is posted rather than called, so it runs after the
     * current callback. Otherwise a single lookup is sent with the typed club id; any reply that
     * stops the attempt dismisses pd.
     */
    private void getClub()
    {
        if (Globals.clubInfo != null)
        {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(this::login);
            return;
        }

        if (request != null)
            return;

        request = new NetServices(getActivity()).getClub(tvClubId.getText().toString(), response -> {
            // Cleared first, so a later attempt can send a new lookup.
            request = null;

            if (response.Success && response.ResponseData instanceof JSONObject) {
                try {
                    Globals.clubInfo = ClubInfo.fromJson(((JSONObject) response.ResponseData).getString("data"));

                    // Makes the base URL end in a slash, so a base ending in "api" becomes "api/".
                    if (!Globals.clubInfo.BaseUrl.endsWith("/"))
                        Globals.clubInfo.BaseUrl = Globals.clubInfo.BaseUrl + "/";

                    // This must come before login, so the login request goes to the club's own
                    // server.
                    Globals.netServices.setServerBase(Globals.clubInfo.BaseUrl);
                    login();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.clube_nao_encontrado, Toast.LENGTH_SHORT).show();
                    tvClubId.requestFocus();
                    pd.dismiss();
                }
            } else {
                // Globals.clubInfo stays null, so the next click looks the club up again.
                Toast.makeText(getActivity(), R.string.houve_um_erro, Toast.LENGTH_SHORT).show();
                pd.dismiss();
            }
        });
    }

    public static LoginDialogFragment newInstance() {
        return new LoginDialogFragment();
    }

    /**
     * When no club is known, login calls getClub again. Otherwise it sends the username and lpass
     * and checks the reply's RawData for the markers OKSI, NOSH and NOSI, in that order; the
     * numbered suffixes (0) to (3) show which error branch was taken.
     */
    private void login()
    {
        if (Globals.clubInfo == null) {
            getClub();
            return;
        }

        Globals.netServices.login(tvUsername.getText().toString(), lpass, response -> {
            // Each branch below ends the attempt, so the progress dialog is dismissed first.
            pd.dismiss();

            if (response.Success) {
                if (response.ResponseData instanceof IndexedObject) {
                    IndexedObject o = ((IndexedObject)response.ResponseData);

                    // contains matches substrings, so if several markers appear, the first one
                    // checked wins.
                    if (o.RawData.contains("OKSI")) {
                        UserInfo user = null;
                        try {
                            user = UserInfo.fromIndexed(o.RawData);
                            user.Username = tvUsername.getText().toString();
                        } catch (IndexedObjectException e) {
                            e.printStackTrace();
                        }

                        if (user != null) {
                            // Globals.Password holds the hash, which onLoginSuccessfull compares
                            // with the stored value and may save.
                            Globals.Password = lpass;
                            Globals.userInfo = user;

                            if (getActivity() != null) {
                                Globals.getPrinterLogo(getActivity());

                                if (loginDialogInterface != null) {
                                    // When the listener returns false, this fragment neither
                                    // prompts nor dismisses itself.
                                    if (loginDialogInterface.onResult(true))
                                        onLoginSuccessfull();
                                }
                            }
                        } else {
                            Globals.showMessage(getActivity(), getString(R.string.erro) + " (1)");
                        }
                    } else if (o.RawData.contains("NOSH")) {
                        Globals.showMessage(getActivity(), getString(R.string.nao_autorizado));
                    } else if (o.RawData.contains("NOSI")) {
                        Globals.showMessage(getActivity(), getString(R.string.usuario_ou_senha_incorreta));
                    } else {
                        Globals.showMessage(getActivity(), getString(R.string.erro) + " (0)");
                    }
                } else {
                    Globals.showMessage(getActivity(), getString(R.string.erro) + " (2) - " +response.ResponseData);
                }
            } else {
                Globals.showMessage(getActivity(), getString(R.string.erro) + " (3) - "+response.ResponseData);
            }
        });
    }

    // Placeholder text shown in the password field when a saved password exists
    private static String getDummyPassword() {
        Random r = new Random();
        int numChars = r.nextInt(10) + 8;
        StringBuilder sb = new StringBuilder(numChars);
        for (int i = 0; i < numChars; i++)
            sb.append(ALLOWED_CHARACTERS.charAt(r.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    /**
     * The user is asked about saving only if a stored value is missing or differs from the current
     * username, hash or club Number; if all three match, the dialog closes at once. "No" removes
     * all three keys and "Yes" writes them, and either choice then dismisses.
     */
    private void onLoginSuccessfull()
    {
        if (getActivity() == null)
            return;

        SharedPreferences pref = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        String username = pref.getString("username", null);
        String password = pref.getString("password", null);
        String clubId = pref.getString("clubId", null);

        String message = null;
        if (username == null || password == null || clubId == null) {
            message = getActivity().getString(R.string.deseja_salvar_o_usu_rio_e_senha_);
        } else if (!username.equals(Globals.userInfo.Username) || !password.equals(Globals.Password) || !clubId.equals(Globals.clubInfo.Number)) {
            message = getActivity().getString(R.string.deseja_salvar_o_usu_rio_e_senha_);
        }

        if (message == null) {
            dismiss();
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(null);
        alertDialog.setMessage(message);

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.n_o), (dialogInterface, i) -> {
            SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = settings.edit();
            e.remove("username");
            e.remove("password");
            e.remove("clubId");
            e.apply();

            dismiss();
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.sim), (dialogInterface, i) -> {
            SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = settings.edit();
            e.putString("username", Globals.userInfo.Username);
            e.putString("password", Globals.Password);
            e.putString("clubId", Globals.clubInfo.Number);
            e.apply();
            dismiss();
        });

        alertDialog.show();

    }

    /**
     * Committing with state loss lets the dialog be shown after the activity has saved its state.
     * If an IllegalStateException is still thrown, it is logged and the dialog is not shown.
     */
    @Override
    public void show(FragmentManager manager, String tag)
    {
        try
        {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        }
        catch (IllegalStateException e) { Log.d("LoginDialogFragment", "Exception", e );}
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // onBackPressed doesn't call super, so the back key never closes the dialog by itself;
        // only the listener hears it.
        return new Dialog(getActivity(), getTheme())
        {
            @Override
            public void onBackPressed()
            {
                if (loginDialogInterface != null)  {
                    loginDialogInterface.onResult(false);
                }
            }
        };

    }
}
