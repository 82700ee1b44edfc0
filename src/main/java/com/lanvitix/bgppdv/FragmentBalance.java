/*
 * Shows an account statement for a chosen date range and can print it. Picking the end date calls
 * update, which asks TransactionHelper for a List<BalanceInfo> and hands it to updateDisplay.
 * updateDisplay renders the first entry as the period total and each later entry as one day, then
 * enables printing. The print dialog sends the same list to PrinterAgent, with a flag set by which
 * of its two buttons is pressed.
 */
package com.lanvitix.bgppdv;

import static com.lanvitix.bgppdv.Globals.dateTimeToString;
import static com.lanvitix.bgppdv.Globals.dateToString;
import static com.lanvitix.bgppdv.Globals.floatToCurrencyString;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvitix.bgppdv.classes.BalanceInfo;
import com.lanvitix.bgppdv.classes.MyDatePickerDialog;
import com.lanvitix.bgppdv.classes.MyFragment;
import com.lanvitix.bgppdv.classes.TransactionHelper;
import com.lanvitix.bgppdv.printer_agent.PrinterAgent;

import java.util.Calendar;
import java.util.List;

public class FragmentBalance extends MyFragment {

    public FragmentBalance(){
        FRAGMENT_TAG = "fragment_balance";
    }

    private TextView tv;
    private TextView tvDetails;
    private TextView tvBottom;
    private Button btPrint;
    private Button btDate;
    private Button btTo;
    private ScrollView scrollView;

    /**
     * Range bounds, null until picked; update does nothing until both are set.
     */
    private Calendar mFrom;
    private Calendar mTo;
    /**
     * Last fetched statement: index 0 is the period summary and indices 1 and up are single days.
     * The print buttons read it.
     */
    private List<BalanceInfo> balance;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if(mView == null)
            mView = inflater.inflate(R.layout.fragment_balance, container, false);

        tv = mView.findViewById(R.id.textView);
        tvDetails = mView.findViewById(R.id.textView15);
        tvBottom = mView.findViewById(R.id.textView16);
        scrollView = mView.findViewById(R.id.scrollView1);
        btDate = mView.findViewById(R.id.button14);
        // Choosing the start date only stores and labels it; the fetch runs when the end date is
        // chosen. A new start picked after the end needs the end picked again to refresh.
        btDate.setOnClickListener(v -> new MyDatePickerDialog(getContext(), MyDatePickerDialog.DATE_PICKER_TYPE.DATE_ONLY, value -> {
            if(value != null) {
                mFrom = value;
                btDate.setText(Globals.dateToString(mFrom, "dd/MM/yyyy"));
            }
        }).show());
        btTo = mView.findViewById(R.id.button15);
        btTo.setOnClickListener(v -> {
            new MyDatePickerDialog(getContext(), MyDatePickerDialog.DATE_PICKER_TYPE.DATE_ONLY, value -> {
                if(value != null) {
                    mTo = value;
                    btTo.setText(Globals.dateToString(mTo, "dd/MM/yyyy"));
                    update();
                }
            }).show();
        });
        btPrint = mView.findViewById(R.id.button2);
        mView.findViewById(R.id.button1).setOnClickListener(v -> {
            if(listener != null)
                listener.onClose();
        });
        // Toggles the details text by comparing the label with the string resource. The scroll is
        // posted so it runs after the layout change.
        mView.findViewById(R.id.button19).setOnClickListener(v -> {
            Button b = (Button) v;
            if(b.getText().equals(getString(R.string.mais_detalhes))) {
                tvDetails.setVisibility(View.VISIBLE);
                b.setText(getString(R.string.menos_detalhes));
                scrollView.post(() -> scrollView.smoothScrollTo(0, v.getTop()));
            }
            else {
                tvDetails.setVisibility(View.GONE);
                b.setText(getString(R.string.mais_detalhes));
            }
        });
        // Printing stays off until updateDisplay has shown a loaded statement.
        btPrint.setEnabled(false);

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a printer the button is hidden; otherwise it opens a two-choice dialog whose
        // buttons differ only in the boolean passed to printDailyBalance.
        if(!PrinterAgent.printerAvailable(getContext()))
            btPrint.setVisibility(View.GONE);
        else btPrint.setOnClickListener(v -> {

            // Guards against clicks that arrive after the fragment has left its activity.
            if(getActivity() == null)
                return;

            Dialog dialog = new Dialog(getActivity());
            dialog.setTitle(R.string.impress_o_de_extrato);
            dialog.setContentView(R.layout.print_balance_options);
            dialog.findViewById(R.id.button50).setOnClickListener(v2 -> {
                showWaitDialog(3000);
                PrinterAgent.printDailyBalance(getActivity(), balance, true);
                dialog.dismiss();
            });
            dialog.findViewById(R.id.button51).setOnClickListener(v2 -> {
                showWaitDialog(3000);
                PrinterAgent.printDailyBalance(getActivity(), balance, false);
                dialog.dismiss();
            });
            dialog.show();
        });

        // Starts with the close and details buttons hidden and a prompt to pick the dates.
        mView.findViewById(R.id.button1).setVisibility(View.GONE);
        mView.findViewById(R.id.button19).setVisibility(View.GONE);
        tv.setText(getString(R.string.selecione_a_data));
    }

    /**
     * Clears the old report, relabels both date buttons and shows a wait dialog, then fetches. On
     * success Data is taken as the statement list; on failure it is shown as error text.
     */
    private void update(){
        if(mFrom == null || mTo == null)
            return;

        tv.setText(getString(R.string.aguarde_));
        tvDetails.setText("");
        tvBottom.setText("");
        tv.setGravity(Gravity.CENTER);
        btDate.setText(Globals.dateToString(mFrom, "dd/MM/yyyy"));
        btTo.setText(Globals.dateToString(mTo, "dd/MM/yyyy"));

        showWaitDialog(0);
        new TransactionHelper().getBalance(getContext(), mFrom, mTo, result -> {
            hideWaitDialog();
            if(result.Success){
                balance = (List<BalanceInfo>) result.Data;
                updateDisplay();
            } else {
                tv.setText((String)result.Data);
            }
        });
    }

    /**
     * Requires balance to hold at least one entry. A list of three entries gives the period block
     * from entry 0, then two day blocks, then a footer with entry 0's Date.
     */
    private void updateDisplay(){

        if(getActivity() == null)
            return;

        tv.setGravity(Gravity.START);
        BalanceInfo bi = balance.get(0);
        String total = "";
        total+= getString(R.string.EXTRATO) + "\n";
        total+= "----------------\n";
        total+= getString(R.string.TOTAL) + " " + dateToString(bi.FromDate, "dd/MM/yyyy") + " - " + dateToString(bi.ToDate, "dd/MM/yyyy") + "\n";
        total+= getString(R.string.venda_) + floatToCurrencyString(bi.Amount) + "\n";
        total+= getString(R.string.premia_o_) + floatToCurrencyString(bi.Prize) + "\n";
        total+= getString(R.string.estorno_) + floatToCurrencyString(bi.Chargeback) + "\n";
        total+= getString(R.string.comiss_o_) + floatToCurrencyString(bi.AmountCom) + "\n";
        total+= getString(R.string.comiss_o_cr_) + floatToCurrencyString(bi.CreditsCom) + "\n";
        total+= getString(R.string.estorno_com_) + floatToCurrencyString(bi.ComChargeback) + "\n";
        total+= getString(R.string.caixa_) + floatToCurrencyString(bi.Provision) + "\n";
        total+= getString(R.string.pagamento_) + floatToCurrencyString(bi.ExtraProvision) + "\n";
        total+= getString(R.string.venda_cr_) + floatToCurrencyString(bi.CreditsAmount) + "\n";
        total+= getString(R.string.resgate_cr_) + floatToCurrencyString(bi.CreditsPaid) + "\n";
        total+= "----------------\n";

        for(int i=1; i < balance.size(); i++) {
            bi = balance.get(i);

            total+= Globals.dateToString(bi.FromDate, "dd/MM/yyyy") + "\n";
            // The sign picks the label: a PreDebt of 0 or more gets the previous-debt text and a
            // negative one gets the previous-credit text; the amount itself is printed unchanged.
            total+= getString(bi.PreDebt >= 0 ? R.string.deve_anterior_ : R.string.haver_anterior_) + floatToCurrencyString(bi.PreDebt) + "\n";
            total+= getString(R.string.total_dia_) + floatToCurrencyString(bi.Amount) + "\n";
            total+= getString(R.string.premia_o_) + floatToCurrencyString(bi.Prize) + "\n";
            total+= getString(R.string.estorno_) + floatToCurrencyString(bi.Chargeback) + "\n";
            total+= getString(R.string.comiss_o_) + floatToCurrencyString(bi.AmountCom) + "\n";
            total+= getString(R.string.comiss_o_cr_) + floatToCurrencyString(bi.CreditsCom) + "\n";
            total+= getString(R.string.estorno_com_) + floatToCurrencyString(bi.ComChargeback) + "\n";
            total+= getString(R.string.caixa_) + floatToCurrencyString(bi.Provision) + "\n";
            total+= getString(R.string.pagamento_) + floatToCurrencyString(bi.ExtraProvision) + "\n";
            total+= getString(R.string.venda_cr_) + floatToCurrencyString(bi.CreditsAmount) + "\n";
            total+= getString(R.string.resgate_cr_) + floatToCurrencyString(bi.CreditsPaid) + "\n";
            // The same sign rule labels the day's closing Debt.
            total+= getString(bi.Debt >= 0 ? R.string.deve_ : R.string.haver_) + floatToCurrencyString(bi.Debt) + "\n";
            total+= "----------------\n";
        }

        total+= "----------------\n";
        total+= dateTimeToString(balance.get(0).Date) + "\n";

        tv.setText(total);
        // Enabled only here, after a successful render.
        btPrint.setEnabled(true);
    }

    /**
     * Implemented by the host to close this screen; the close button calls it only when a listener
     * is set.
     */
    public interface FragmentDailyBalanceInterface {
        void onClose();
    }
    private FragmentDailyBalanceInterface listener;
    public void setListener(FragmentDailyBalanceInterface listener) {
        this.listener = listener;
    }
}
