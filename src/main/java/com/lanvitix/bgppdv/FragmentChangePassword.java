/*
 * Lets the logged-in user change their password: three fields are validated, the old and new
 * passwords are salted and hashed with SHA1, and both hashes are sent with the user id to the
 * save-password service. On success the new hash replaces Globals.Password and the listener set
 * through setListener receives onClose(true); on failure a toast shows the server's message or a
 * generic error. A notice about updating the password in the panel is shown each time the view is
 * created.
 */
package com.lanvitix.bgppdv;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvitix.bgppdv.classes.MyFragment;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class FragmentChangePassword extends MyFragment {
    private FragmentChangePasswordInterface listener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated once and reused; onViewCreated clears the three fields on every showing.
        if(mView == null){
            mView = inflater.inflate(R.layout.fragment_change_password, container, false);
        }

        return mView;
    }

    private ProgressDialog progressDialog;

    @Override
    public void onViewCreated(View view, Bundle s) {
        super.onViewCreated(view,s);

        EditText oldPass = mView.findViewById(R.id.editTextTextPassword);
        EditText newPass = mView.findViewById(R.id.editTextTextPassword2);
        EditText newPass2 = mView.findViewById(R.id.editTextTextPassword3);

        oldPass.setText("");
        newPass.setText("");
        newPass2.setText("");

        mView.findViewById(R.id.button33).setOnClickListener(view1 -> {
            String oldP = oldPass.getText().toString();
            String newP = newPass.getText().toString();
            String newP2 = newPass2.getText().toString();

            if(oldP.length() == 0){
                Toast.makeText(getActivity(), getString(R.string.digite_a_senha_atual), Toast.LENGTH_SHORT).show();
                oldPass.requestFocus();
                return;
            }

            if(newP.length() == 0){
                Toast.makeText(getActivity(), getString(R.string.digite_a_senha_nova), Toast.LENGTH_SHORT).show();
                newPass.requestFocus();
                return;
            }

            // Only the two new entries are compared with each other; the old password is only sent
            // here, not checked.
            if(!newP.equals(newP2)){
                Toast.makeText(getActivity(), getString(R.string.as_senhas_nao_conferem), Toast.LENGTH_SHORT).show();
                newPass2.selectAll();
                return;
            }

            String newPwHashed = null;

            // Either checked exception from hashing leaves the hash null, and the check below
            // turns that into a generic error.
            try {
                newPwHashed = Globals.SHA1(newP + Globals.PASS_SALT);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if(newPwHashed == null){
                Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_SHORT).show();
                return;
            }

            String oldPwHashed = null;

            try {
                oldPwHashed = Globals.SHA1(oldP + Globals.PASS_SALT);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if(oldPwHashed == null){
                Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_SHORT).show();
                return;
            }

            // The progress dialog and the disabled button block repeated submits until the
            // response callback runs.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.aguarde_));
            progressDialog.show();
            mView.findViewById(R.id.button33).setEnabled(false);

            HashMap<String, String> params = new HashMap<>();
            // Both passwords are sent only as salted SHA1 hashes, never as typed text.
            params.put("id", String.valueOf(Globals.userInfo.Id));
            params.put("ss", newPwHashed);
            params.put("old", oldPwHashed);

            // The response lambda needs an effectively final copy of the hash so it can store it
            // on success.
            final String newPwHashedFinal = newPwHashed;
            Globals.netServices.getRaw(NetServices.SAVE_PASSWORD, params, response -> {
                progressDialog.dismiss();
                mView.findViewById(R.id.button33).setEnabled(true);

                if(response.Success && response.ResponseData != null){
                    String rps = (String) response.ResponseData;

                    // Any response containing "NOK|" is an error whose text is the second field:
                    // "NOK|msg" shows msg, while "NOK|" splits to just ["NOK"] because split drops
                    // trailing empty strings, so the generic error appears instead.
                    if(rps.contains("NOK|")){
                        String[] ss = rps.split("\\|");
                        if(ss.length > 1){
                            Toast.makeText(getActivity(), ss[1], Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        // Every other successful response counts as accepted, so Globals now holds
                        // the hash of the new password.
                        Globals.Password = newPwHashedFinal;
                        // onClose is called only here, and only with true.
                        if(listener != null){
                            listener.onClose(true);
                        }
                    }
                }else{
                    Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_SHORT).show();
                }
            });
        });

        // Shown every time the view is created, before the user submits anything.
        Globals.showMessage(getActivity(), getString(R.string.aten_o_ser_necess_rio_atualizar_a_senha_no_painel));
    }

    public void setListener(FragmentChangePasswordInterface listener) {
        this.listener = listener;
    }

    public interface FragmentChangePasswordInterface {
        void onClose(boolean isOk);
    }
}
