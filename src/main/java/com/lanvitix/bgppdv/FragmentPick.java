/*
 * Shows a debt summary for the point of sale and runs the pick-up flow that goes with it. update
 * loads the latest DebtInfo and update(date) loads the one for a chosen day; both store it in
 * debtInfo, which updateDisplay turns into text and the print button and doPickUp2 read. A pick-up
 * goes login dialog, then options dialog, then value dialog, then pickerPick, then a receipt
 * print, then a reload. The picker and password saved at login are reused by every later request.
 * showWaitDialog and hideWaitDialog are overridden to share one ProgressDialog.
 */
package com.lanvitix.bgppdv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.lanvitix.bgppdv.classes.DebtInfo;
import com.lanvitix.bgppdv.classes.MyDatePickerDialog;
import com.lanvitix.bgppdv.classes.MyFragment;
import com.lanvitix.bgppdv.classes.PickInfo;
import com.lanvitix.bgppdv.classes.PickerPicksInfo;
import com.lanvitix.bgppdv.classes.PicksToPickInfo;
import com.lanvitix.bgppdv.classes.TransactionHelper;
import com.lanvitix.bgppdv.classes.UserInfo;
import com.lanvitix.bgppdv.classes.ValueInput2;
import com.lanvitix.bgppdv.printer_agent.PrinterAgent;

import java.util.Calendar;

public class FragmentPick extends MyFragment {

    private TextView tv;
    private Button btDate;
    private Button btPick;
    /**
     * Null until a load succeeds. updateDisplay, the print button and doPickUp2 all dereference
     * it.
     */
    private DebtInfo debtInfo;
    private ProgressDialog progressDialog;

    /**
     * Set together in the login listener. pickerPass goes to every TransactionHelper call made
     * from the options dialog, and picker is attached to the printed pick receipt.
     */
    private String pickerPass;
    private UserInfo picker;

    private FragmentPickInterface listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null)
            mView = inflater.inflate(R.layout.fragment_pick, container, false);

        tv = mView.findViewById(R.id.textView);
        btDate = mView.findViewById(R.id.button1);
        btPick = mView.findViewById(R.id.button12);

        btDate.setOnClickListener((View view) -> {
            // Cancelling passes null and does nothing. Dates are compared as dd-MM-yyyy strings so
            // the time of day is ignored: today reloads the latest summary, and any other day
            // loads that date.
            MyDatePickerDialog dlg = new MyDatePickerDialog(getActivity(), MyDatePickerDialog.DATE_PICKER_TYPE.DATE_ONLY, selectedDate -> {
                Calendar today = Calendar.getInstance();
                if (selectedDate != null) {
                    String todayDateStr = Globals.dateToString(today, "dd-MM-yyyy");
                    String selectedDateStr = Globals.dateToString(selectedDate, "dd-MM-yyyy");

                    if (todayDateStr.equals(selectedDateStr))
                        update();
                    else
                        update(selectedDate);
                }
            });

            // Future dates cannot be chosen.
            dlg.setMaxDate(Calendar.getInstance());

            dlg.show();
        });

        // Check printer
        if (!PrinterAgent.printerAvailable(getContext())) {
            // INVISIBLE keeps the print button's layout space when no printer is available.
            mView.findViewById(R.id.button2).setVisibility(View.INVISIBLE);
        } else {
            mView.findViewById(R.id.button2).setOnClickListener((View view) -> {
                // The wait dialog is set to close itself after 3000 ms.
                showWaitDialog(3000);
                PrinterAgent.printDebtInfo(getActivity(), debtInfo);
            });
        }

        btPick.setOnClickListener((View view) -> {
            doPickUp();
        });

        // Hidden
        mView.findViewById(R.id.button1).setVisibility(View.GONE); // Date

        // The first load always asks for the latest summary.
        update();

        return mView;
    }

    private void doPickUp() {
        if (getActivity() == null)
            return;

        FragmentManager fm = getActivity().getSupportFragmentManager();
        PickerLoginDialogFragment loginDlg = PickerLoginDialogFragment.newInstance();

        // Only a non-null person moves on; otherwise the login dialog stays open. The options
        // dialog is shown before the login dialog is dismissed.
        loginDlg.setListener((PickerLoginDialogFragment f, UserInfo pickPerson, String password) -> {
            if (pickPerson != null) {
                picker = pickPerson;
                pickerPass = password;
                showPickerOptions();
                loginDlg.dismiss();
            }
        });

        loginDlg.show(fm, "fragment_login");
    }

    /**
     * Touching outside does not close this dialog. Buttons 7 and 8 print reports and leave it
     * open, button 9 starts the value entry and closes it, and button 10 just closes it.
     */
    private void showPickerOptions() {
        if (getActivity() == null)
            return;

        final Dialog dlg = new Dialog(getActivity());
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.picker_options);
        dlg.setCanceledOnTouchOutside(false);

        View.OnClickListener ocl = (View v) -> {
            switch (v.getId()) {
                case R.id.button9:
                    doPickUp2();
                    dlg.dismiss();
                    break;

                case R.id.button7:
                    getPicksToPick();
                    break;

                case R.id.button8:
                    getPickerPicks();
                    break;

                case R.id.button10:
                    dlg.dismiss();
                    break;
            }
        };

        dlg.findViewById(R.id.button7).setOnClickListener(ocl);
        dlg.findViewById(R.id.button8).setOnClickListener(ocl);
        dlg.findViewById(R.id.button9).setOnClickListener(ocl);
        dlg.findViewById(R.id.button10).setOnClickListener(ocl);

        dlg.show();
    }

    private void getPicksToPick() {
        showWaitDialog(0);

        TransactionHelper th = new TransactionHelper();
        // On failure this returns without a message here. Printing errors are caught and reported
        // with a short toast.
        th.getPicksToPick(getActivity(), pickerPass, result -> {
            hideWaitDialog();

            if (!result.Success)
                return;

            PicksToPickInfo picksToPickInfo = (PicksToPickInfo)result.Data;
            if (picksToPickInfo != null) {
                try {
                    PrinterAgent.printPicksToPick(getActivity(), picksToPickInfo);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(getActivity(), "ERRO [1]", Toast.LENGTH_SHORT).show();
                }

            } else {
                Globals.showMessage(getActivity(), getString(R.string.houve_um_erro));
            }
        });
    }

    // Recolhas efectuadas
    private void getPickerPicks() {
        // The chosen day, with pickerPass, selects which completed picks are fetched and printed.
        MyDatePickerDialog dlg = new MyDatePickerDialog(getActivity(), MyDatePickerDialog.DATE_PICKER_TYPE.DATE_ONLY, selectedDate -> {
            if (selectedDate != null) {
                showWaitDialog(0);

                TransactionHelper th = new TransactionHelper();
                th.getPickerPicks(getActivity(), pickerPass, selectedDate, result -> {
                    hideWaitDialog();

                    if (!result.Success)
                        return;

                    PickerPicksInfo pickerPicks = (PickerPicksInfo)result.Data;
                    if (pickerPicks != null) {
                        PrinterAgent.printPickerPicks(getActivity(), pickerPicks);
                    } else {
                        Globals.showMessage(getActivity(), getString(R.string.houve_um_erro));
                    }
                });
            }
        });

        dlg.show();
    }

    private void doPickUp2() {
        // The input starts at the current debtInfo.Debt and accepts 0 up to Float.MAX_VALUE.
        // Cancel does nothing.
        PickDialog dlg = new PickDialog(getActivity(), getString(R.string.recolha), debtInfo.Debt, 0.0f, Float.MAX_VALUE,
                new ValueInput2.ValueInputInterface() {

            @Override
            public void onOk(float value, boolean printReceipt) {
                doPickUp3(value, printReceipt);
            }

            @Override
            public void onCancel() {
            }
        });

        dlg.show();
    }

    private void doPickUp3(float value, boolean printReceipt) {
        showWaitDialog(0);

        TransactionHelper th = new TransactionHelper();

        // Transaction type: 2 when a value is picked, 1 otherwise
        th.pickerPick(getActivity(), "", pickerPass, value, value > 0.0f ? 2 : 1, tir -> {
            hideWaitDialog();

            if (!tir.Success)
                return;

            PickInfo pickInfo = null;
            // On a PickInfo result the display is rebuilt from the debtInfo already held and the
            // pick button is shown. The receipt printer gets the login's picker and the user's
            // printReceipt choice, then update reloads the latest summary.
            if (tir.Data instanceof PickInfo) {
                pickInfo = (PickInfo)tir.Data;

                updateDisplay();
                mView.findViewById(R.id.button12).setVisibility(View.VISIBLE);
            } else {
                Globals.showMessage(getActivity(), getString(R.string.houve_um_erro));
            }

            if (pickInfo != null) {
                pickInfo.Picker = picker;
                PrinterAgent.printPickReceipt(getActivity(), pickInfo, printReceipt);

                update();
            } else {
                Globals.showMessage(getActivity(), getString(R.string.houve_um_erro));
            }
        });
    }

    /**
     * Resets the text and sets the date button to today. btPick stays disabled unless the reply
     * carries a DebtInfo. A failed call with String data shows that string; any other failure
     * shows a generic error.
     */
    private void update() {
        tv.setText(getString(R.string.aguarde_));
        tv.setGravity(Gravity.CENTER);
        tv.setText("");

        // Set pick date
        Calendar today = Calendar.getInstance();
        btDate.setText(Globals.dateToString(today, "dd/MM/yyyy"));

        showWaitDialog(0);

        TransactionHelper th = new TransactionHelper();
        th.getLastDebtInfo(getActivity(), tir -> {
            hideWaitDialog();

            btPick.setEnabled(false);

            if (tir.Success) {
                if (tir.Data instanceof DebtInfo) {
                    debtInfo = (DebtInfo) tir.Data;
                    updateDisplay();

                    mView.findViewById(R.id.button12).setVisibility(View.VISIBLE);
                    btPick.setEnabled(true);
                }
            } else if (tir.Data instanceof String) {
                Globals.showMessage(getActivity(), (String)tir.Data);
            } else {
                Globals.showMessage(getActivity(), getString(R.string.houve_um_erro));
            }
        });
    }

    /**
     * Loads the summary for the given date. It hides button12, which is btPick, so a pick can only
     * start from the latest summary.
     */
    private void update(Calendar date) {
        tv.setText(getString(R.string.aguarde_));
        tv.setGravity(Gravity.CENTER);
        tv.setText("");

        // Set new value
        btDate.setText(Globals.dateToString(date, "dd/MM/yyyy"));

        showWaitDialog(0);

        TransactionHelper th = new TransactionHelper();
        th.getDebtInfo(getActivity(), date, tir -> {
            hideWaitDialog();

            if (tir.Success) {
                if (tir.Data instanceof DebtInfo) {
                    debtInfo = (DebtInfo) tir.Data;

                    // Hide button
                    mView.findViewById(R.id.button12).setVisibility(View.GONE);
                    updateDisplay();
                } else
                    Globals.showMessage(getActivity(), getString(R.string.houve_um_erro));
            } else if (tir.Data instanceof String) {
                Globals.showMessage(getActivity(), (String)tir.Data);
            } else {
                Globals.showMessage(getActivity(), getString(R.string.houve_um_erro));
            }
        });
    }

    /**
     * Each amount is formatted by Globals.floatToCurrencyString. PreDebt and Debt choose their
     * label by sign: the first label for zero or positive values, the second for negative ones.
     * For example, Debt -20 gets the second label and -20 formatted.
     */
    private void updateDisplay() {
        tv.setGravity(Gravity.START);

        String displayStr = getString(R.string.RECOLHA) + " - " + Globals.dateToString(debtInfo.ReadDate, "dd/MM/yyyy") + "\n";
        displayStr += "----------------\n";
        displayStr += (debtInfo.PreDebt >= 0 ? getString(R.string.deve_anterior_) : getString(R.string.haver_anterior_)) + Globals.floatToCurrencyString(debtInfo.PreDebt) + "\n";
        displayStr += getString(R.string.total_dia_) + Globals.floatToCurrencyString(debtInfo.Amount) + "\n";
        displayStr += getString(R.string.comiss_o_) + Globals.floatToCurrencyString(debtInfo.AmountCom) + "\n";
        displayStr += getString(R.string.comiss_o_cr_) + Globals.floatToCurrencyString(debtInfo.CreditsCom) + "\n";
        displayStr += getString(R.string.premios_) + Globals.floatToCurrencyString(debtInfo.Prize) + "\n";
        displayStr += getString(R.string.estorno_) + Globals.floatToCurrencyString(debtInfo.Chargeback) + "\n";
        displayStr += getString(R.string.estorno_com_) + Globals.floatToCurrencyString(debtInfo.ComChargeback) + "\n";
        displayStr += getString(R.string.caixa_) + Globals.floatToCurrencyString(debtInfo.Provision) + "\n";
        displayStr += getString(R.string.pagamento_) + Globals.floatToCurrencyString(debtInfo.ExtraProvision) + "\n";
        displayStr += getString(R.string.venda_cr_) + Globals.floatToCurrencyString(debtInfo.CreditsAmount) + "\n";
        displayStr += getString(R.string.resgate_cr_) + Globals.floatToCurrencyString(debtInfo.CreditsPaid) + "\n";
        displayStr += (debtInfo.Debt >= 0 ? getString(R.string.deve_) : getString(R.string.haver_)) + Globals.floatToCurrencyString(debtInfo.Debt) + "\n";
        displayStr += "----------------\n";
        displayStr += Globals.dateTimeToString(debtInfo.Date) + "\n";

        tv.setText(displayStr);
    }

    @Override
    protected void showWaitDialog(long autoHide) {
        // One ProgressDialog is created lazily and reused. Back cannot cancel it.
        if (progressDialog == null)
            progressDialog = new ProgressDialog(getActivity());

        progressDialog.setMessage(getString(R.string.aguarde_));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // With a positive autoHide, hideWaitDialog runs after that many milliseconds; zero or less
        // leaves it open until hidden explicitly.
        if (autoHide > 0) {
            Handler handler = new Handler();
            handler.postDelayed(this::hideWaitDialog, autoHide);
        }
    }

    @Override
    protected void hideWaitDialog() {
        // Does nothing if the dialog was never created.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    public void setListener(FragmentPickInterface l) {
        listener = l;
    }

    /**
     * Callback the owner registers through setListener; it declares only onClose.
     */
    public interface FragmentPickInterface {
        public void onClose();
    }
}
