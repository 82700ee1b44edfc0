/*
 * Shows clients in one list with two modes picked by toggle buttons. Registered mode loads
 * GET_CLIENTS, can be filtered by typing, and opens a client detail fragment on tap. Pending mode
 * loads GET_CLIENTS_TO_AUTH and gives each row a button that asks for confirmation and then calls
 * CLIENTS_AUTHORIZE. Both loads and authorization share one request field, so at most one call is
 * tracked. A mode switch cancels whatever is running, empties the list and shows a progress dialog
 * the user can't dismiss until the reply comes. Registered mode is selected when the view is
 * created, and onBackPressed forwards back presses to an open detail fragment.
 */
package com.lanvitix.bgppdv;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.lanvitix.bgppdv.classes.ClientAuthInfo;
import com.lanvitix.bgppdv.classes.ClientInfo;
import com.lanvitix.bgppdv.classes.MyFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class FragmentClients extends MyFragment {
    private ToggleButton btAuth;
    private Button btNewClient;
    private ListView lvList;
    private EditText etSearch;
    /**
     * Full registered list from the last successful GET_CLIENTS reply. The search filter reads it
     * but never changes it.
     */
    private ArrayList<ClientInfo> clientList;
    /**
     * Buffer of search results. It is cleared and refilled on each keystroke and handed to a fresh
     * ClientsAdapter.
     */
    private ArrayList<ClientInfo> toShow;
    /**
     * The last detail fragment opened, kept so onBackPressed can consult it first.
     */
    private FragmentClient fragmentClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_clients, container, false);
        }
        btAuth = mView.findViewById(R.id.toggleButton);
        ToggleButton btToAuth = mView.findViewById(R.id.toggleButton2);
        btNewClient = mView.findViewById(R.id.button36);
        lvList = mView.findViewById(R.id.lvClients);

        // No adapter until the chosen mode's load finishes, so rows from a previous view are not
        // shown.
        lvList.setAdapter(null);

        lvList.setOnItemClickListener((parent, view, position, id) -> {
            // The adapter is read at click time because it is replaced on every mode switch and
            // search.
            ClientInfo ci = (ClientInfo) lvList.getAdapter().getItem(position);
            switchToClient(ci);
        });

        btNewClient.setOnClickListener(v -> switchToNewClient());

        btAuth.setOnClickListener(v -> selectAuth());

        btToAuth.setOnClickListener(v -> selectToAuth());

        etSearch = mView.findViewById(R.id.editTextTextPersonName9);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The filter runs on every change, so results follow each keystroke without a
                // submit step.
                applySearchFilter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return mView;
    }

    /**
     * Prefix matches come first, then substring matches not already added. For "an", "ana" is
     * listed before "joana". Matching is case-sensitive, and an empty string matches every client.
     * The filter applies to the registered list only: with no list loaded, or the pending list
     * shown, typing changes nothing.
     */
    private void applySearchFilter(String s) {
        if (clientList == null || lvList.getAdapter() instanceof ClientsToAuthAdapter) {
            return;
        }
        if (toShow == null) {
            toShow = new ArrayList<>();
        }
        // Results are rebuilt from scratch each time, so deleting characters widens the list
        // again.
        toShow.clear();

        for (ClientInfo ci : clientList) {
            if (ci.Username.startsWith(s)) {
                toShow.add(ci);
            }
        }

        for (ClientInfo ci : clientList) {
            // The second pass skips clients the prefix pass already added, so a name that matches
            // both ways is listed once.
            if (ci.Username.contains(s) && !toShow.contains(ci)) {
                toShow.add(ci);
            }
        }

        lvList.setAdapter(new ClientsAdapter(getActivity(), toShow));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs selectAuth through the registered toggle's click listener, so the first load
        // happens only once the view exists.
        btAuth.callOnClick();
    }

    private void switchToNewClient() {
        switchToClient(null);
    }

    private void switchToClient(ClientInfo client) {
        // A new detail fragment is created on every open, and its listener is this fragment's
        // onBackPressed.
        fragmentClient = new FragmentClient();
        fragmentClient.setListener(this::onBackPressed);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_container, fragmentClient)
                .addToBackStack("client");
        fragmentTransaction.commit();
        // The client is handed over after commit. switchToNewClient passes null here.
        fragmentClient.setClient(client);
    }

    private void selectAuth() {
        // Only registered mode offers the new-client button; pending mode hides it with GONE so it
        // takes no space.
        btNewClient.setVisibility(View.VISIBLE);
        updateAuth();
    }

    private void selectToAuth() {
        btNewClient.setVisibility(View.GONE);
        updateToAuth();
    }

    private Request request;
    private ProgressDialog progressDialog;

    private void updateAuth() {
        // Any call in flight is cancelled, including an authorization, because all of them share
        // this field.
        if (request != null) {
            request.cancel();
        }

        lvList.setAdapter(null);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.aguarde_));
        progressDialog.show();
        // The dialog can't be dismissed by the user; only the reply callback closes it.
        progressDialog.setCancelable(false);

        request = Globals.netServices.get(NetServices.GET_CLIENTS,
                null,
                response -> {
                    request = null;
                    progressDialog.dismiss();

                    if (response.Success && response.ResponseData != null) {
                        String json = (String) response.ResponseData;
                        try {
                            // The parsed list replaces clientList, and a null result is reported
                            // as an error toast.
                            clientList = ClientInfo.arrayFromJson(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (clientList == null) {
                            Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_SHORT).show();
                        } else {
                            ClientsAdapter ca = new ClientsAdapter(getActivity(), clientList);
                            lvList.setAdapter(ca);
                            // The search box is cleared so its text matches the unfiltered list
                            // that was just set.
                            etSearch.setText("");
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_SHORT).show();
                    }
                });

    }

    private void updateToAuth() {
        if (request != null) {
            request.cancel();
        }

        lvList.setAdapter(null);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.aguarde_));
        progressDialog.show();
        progressDialog.setCancelable(false);

        request = Globals.netServices.get(NetServices.GET_CLIENTS_TO_AUTH,
                null,
                response -> {
                    request = null;
                    progressDialog.dismiss();

                    if (response.Success && response.ResponseData != null) {
                        String json = (String) response.ResponseData;
                        // This local list leaves the clientList field untouched, and the search
                        // filter leaves this list alone.
                        ArrayList<ClientAuthInfo> clientList = null;
                        try {
                            clientList = ClientAuthInfo.arrayFromJson(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (clientList == null) {
                            Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_SHORT).show();
                        } else {
                            // Each row's button opens a confirmation dialog. Its positive button
                            // calls authorize with allowDuplicateImei false, and its negative
                            // button has no listener, so it only closes the dialog.
                            ClientsToAuthAdapter ca = new ClientsToAuthAdapter(getActivity(), clientList, ci -> {
                                AlertDialog dlg =
                                        new AlertDialog.Builder(getActivity()).create();

                                dlg.setMessage("Confirma autorização?");
                                dlg.setTitle("Confirmação");
                                dlg.setButton(AlertDialog.BUTTON_POSITIVE, "Sim", (dialog, which) -> authorize(ci, false));
                                dlg.setButton(AlertDialog.BUTTON_NEGATIVE, "Não", (DialogInterface.OnClickListener)null);
                                dlg.show();
                            });
                            lvList.setAdapter(ca);
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * Unlike the list loads, a pending request is not cancelled. A tap is ignored while any
     * request is in flight. allowDuplicateImei is true only on the retry after error 6.
     */
    private void authorize(ClientAuthInfo ci, boolean allowDuplicateImei) {
        // Because request is shared, a list load still running also blocks authorization.
        if (request != null)
            return;

        showWaitDialog(0);

        Map<String, String> dados = new HashMap<>();
        // A client is authorized by its Imei1 value, the same value shown in the row's phone
        // field.
        dados.put("imei", ci.Imei1);

        if (allowDuplicateImei) {
            // The retry is marked only by the ii key being present; its value is null.
            dados.put("ii", null);
        }

        request = Globals.netServices.get(NetServices.CLIENTS_AUTHORIZE,
                dados,
                response -> {
                    request = null;
                    hideWaitDialog();

                    if (response.Success && response.ResponseData != null) {
                        if (response.Error == 0) {
                            Toast.makeText(getActivity(), getString(R.string.usuario_autorizado), Toast.LENGTH_SHORT).show();
                            // On success the pending list is reloaded, which can start because
                            // request was cleared above.
                            updateToAuth();
                        }
                        else if (response.Error == 6) {
                            Globals.query(getActivity(), ((String)response.ResponseData)
                                    + ". Cadastrar este cliente com IMEI duplicado?", () -> {
                                // Posting to a Handler defers the retry until the query's callback
                                // has returned.
                                new Handler().post(() -> authorize(ci, true));
                            }, () -> {});
                        }
                        else {
                            // Other codes are shown by number; error 3, for example, shows "ERRO
                            // [3]".
                            Toast.makeText(getActivity(),
                                    "ERRO [" + response.Error + "]", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    static interface FragmentClientsAdapterListener {
        void onAuthorize(ClientAuthInfo ci);
    }

    /**
     * Adapter for the pending list. It keeps the caller's list and calls the listener when a row's
     * authorize button is tapped.
     */
    static class ClientsToAuthAdapter extends BaseAdapter {
        private final Context context;
        private final List<ClientAuthInfo> items;
        FragmentClientsAdapterListener listener;

        public ClientsToAuthAdapter(Context context, List<ClientAuthInfo> items,
                                    FragmentClientsAdapterListener listener) {
            this.context = context;
            this.listener = listener;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ClientAuthInfo getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from each item's Id field.
            return items.get(position).Id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // inflate the layout for each list row
            if (convertView == null) {
                // Only new rows are inflated. A recycled row gets every text and its click
                // listener set again below, so nothing from an earlier item remains.
                convertView = LayoutInflater.from(context).
                        inflate(R.layout.client_info_to_auth, null);
            }

            // get current item to be displayed
            ClientAuthInfo ci = items.get(position);

            // Obtém componentes
            TextView tvUsername = convertView.findViewById(R.id.textView53);
            TextView tvPhone = convertView.findViewById(R.id.textView54);
            TextView tvDate = convertView.findViewById(R.id.textView60);
            Button btAuthorize = convertView.findViewById(R.id.button52);

            // Mostra dados
            tvUsername.setText(ci.Username);
            tvPhone.setText(ci.Imei1);
            tvDate.setText(Globals.dateTimeToString(ci.DateRegistered));
            // The listener is replaced on each bind, so a recycled row authorizes the item now at
            // this position.
            btAuthorize.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onAuthorize(ci);
                }
            });

            // Rows alternate between two backgrounds by even or odd position. Both branches set a
            // color, so a recycled row never keeps the wrong one.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
            else {
                convertView.setBackgroundColor(Color.parseColor("#dbdbdb"));
            }

            return convertView;
        }
    }

    /**
     * Adapter for registered clients, used for both the full list and search results.
     */
    static class ClientsAdapter extends BaseAdapter {
        private final Context context;
        private final List<ClientInfo> items;

        public ClientsAdapter(Context context, List<ClientInfo> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ClientInfo getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).Id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // inflate the layout for each list row
            if (convertView == null) {
                convertView = LayoutInflater.from(context).
                        inflate(R.layout.client_info, null);
            }

            // get current item to be displayed
            ClientInfo ci = items.get(position);

            // Obtém componentes
            TextView tvUsername = convertView.findViewById(R.id.textView53);
            TextView tvFunds = convertView.findViewById(R.id.textView54);
            TextView tvPhone = convertView.findViewById(R.id.textView55);
            TextView tvEmail = convertView.findViewById(R.id.textView56);
            TextView tvDate = convertView.findViewById(R.id.textView57);
            TextView tvStatus = convertView.findViewById(R.id.textView58);

            // Mostra dados
            tvUsername.setText(ci.Username);
            tvFunds.setText(Globals.floatToCurrencyString(ci.Funds, true));
            tvPhone.setText(ci.Phone);
            // The email field is always set empty, even on recycled rows.
            tvEmail.setText("");
            // Since is shown as day/month/year only, without a time.
            tvDate.setText(Globals.dateToString(ci.Since, "dd/MM/yyyy"));
            tvStatus.setText(ci.getStatusString());

            if (position % 2 == 0) {
                convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
            else {
                convertView.setBackgroundColor(Color.parseColor("#dbdbdb"));
            }

            return convertView;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passes the call still pending, if any, and the last load's dialog to cancelRequest.
        cancelRequest(request, progressDialog);
    }

    /**
     * Returns true only when the detail fragment is visible and its own onBackPressed returned
     * false; in that case this pops the back stack. Every other case returns false, including when
     * the detail fragment says it handled the press itself.
     */
    public boolean onBackPressed() {
        if (fragmentClient != null && fragmentClient.isVisible()) {
            boolean b = fragmentClient.onBackPressed();
            if (!b) {
                getFragmentManager().popBackStack();
                return true;
            }
            else {
                return false;
            }
        }
        return false;
    }

}
