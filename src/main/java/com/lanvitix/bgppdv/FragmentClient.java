/*
 * Shows a form for adding a client, or for editing the one passed to setClient, and sends it to
 * the add-user service. A null client means a new record, sent with id -1, for which a password
 * and a phone are required; an existing client fills the form through updateView and brings back
 * the deposit and withdraw buttons unless disableManualPay is set. saveData validates the input,
 * hashes a typed password and disables the form during the request. When the server answers with
 * Error 6 about a duplicate IMEI, it asks the user and retries with allowDuplicateImei set.
 * Deposit and withdraw open child fragments on the back stack, which onBackPressed pops.
 */
package com.lanvitix.bgppdv;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.lanvitix.bgppdv.classes.ClientInfo;
import com.lanvitix.bgppdv.classes.MyFragment;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class FragmentClient extends MyFragment {
    private EditText etUser, etPhone, etPass, etImei1, etImei2, etImei3, etImei4, etImei5;
    private Switch swActive;
    private Button btSave;
    private ClientInfo client;
    private FragmentClientInterface listener;
    /**
     * Set when setClient runs before the view exists, so that onCreateView replays updateView once
     * the widgets are bound.
     */
    private boolean updatePending = false;
    private Button btDeposit, btWithdraw;
    /**
     * Child screens opened from this form, kept so onBackPressed can tell whether either is
     * showing.
     */
    private FragmentClientCredit fragmentClientCredit;
    private FragmentClientWithdraw fragmentClientWithdraw;
    private ProgressDialog progressDialog;
    /**
     * Pending add-user request; saveData cancels it before sending a new one.
     */
    private Request request;

    public void setListener(FragmentClientInterface listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if(mView == null){
            mView = inflater.inflate(R.layout.fragment_client, container, false);
        }

        etUser = mView.findViewById(R.id.editTextTextPersonName);
        etPhone = mView.findViewById(R.id.editTextTextPersonName2);
        etPass = mView.findViewById(R.id.editTextTextPersonName3);

        etImei1 = mView.findViewById(R.id.editTextTextPersonName4);
        etImei2 = mView.findViewById(R.id.editTextTextPersonName5);
        etImei3 = mView.findViewById(R.id.editTextTextPersonName6);
        etImei4 = mView.findViewById(R.id.editTextTextPersonName7);
        etImei5 = mView.findViewById(R.id.editTextTextPersonName8);

        swActive = mView.findViewById(R.id.switch1);
        // The active switch is hidden here, although updateView still sets its checked and enabled
        // state.
        swActive.setVisibility(View.GONE);

        btDeposit = mView.findViewById(R.id.button37);
        btDeposit.setOnClickListener(view -> switchToFragmentCredit());
        btDeposit.setVisibility(Globals.userInfo.disableManualPay ?
                View.GONE : View.VISIBLE); //Hide if has no permission

        btWithdraw = mView.findViewById(R.id.button38);
        btWithdraw.setOnClickListener(view -> switchToFragmentWithdraw());
        btWithdraw.setVisibility(Globals.userInfo.disableManualPay ?
                    View.GONE : View.VISIBLE); //Hide if has no permission

        btSave = mView.findViewById(R.id.button39);
        btSave.setOnClickListener(view -> saveData(false));

        if(updatePending){
            updateView();
        }

        return mView;
    }

    /**
     * allowDuplicateImei is false when called from the Save button, and true only on the retry
     * after the user accepts a duplicate IMEI.
     */
    private void saveData(boolean allowDuplicateImei){
        String name = etUser.getText().toString();

        if (name.length() == 0) {
            Toast.makeText(getActivity(), getString(R.string.nome_invalido), Toast.LENGTH_SHORT).show();
            etUser.requestFocus();
            return;
        }

        // Any space in the name is rejected, e.g. "a b".
        if (name.contains(" ")) {
            Toast.makeText(getActivity(), getString(R.string.caracter_invalido), Toast.LENGTH_SHORT).show();
            etUser.requestFocus();
            return;
        }

        // -1 marks a new client, both for the checks below and for the uid parameter.
        int uId = client == null ? -1 : client.Id;

        String newPass = etPass.getText().toString();

        if (uId == -1 && newPass.length() == 0) {
            Toast.makeText(getActivity(), getString(R.string.digite_uma_senha), Toast.LENGTH_SHORT).show();
            etPass.requestFocus();
            return;
        }

        String phone = etPhone.getText().toString();

        if (uId == -1 && phone.length() == 0) { //O telefone é obrigatório para novos clientes
            Toast.makeText(getActivity(), getString(R.string.telefone_e_obrigatorio), Toast.LENGTH_SHORT).show();
            etPhone.requestFocus();
            return;
        }

        // This check also applies to edits, and only the length is checked: "1198765432" (10
        // characters) fails and "11987654321" (11) passes, so an existing client with an empty
        // phone cannot be saved either.
        if (phone.length() < 11) {
            Toast.makeText(getActivity(), getString(R.string.telefone_deve_conter_ddd), Toast.LENGTH_SHORT).show();
            etPhone.requestFocus();
            return;
        }

        // An empty password is sent as an empty string; a typed one is replaced by its hash before
        // sending.
        if(newPass.length() > 0){
            try {
                newPass = Globals.getHashed(newPass);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        etUser.setEnabled(false);
        etPass.setEnabled(false);
        etPhone.setEnabled(false);
        etImei1.setEnabled(false);
        etImei2.setEnabled(false);
        etImei3.setEnabled(false);
        etImei4.setEnabled(false);
        etImei5.setEnabled(false);
        etImei5.setEnabled(false);
        btSave.setEnabled(false);
        if(request != null){
            request.cancel();
        }

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.aguarde_));
        progressDialog.show();

        HashMap<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(uId));
        params.put("uun", name);
        params.put("uupw", newPass);
        params.put("uuph", phone);
        params.put("imei1", etImei1.getText().toString());
        params.put("imei2", etImei2.getText().toString());
        params.put("imei3", etImei3.getText().toString());
        params.put("imei4", etImei4.getText().toString());
        params.put("imei5", etImei5.getText().toString());

        // The ii key is added only on the confirmed duplicate-IMEI retry.
        if(allowDuplicateImei){
            params.put("ii", null);
        }

        request = Globals.netServices.get(NetServices.ADD_USER, params, object -> {
            request = null;
            progressDialog.dismiss();
            etUser.setEnabled(true);
            etPass.setEnabled(true);
            etPhone.setEnabled(true);
            etImei1.setEnabled(true);
            etImei2.setEnabled(true);
            etImei3.setEnabled(true);
            etImei4.setEnabled(true);
            etImei5.setEnabled(true);
            etImei5.setEnabled(true);
            btSave.setEnabled(true);

            if(object.Success && object.ResponseData != null){
                // The success toast and onFinish both depend on a listener being set; the toast
                // text depends on whether this was an add or an edit.
                if(object.Error == 0){
                    if(this.listener != null) {
                        Toast.makeText(getActivity(),
                                this.client == null ? "Cliente adicionado" :
                                        "Dados modificados",
                                Toast.LENGTH_SHORT).show();
                        listener.onFinish();
                    }
                }else if(object.Error == 6){
                    // Shows the server's text followed by a question; on yes, saveData(true) is
                    // posted through a Handler, so it runs after the current dialog callback has
                    // returned, and on no nothing happens.
                    Globals.query(getActivity(), ((String) object.ResponseData) +
                                    ". Cadastrar este cliente com IMEI duplicado?", () -> {
                                        new Handler().post(() -> saveData(true));
                            },
                            () -> {});
                }else if(object.ResponseData instanceof String){
                    Toast.makeText(getActivity(), (String) object.ResponseData,
                            Toast.LENGTH_SHORT).show();
                }
            }else if(object.ResponseData instanceof String){
                Toast.makeText(getActivity(), (String) object.ResponseData,
                        Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getActivity(), getString(R.string.houve_um_erro),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateView() {
        // When called before the view exists, the update is deferred through updatePending.
        if(mView == null){
            updatePending = true;
            return;
        }

        updatePending = false;

        // Everything is reset first, so a null client leaves an empty form with deposit and
        // withdraw hidden.
        etUser.setText("");
        etPhone.setText("");
        etPass.setText("");
        etImei1.setText("");
        etImei2.setText("");
        etImei3.setText("");
        etImei4.setText("");
        etImei5.setText("");

        swActive.setEnabled(true);
        swActive.setChecked(true);

        btDeposit.setVisibility(View.GONE);
        btWithdraw.setVisibility(View.GONE);

        if (client == null) {
            return;
        }

        btDeposit.setVisibility(Globals.userInfo.disableManualPay ?
                View.GONE : View.VISIBLE);
        btWithdraw.setVisibility(Globals.userInfo.disableManualPay ?
                View.GONE : View.VISIBLE);

        etUser.setText(client.Username);
        etPhone.setText(client.Phone);
        // The password field stays empty for existing clients, so saveData sends an empty password
        // unless a new one is typed.
        etPass.setText("");

        etImei1.setText(client.Imei1);
        etImei2.setText(client.Imei2);
        etImei3.setText(client.Imei3);
        etImei4.setText(client.Imei4);
        etImei5.setText(client.Imei5);

        // DELETED clients show as inactive with the switch locked; any other status keeps the
        // checked, enabled state from the reset above.
        if(client.Status == ClientInfo.CLIENT_STATUS.ACTIVE){
            swActive.setChecked(true);
            swActive.setEnabled(true);
        }else if(client.Status == ClientInfo.CLIENT_STATUS.INACTIVE){
            swActive.setChecked(false);
            swActive.setEnabled(true);
        }else if(client.Status == ClientInfo.CLIENT_STATUS.DELETED){
            swActive.setChecked(false);
            swActive.setEnabled(false);
        }
    }

    public void setClient(ClientInfo client) {
        this.client = client;
        updateView();
    }

    /**
     * Returns true when it popped a visible credit or withdraw child, telling the caller that the
     * back press is handled.
     */
    public boolean onBackPressed(){
        if(fragmentClientCredit != null && fragmentClientCredit.isVisible()){
            getFragmentManager().popBackStack();
            return true;
        }

        if(fragmentClientWithdraw != null && fragmentClientWithdraw.isVisible()){
            getFragmentManager().popBackStack();
            return true;
        }

        return false;
    }

    private void switchToFragmentCredit(){
        // A fresh credit fragment is built each time, and its listener pops back to this form and
        // refills it from the current client object. setClient is called after commit, which only
        // schedules the transaction, so the child receives the client before its view is created.
        fragmentClientCredit = new FragmentClientCredit();
        fragmentClientCredit.setListener(() -> {
            onBackPressed();
            updateView();
        });

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_container, fragmentClientCredit).addToBackStack("client_credit");
        transaction.commit();
        fragmentClientCredit.setClient(client);
    }

    private void switchToFragmentWithdraw(){
        // Same flow as the credit screen, under its own back-stack name.
        fragmentClientWithdraw = new FragmentClientWithdraw();
        fragmentClientWithdraw.setListener(() -> {
            onBackPressed();
            updateView();
        });

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_container, fragmentClientWithdraw).addToBackStack("client_withdraw");
        transaction.commit();
        fragmentClientWithdraw.setClient(client);
    }

    public interface FragmentClientInterface{
        void onFinish();
    }
}
