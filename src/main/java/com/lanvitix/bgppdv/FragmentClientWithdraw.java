/*
 * Lets the user take an amount out of one client's funds. setClient stores the client and shows
 * its name, current funds and a zeroed amount field. The button posts the client id, type "1" and
 * the parsed amount to CREDIT_USER, the same service the credit screen uses with type "0". During
 * the call a progress dialog is shown and input is disabled until the callback restores it. When
 * the server reports Error 0, Funds on the local client drops by the amount and the listener's
 * onFinish fires; other outcomes become toasts. A single tracked request is cancelled when a new
 * one starts and is handed to cancelRequest on destroy.
 */
package com.lanvitix.bgppdv;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.lanvitix.bgppdv.classes.ClientInfo;
import com.lanvitix.bgppdv.classes.MyFragment;

import java.util.HashMap;
import java.util.Map;

public class FragmentClientWithdraw extends MyFragment  {
    public FragmentClientWithdraw() {
        super();
    }

    public interface FragmentClientWithdrawInterface {
        void onFinish();
    }
    /**
     * Notified after a completed withdrawal, once the local Funds already reflects it.
     */
    private FragmentClientWithdrawInterface listener;

    public void setListener(FragmentClientWithdrawInterface listener) {
        this.listener = listener;
    }

    private EditText etValue;
    private TextView tvName;
    private TextView tvFunds;
    private Button btDoit;

    private ClientInfo client;
    /**
     * Records that setClient came before the view was created; onCreateView checks it and
     * refreshes the form then.
     */
    private boolean updatePending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mView survives view recreation, so the layout is inflated only the first time.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_client_withdraw, container, false);
        }

        etValue = mView.findViewById(R.id.editTextTextPersonName3);
        tvName = mView.findViewById(R.id.editTextTextPersonName);
        tvFunds = mView.findViewById(R.id.editTextTextPersonName2);

        btDoit = mView.findViewById(R.id.button40);
        btDoit.setOnClickListener(v -> doIt());

        if (updatePending) {
            updateView();
        }

        return mView;
    }

    public void setClient(ClientInfo client) {
        this.client = client;
        updateView();
    }

    /**
     * The text fields can't be touched until onCreateView has found them, so until then this only
     * sets the pending flag.
     */
    private void updateView() {
        if (mView == null) {
            updatePending = true;
            return;
        }
        updatePending = false;

        // Clearing before the null check keeps an empty client from showing stale data.
        etValue.setText(Globals.floatToCurrencyString(0f));
        tvName.setText("");
        tvFunds.setText("");

        if (client == null) {
            return;
        }

        etValue.setText(Globals.floatToCurrencyString(0f));
        tvName.setText(client.Username);
        tvFunds.setText(Globals.floatToCurrencyString(client.Funds, true));
    }

    private Request request;
    private ProgressDialog progressDialog;

    private void doIt() {
        // With no client set the form is blank and there is no one to send the amount for.
        if (client == null) {
            return;
        }

        // Parsed once so the same amount is both sent and later subtracted.
        float value = Globals.parseFloat(etValue.getText().toString());

        // Only the most recent submission's response is processed; an older call still running is
        // cancelled.
        if (request != null) {
            request.cancel();
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.aguarde_));
        progressDialog.show();
        etValue.setEnabled(false);
        btDoit.setEnabled(false);

        Map<String, String> dados = new HashMap<>();
        dados.put("uid", String.valueOf(client.Id));
        dados.put("type", "1"); // 0 para crédito, 1 para saque
        dados.put("val", Float.toString(value));

        request = Globals.netServices.get(NetServices.CREDIT_USER,
                dados,
                response -> {
                    // The reference is dropped as soon as a reply arrives, so onDestroy only ever
                    // cancels an unanswered call.
                    request = null;
                    progressDialog.dismiss();
                    etValue.setEnabled(true);
                    btDoit.setEnabled(true);

                    // With Error 0 the withdrawal is applied. With another Error code,
                    // ResponseData is toasted only if it is a String. A failed call or null data
                    // toasts ResponseData as a String when possible, and otherwise the
                    // houve_um_erro string.
                    if (response.Success && response.ResponseData != null) {
                        if (response.Error == 0) {
                            if (listener != null) {
                                Toast.makeText(getActivity(), "Saque concluído", Toast.LENGTH_SHORT).show();
                                // Only the in-memory client is adjusted, by the value that was
                                // sent. For example, Funds 20.00 with 7.50 withdrawn leaves 12.50.
                                // This and the toast run only when a listener is set.
                                client.Funds -= value;
                                listener.onFinish();
                            }
                        } else {
                            if (response.ResponseData instanceof String) {
                                Toast.makeText(getActivity(), (String) response.ResponseData, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    else {
                        if (response.ResponseData instanceof String) {
                            Toast.makeText(getActivity(), (String) response.ResponseData, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passes whatever call is still unanswered, or null, and the last dialog to cancelRequest.
        cancelRequest(request, progressDialog);
    }
}
