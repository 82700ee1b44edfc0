/*
 * Asks for a password in a non-cancellable dialog and sends it through
 * TransactionHelper.pickerLogin while a blocking progress dialog is shown. The result goes to an
 * optional listener. The dialog closes itself only on a successful login or when the cancel button
 * is pressed; on failure it stays open and shows the failure text so the user can try again.
 */
package com.lanvitix.bgppdv;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanvitix.bgppdv.classes.TransactionHelper;
import com.lanvitix.bgppdv.classes.UserInfo;

public class PickerLoginDialogFragment extends DialogFragment {
  private TextView tvPassword;
  private ProgressDialog progressDialog;
  private Context context;
  /**
   * Optional; without it the login result is only shown, not reported.
   */
  private PickerLoginDialogInterface loginDialogInterface;

  public void setListener(PickerLoginDialogInterface listener) {
    loginDialogInterface = listener;
  }

  public static PickerLoginDialogFragment newInstance() {
    return new PickerLoginDialogFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.picker_login, container, false);

    // Transparent background and no title bar
    if (getDialog() != null && getDialog().getWindow() != null) {
      getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    context = getActivity();
    // Without an activity, it returns before any button listener is attached.
    if (context == null)
      return;

    tvPassword = view.findViewById(R.id.editText2);

    view.findViewById(R.id.button1).setOnClickListener(v -> {
      String password = tvPassword.getText().toString();
      if (password.isEmpty()) {
        Globals.showMessage(context, getString(R.string.digite_a_senha_));
        return;
      }

      // Show a progress spinner, and kick off the login request.
      progressDialog = new ProgressDialog(context);
      progressDialog.setMessage(getString(R.string.aguarde_));
      progressDialog.setCancelable(false);
      progressDialog.show();
      login(password);
    });

    view.findViewById(R.id.button13).setOnClickListener(v -> dismiss());
    // Back presses and outside touches do not close the dialog; only button13 or a successful
    // login does.
    setCancelable(false);
  }

  /**
   * Passes null as the second argument to pickerLogin. On success, result.Data is cast to UserInfo
   * and the dialog closes; on failure, Data is shown as a String. The listener is called either
   * way, with ui null on failure.
   */
  private void login(final String password) {
    TransactionHelper th = new TransactionHelper();
    th.pickerLogin(getContext(), null, password, result -> {
      progressDialog.dismiss();
      UserInfo ui = null;

      if (result.Success) {
        dismiss();
        ui = (UserInfo) result.Data;
      } else
        Globals.showMessage(getContext(), (String) result.Data);

      if (loginDialogInterface != null) {
        loginDialogInterface.onResult(this, ui, password);
      }
    });
  }

  public interface PickerLoginDialogInterface {
    void onResult(PickerLoginDialogFragment loginDialogFragment, UserInfo ui, String password);
  }

  @Override
  public void show(FragmentManager manager, String tag) {
    try {
      FragmentTransaction ft = manager.beginTransaction();
      ft.add(this, tag);
      // Committing with state loss allowed keeps the commit from throwing after the activity has
      // saved its state; any IllegalStateException from the transaction is only logged, and the
      // dialog is then not shown.
      ft.commitAllowingStateLoss();
    } catch (IllegalStateException e) {
      Log.d("LoginDialogFragment", "Exception", e);
    }
  }
}
