/*
 * Shows the user's account movements between two chosen dates in a three-column listing and can
 * print the financial history. Picking the start date only stores mFrom; picking the end date
 * stores mTo and calls update(). update() requests GET_MVMT with both dates and the user id and
 * turns the reply into rows. The print button is hidden when no printer is available and is
 * enabled only after a listing loads. It fetches the history for mFrom and prints it with both
 * dates; the close button calls the listener's onClose.
 */
package com.lanvitix.bgppdv;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.lanvitix.bgppdv.classes.FinHistoryItem;
import com.lanvitix.bgppdv.classes.MyDatePickerDialog;
import com.lanvitix.bgppdv.classes.MyFragment;
import com.lanvitix.bgppdv.classes.TransactionHelper;
import com.lanvitix.bgppdv.printer_agent.PrinterAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class FragmentMovt extends MyFragment {

    /**
     * Both are null until picked, and update() does nothing until both are set.
     */
    private Calendar mFrom, mTo;
    /**
     * A row with two or more fields adds one cell to each column; a single-field row adds only to
     * ll2.
     */
    private LinearLayout ll1, ll2, ll3;//todo themes
    private Button btDate, btTo, btPrint;
    private FragmentDailyBalanceInterface listener = null;
    /**
     * The last movements request sent, handed to cancelRequest when the fragment is destroyed.
     */
    private Request request;

    public FragmentMovt() {
        FRAGMENT_TAG = "fragment_movt";
    }

    public interface FragmentDailyBalanceInterface {
        void onClose();
    }

    public void setListener(FragmentDailyBalanceInterface listener) {
        this.listener = listener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (mView == null) mView = inflater.inflate(R.layout.fragment_movt, container, false);

        ll1 = mView.findViewById(R.id.ll1);
        ll2 = mView.findViewById(R.id.ll2);
        ll3 = mView.findViewById(R.id.ll3);
        btPrint = mView.findViewById(R.id.button2);

        btDate = mView.findViewById(R.id.button14);
        // Changing only the start date updates the button text but does not reload the listing.
        btDate.setOnClickListener(view -> new MyDatePickerDialog(getContext(), MyDatePickerDialog.DATE_PICKER_TYPE.DATE_ONLY, c -> {
            if (c != null) {
                mFrom = c;
                btDate.setText(Globals.dateToString(c, "dd/MM/yyyy"));
            }
        }).show());

        btTo = mView.findViewById(R.id.button15);
        btTo.setOnClickListener(view -> new MyDatePickerDialog(getContext(), MyDatePickerDialog.DATE_PICKER_TYPE.DATE_ONLY, d -> {
            if (d != null) {
                mTo = d;
                btTo.setText(Globals.dateToString(d, "dd/MM/yyyy"));
                update();
            }
        }).show());
        mView.findViewById(R.id.button1).setOnClickListener(view -> {
            if (this.listener != null) this.listener.onClose();
        });
        if (!PrinterAgent.printerAvailable(getContext())) {
            btPrint.setVisibility(View.GONE);
        } else {
            btPrint.setOnClickListener(view -> {
                showWaitDialog(3000L);
                // Only mFrom goes to the history fetch; mTo is passed to the printer alone. The
                // button is enabled only after a load that needed both dates.
                new TransactionHelper().getFinHistory(getActivity(), mFrom, r -> {
                    if (r.Success) PrinterAgent.printFinHistory(getActivity(), mFrom, mTo, (ArrayList<FinHistoryItem>) r.Data);
                });
            });
        }
        // Stays disabled until update() gets a listing that is not an error.
        btPrint.setEnabled(false);
        return mView;
    }

    private void update() {
        if (mFrom == null || mTo == null) return;
        // Clears the previous listing before the new request.
        ll1.removeAllViews();
        ll2.removeAllViews();
        ll3.removeAllViews();

        btDate.setText(Globals.dateToString(mFrom, "dd/MM/yyyy"));
        btTo.setText(Globals.dateToString(mTo, "dd/MM/yyyy"));
        showWaitDialog(0L);

        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put("di", Globals.dateToString(mFrom, "yyyy-MM-dd"));
        queryParams.put("df", Globals.dateToString(mTo, "yyyy-MM-dd"));
        queryParams.put("id", String.valueOf(Globals.userInfo.Id));
        request = Globals.netServices.getRaw(NetServices.GET_MVMT, queryParams, response -> {
            hideWaitDialog();
            if (response.Success && response.ResponseData != null) {//Server exists
                String sData = (String) response.ResponseData;
                if (sData.startsWith("NOK")) {//generic error message
                    Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_SHORT).show();
                } else {
                    // Rows are separated by '!' and fields within a row by '|'.
                    final String[] lines = sData.split("!");
                    for (String line : lines) {
                        String[] fields = line.split("\\|");
                        final TextView tv = new TextView(getActivity());
                        // The shade follows ll1's child count: 0 gives grey, 1 gives white.
                        // Single-field rows add nothing to ll1, so they do not flip the
                        // alternation.
                        int bgColor = ((ll1.getChildCount() % 2 == 0) ? 0xffc0c0c0 : 0xffffffff);
                        tv.setBackgroundColor(bgColor);
                        if (fields.length > 1) {
                            tv.setText(fields[0]);//todo themes
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                            ll1.addView(tv);
                            final TextView tv2 = new TextView(getActivity());
                            tv2.setBackgroundColor(bgColor);
                            tv2.setText(fields[1]);
                            tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);//todo themes
                            ll2.addView(tv2);
                            final TextView tv3 = new TextView(getActivity());
                            tv3.setBackgroundColor(bgColor);
                            tv3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);//todo themes
                            tv3.setGravity(Gravity.END);
                            // A "VALOR" header cell is shown as text instead of being parsed as
                            // currency. A row with no third field leaves the value cell empty.
                            if (fields.length < 3) {
                                tv3.setText("");
                            } else if ("VALOR".equals(fields[2])) {
                                tv3.setText(fields[2]);//todo themes
                            } else
                                tv3.setText(Globals.floatToCurrencyString(Globals.parseFloat(fields[2])));//todo themes
                            ll3.addView(tv3);
                        } else {
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);//todo themes
                            tv.setText(fields[0]);//todo themes
                            ll2.addView(tv);
                        }

                    }
                    btPrint.setEnabled(true);
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passes the movements request, which may already be finished or null, to cancelRequest
        // when the fragment is destroyed.
        cancelRequest(request, null);
    }
}
