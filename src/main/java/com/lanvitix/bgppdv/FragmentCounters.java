/*
 * Shows in and out counters for the logged-in user and prints them. update asks GET_COUNTERS for
 * the user's id, with a progress dialog showing and the update button disabled. It parses the raw
 * reply as a COUNTERS IndexedObject and fills the in, out and date fields from Response entries 1
 * to 3. The date also becomes NetServices.LastServerTime, moved forward three hours, which is then
 * passed to MyClock.adjust. A reload runs on every onResume and on the update button, and printing
 * uses whatever text the three fields hold at that moment.
 */
package com.lanvitix.bgppdv;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.lanvitix.bgppdv.classes.IndexedObject;
import com.lanvitix.bgppdv.classes.IndexedObjectException;
import com.lanvitix.bgppdv.classes.MyClock;
import com.lanvitix.bgppdv.classes.MyFragment;
import com.lanvitix.bgppdv.printer_agent.PrinterAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class FragmentCounters extends MyFragment  {

    private Button btUpdate;
    private Button btPrint;
    private TextView tvIn;
    private TextView tvOut;
    private TextView tvDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept in mView and reused, so a later onCreateView rebinds the same widgets
        // instead of inflating again.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_counters, container, false);
        }
        btUpdate = mView.findViewById(R.id.button34);
        btPrint = mView.findViewById(R.id.button35);
        tvIn = mView.findViewById(R.id.textView41);
        tvOut = mView.findViewById(R.id.textView43);
        tvDate = mView.findViewById(R.id.textView52);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are attached here, after onCreateView has bound the buttons.
        btUpdate.setOnClickListener(v -> update());
        btPrint.setOnClickListener(v -> {
            // The print button stays disabled for 2000 ms after a press, so taps in the next two
            // seconds send no second job. It comes back on its own whatever the print outcome.
            btPrint.setEnabled(false);
            // The on-screen texts are printed as they are. While an update is running, or after
            // one fails, the fields are empty, because update clears them first.
            PrinterAgent.printDocument(getActivity(), PrinterAgent.printCounters(getActivity(),
                    tvIn.getText().toString(), tvOut.getText().toString(), tvDate.getText().toString()));
            new Handler().postDelayed(() -> btPrint.setEnabled(true), 2000);

        });
    }

    private Request request;
    private ProgressDialog progressDialog;

    private void update() {
        // A call still in flight is cancelled, so only the newest reply fills the fields.
        if (request != null) {
            request.cancel();
        }

        btUpdate.setEnabled(false);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.aguarde_));
        progressDialog.show();

        // Clearing first means a failed update leaves all three fields blank instead of showing
        // old counters.
        tvIn.setText("");
        tvOut.setText("");
        tvDate.setText("");

        Map<String, String> dados = new HashMap<>();
        // Globals.userInfo must already be set, since its Id is read here.
        dados.put("us", String.valueOf(Globals.userInfo.Id));
        request = Globals.netServices.getRaw(NetServices.GET_COUNTERS,
                dados,
                response -> {
                    request = null;
                    progressDialog.dismiss();
                    btUpdate.setEnabled(true);

                    if (response.Success && response.ResponseData != null) {
                        String main = (String) response.ResponseData;
                        // A reply that starts with NOK is treated as an error, and the fields stay
                        // blank.
                        if (main.startsWith("NOK")) {
                            Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_SHORT).show();
                        } else {
                            // tenta interpretar o conteúdo como indexed objects
                            IndexedObject io = null;
                            try {
                                io = new IndexedObject(main, IndexedObject.OBJECT_TYPE.COUNTERS);
                            } catch (IndexedObjectException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                            if (io == null) {
                                Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_SHORT).show();
                            } else {
                                // Entries 1, 2 and 3 fill the fields; entry 0 is not shown.
                                tvIn.setText(io.Response[1]);
                                tvOut.setText(io.Response[2]);
                                tvDate.setText(io.Response[3]);

                                // The date text must follow the dd-MM-yyyy HH:mm:ss pattern to be
                                // read back as a Calendar.
                                NetServices.LastServerTime =
                                        Globals.mysqlDateToCalendar(io.Response[3],
                                                "dd-MM-yyyy HH:mm:ss");
                                // Three hours are added before the clock is adjusted, so 22:30:00
                                // becomes 01:30:00 on the next day.
                                NetServices.LastServerTime.add(Calendar.HOUR_OF_DAY, 3); // soma 3 horas
                                MyClock.adjust(NetServices.LastServerTime);
                            }
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, and on the first display, since onResume follows
        // view creation.
        update();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passes any unanswered call and the last progress dialog to cancelRequest.
        cancelRequest(request, progressDialog);
    }
}
