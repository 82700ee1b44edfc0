/*
 * Lists upcoming rounds from the server, lets the user pick one, enter a card quantity, buyer name
 * and phone, and buy cards after a confirmation dialog. update() fetches the rounds into
 * futureRounds, which RoundsAdapter renders. Tapping a row sets selectedRoundInfo, and
 * updateDisplay() fills the labels and enables the confirm button. buyCards() sends the purchase
 * with a timestamp buy code. After a timeout or a retry reply, checkLastBuy() asks the server
 * about that same code every 5 seconds. A completed purchase is cached in shared preferences,
 * shown in a print dialog, and followed by a balance update and a list reload; request,
 * cardsRequest and checkRequest are non-null only while their calls are pending.
 */
package com.lanvitix.bgppdv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.lanvitix.bgppdv.classes.IndexedObjectException;
import com.lanvitix.bgppdv.classes.MyFragment;
import com.lanvitix.bgppdv.classes.RoundInfo;
import com.lanvitix.bgppdv.classes.TicketInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class FragmentFutureRound2 extends MyFragment {
    final static private String TAG = "FragmentFutureRound";
    private RelativeLayout llRoot;
    private TextView lbRoundId, tvStatus, lbCardPrice, lbPrize3Value;
    private Button btConf;
    private ListView lvRounds;
    private EditText etQtty, etName, etPhone;
    /**
     * When true at onViewCreated, the round list is reloaded once there and the flag is cleared.
     */
    private boolean updateRequestPending = false;
    /**
     * request is the pending round-list call and is cancelled by a new update() or by onPause;
     * checkRequest is the pending purchase verification, and while it is set any further check is
     * refused.
     */
    private Request request, checkRequest;
    /**
     * Set from sending a purchase until its reply arrives; while set, a second purchase is refused
     * and onBackPressed returns true.
     */
    private Request cardsRequest;
    /**
     * Created once and reused by later purchases; each purchase shows it, and whichever reply ends
     * the attempt dismisses it.
     */
    private ProgressDialog pd;
    /**
     * Counts verification retries for the current attempt and is reset to 0 just before the first
     * check.
     */
    private int checks = 0;
    private final Handler handler = new Handler();

    /**
     * update() replaces this list with a new one instead of changing it in place.
     */
    protected List<RoundInfo> futureRounds = new ArrayList<>();
    private final RoundsAdapter adapter = new RoundsAdapter();
    /**
     * Null means no round is chosen, which keeps the confirm button and root layout disabled; a
     * finished purchase resets it to null.
     */
    private RoundInfo selectedRoundInfo = null;

    public void setListener(FragmentFutureRoundInterface listener) {
    }

    public interface FragmentFutureRoundInterface {
        void onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated only once, and later calls reuse the same view tree, so the
        // lookups below find the same views again.
        if (mView == null) mView = inflater.inflate(R.layout.fragment_round_future2, container, false);

        llRoot = mView.findViewById(R.id.llRoot);
        lbRoundId = mView.findViewById(R.id.textView27);
        tvStatus = mView.findViewById(R.id.textView29);
        lbCardPrice = mView.findViewById(R.id.textView65);
        lbPrize3Value = mView.findViewById(R.id.textView66);

        //noinspection SpellCheckingInspection
        btConf = mView.findViewById(R.id.button41);
        btConf.setOnClickListener(view -> {
            if (selectedRoundInfo == null) return;

            // Empty or non-numeric text fails to parse and leaves qtty at 0, so the tap does
            // nothing.
            int qtty = 0;
            try {
                qtty = Integer.parseInt(etQtty.getText().toString());
            } catch (Exception ignored) {
            }
            if (qtty == 0) return;

            // Stays disabled while the dialog is open so that repeated taps cannot stack dialogs.
            // "No" re-enables it, and so does the purchase's reply.
            btConf.setEnabled(false);
            if (getActivity() == null) return;

            final Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.confirmation_dialog);
            TextView tv = dialog.findViewById(R.id.textView);
            // Adds a plural "s" for any quantity other than one: 1 gives "1 cartela?", 3 gives "3
            // cartelas?".
            tv.setText(String.format(Locale.US, "Confirma a compra de \n%d cartela%s?", qtty, (qtty == 1 ? "" : "s")));

            //noinspection SpellCheckingInspection
            dialog.findViewById(R.id.buttonYes).setOnClickListener(view1 -> {
                // buyCards reads the quantity field again, so it uses the text as it is when "Yes"
                // is tapped.
                buyCards();
                dialog.dismiss();
            });
            //noinspection SpellCheckingInspection
            dialog.findViewById(R.id.buttonNo).setOnClickListener(view12 -> {
                btConf.setEnabled(true);
                dialog.dismiss();
            });
            if (dialog.getWindow() == null) return;
            // Full width with content height; with setCancelable(false), only Yes or No closes the
            // dialog.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setCancelable(false);
            dialog.show();
        });

        lvRounds = mView.findViewById(R.id.lvCards);
        etQtty = mView.findViewById(R.id.editTextNumber);
        etName = mView.findViewById(R.id.editTextTextPersonName9);
        etPhone = mView.findViewById(R.id.editTextPhone);

        lvRounds.setOnItemClickListener((adapterView, view, i, l) -> {
            // The position indexes futureRounds directly, which is the same list the adapter renders.
            selectedRoundInfo = futureRounds.get(i);
            updateDisplay();
        });
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Disabled until a round is selected, because updateDisplay() is what enables it.
        btConf.setEnabled(false);

        lvRounds.setAdapter(adapter);
        if (updateRequestPending) update();
        updateRequestPending = false;

        lbRoundId.setText("");
        tvStatus.setText("");
        lbCardPrice.setText("");
        lbPrize3Value.setText("");
        // The root stays disabled until a row is tapped and updateDisplay() enables it.
        llRoot.setEnabled(false);
    }

    /**
     * Shows the progress dialog, sends the purchase, and sorts the raw text reply by its prefix.
     * Error replies dismiss the dialog. A "NO|RETRY" reply or a timeout hands the attempt to
     * checkLastBuy with the same buy code. Any other text is parsed as the new ticket.
     */
    private void buyCards() {
        if (cardsRequest != null) {//There is an ongoing call
            Toast.makeText(getActivity(), getString(R.string.compra_em_andamento), Toast.LENGTH_SHORT).show();
            return;
        }
        if (pd == null) pd = new ProgressDialog(getActivity());
        pd.setMessage(getString(R.string.aguarde_));
        pd.setCancelable(false);
        pd.show();

        int qtty = 0;
        try {
            qtty = Integer.parseInt(etQtty.getText().toString());
        } catch (Exception ignored) {
        }
        if (qtty == 0) {
            Globals.showMessage(getActivity(),"Quantidade de cartelas inválida");
            return;
        }
        final String buyerName = etName.getText().toString();
        final String buyerPhone = etPhone.getText().toString();
        // The attempt is identified by the clock time in milliseconds when buying starts, and
        // checkLastBuy sends this same value to ask the server about this attempt.
        final long buyAttemptCode = Calendar.getInstance().getTimeInMillis();
        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put("qtd", String.valueOf(qtty));
        queryParams.put("nome", buyerName);
        queryParams.put("fone", buyerPhone);
        queryParams.put("usr", String.valueOf(Globals.userInfo.Id));
        queryParams.put("rod", String.valueOf(selectedRoundInfo.Id));
        queryParams.put("vlr", "0");
        queryParams.put("buy_code", String.valueOf(buyAttemptCode));

        cardsRequest = Globals.netServices.getRaw(NetServices.BUY_FUTURE_ROUNDS, queryParams, volleyResponse -> {
            // Cleared before anything else so that, whatever the reply, another purchase and the
            // back press are allowed again.
            cardsRequest = null;
            // A reply that comes after the screen is gone (e.g. a rotation) has no screen to show on.
            if (getActivity() == null) return;
            btConf.setEnabled(true);
            if (volleyResponse.Success && volleyResponse.ResponseData != null) {//Server exists
                if (volleyResponse.ResponseData instanceof String) {
                    String sData = (String) volleyResponse.ResponseData;//todo verify if ResponseData can be something else
                    // The order matters: "NO|SD" and "NO|RETRY" also start with "NO|", so they
                    // must be tested before the generic "NO|" branch, or a low balance would just
                    // print "SD".
                    if (sData.startsWith("NOK")) {//generic error message
                        Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_SHORT).show();
                        pd.dismiss();
                    } else if (sData.startsWith("NO|SD")) {
                        Globals.showMessage(getActivity(), getString(R.string.saldo_insuficiente));
                        pd.dismiss();
                    } else if (sData.startsWith("NO|RETRY")) {
                        Log.i(TAG, " ** RETRY **");
                        if (checkRequest == null)
                            new Handler().post(() -> {
                                Log.i(TAG, "RETRY Timeout Handler");
                                checks = 0;
                                checkLastBuy(buyAttemptCode);
                            });
                    } else if (sData.startsWith("NO|")) {
                        // substring(3) drops the "NO|" prefix, so "NO|closed" shows "closed".
                        Globals.showMessage(getActivity(), sData.substring(3));
                        pd.dismiss();
                    } else {
                        //Parse TicketInfo
                        try {
                            // Every reply not caught above is read as an indexed ticket record; a
                            // parse failure shows the generic error instead.
                            TicketInfo ti = TicketInfo.fromIndexed(sData);
                            Toast.makeText(getActivity(), getString(R.string.compra_efetuada), Toast.LENGTH_SHORT).show();

                            // Card price and agent name are filled from local state: the selected
                            // round and the logged-in user.
                            ti.CardPrice = selectedRoundInfo.CardPrice;//todo verify if used on cache
                            ti.AgentName = Globals.userInfo.Username;

                            final Calendar cal = Calendar.getInstance();//Move server time to the ticket's datetime plus 3 hours
                            cal.setTimeInMillis(ti.DatePlaced.getTimeInMillis());
                            cal.add(Calendar.HOUR_OF_DAY, 3);
                            NetServices.LastServerTime.setTimeInMillis(cal.getTimeInMillis());

                            final FragmentPrintTicket frgPrintTicket = new FragmentPrintTicket();
                            frgPrintTicket.setTicketInfo(ti, getString(R.string.bilhete_registrado));
                            if (getActivity() != null)
                                frgPrintTicket.show(getActivity().getSupportFragmentManager(), "print_ticket");
                            try {
                                saveToCache(ti.toJson());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The new balance is read from the fifth '|'-separated field of the
                            // same reply text.
                            String[] split = sData.split("\\|");
                            float newBalance = Globals.parseFloat(split[4]);
                            Globals.loginStatus.blindUpdateLayout(newBalance);
                        } catch (IndexedObjectException x) {
                            x.printStackTrace();
                            Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_SHORT).show();
                        }
                        // Runs after both a parsed ticket and a parse failure: the selection is
                        // cleared, then the dialog is dismissed and the list reloaded, and the
                        // display resets to "no round".
                        selectedRoundInfo = null;
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> {
                                pd.dismiss();
                                update();
                            });
                    }
                }
            } else {
                // A timeout leaves the outcome unknown, so the server is asked about the buy code
                // instead of an error being shown.
                if (volleyResponse.ResponseData instanceof TimeoutError) {
                    if (checkRequest == null) {
                        Log.i(TAG, "buyCards Timeout");
                        new Handler().post(() -> {
                            Log.i(TAG, "buyCards Timeout Handler");
                            checks = 0;
                            checkLastBuy(buyAttemptCode);
                        });
                    }
                } else {
                    // Any other failure ends the attempt; the confirm button was already
                    // re-enabled above.
                    Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_SHORT).show();
                    pd.dismiss();
                }
            }
        });

    }

    /**
     * Asks the server whether the purchase with this buy code went through. Error 3 reports a
     * failed purchase. Error 5 means still undecided and polls again. Any other successful reply
     * is expected to carry the ticket as a JSON string, which is then cached, announced and
     * printed, and the list is reloaded.
     */
    private void checkLastBuy(long buyAttemptCode) {
        if (checkRequest != null) return;//Don't allow redundant checks
        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put("buy_code", String.valueOf(buyAttemptCode));
        checkRequest = Globals.netServices.get(NetServices.VERIFY_BOUGHT_BUY_CODE, queryParams, volleyResponse -> {
            Log.i(TAG, "checkLastBuy");
            checkRequest = null;
            // A reply that comes after the screen is gone has no screen to show on; polling stops.
            if (getActivity() == null) return;
            if (volleyResponse.Success) {
                if (volleyResponse.Error == 3) {
                    pd.dismiss();
                    Globals.showMessage(getActivity(), getString(R.string.erro_ao_comprar));
                } else if (volleyResponse.Error == 5) {//retry
                    Log.i(TAG, "checkLastBuy - retry " + checks);
                    // checks goes 0..11 through the true branch, and each pass schedules a new
                    // check 5000 ms later. At 12 the test fails, so after the first check there
                    // are 12 delayed checks, 60 s in all, before giving up.
                    if (checks++ < 12) {//Retry 12 times total (60s)
                        new Handler().postDelayed(() -> checkLastBuy(buyAttemptCode), 5000);
                    } else {
                        Globals.showMessage(getActivity(), getString(R.string.erro_ao_comprar));//Still unknown whether the purchase went well
                        pd.dismiss();
                    }

                } else {//Success
                    if (volleyResponse.ResponseData != null) {//New ticket was registered
                        pd.dismiss();
                        if (volleyResponse.ResponseData instanceof String) {
                            try {
                                // Unlike buyCards, this reply carries the ticket as JSON rather
                                // than as an indexed record.
                                TicketInfo tiReturned = TicketInfo.fromJson((String) volleyResponse.ResponseData);
                                tiReturned.AgentName = Globals.userInfo.Username;
                                if (getActivity() != null)
                                    getActivity().runOnUiThread(this::update);
                                try {
                                    saveToCache(tiReturned.toJson());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Toast.makeText(getActivity(), "Compra concluída", Toast.LENGTH_SHORT).show();
                                FragmentPrintTicket frgPrintTicket = new FragmentPrintTicket();
                                frgPrintTicket.setTicketInfo(tiReturned, getString(R.string.bilhete_registrado));
                                frgPrintTicket.show(getActivity().getSupportFragmentManager(), "print_ticket");
                            } catch (Exception e) {
                                e.printStackTrace();
                                Globals.showMessage(getActivity(), getString(R.string.erro) + "[1]");
                            }
                        } else if (volleyResponse.ResponseData instanceof VolleyError) {
                            Globals.showMessage(getActivity(), getString(R.string.sem_resposta));
                        } else {
                            Globals.showMessage(getActivity(), getString(R.string.erro) + "[2]");
                        }
                    } else {
                        pd.dismiss();
                        Globals.showMessage(getActivity(), getString(R.string.erro) + "[3]");
                    }
                }
            } else {
                pd.dismiss();
                Globals.showMessage(getActivity(), getString(R.string.erro) + "[4]");
            }
        });
    }

    /**
     * Keeps only the latest ticket: it overwrites "data" in the "last_ticket_b" preferences and
     * resets "canceled" to false; apply() writes in the background.
     */
    private void saveToCache(String ticketData) {
        if (getActivity() == null) return;
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("last_ticket_b", Context.MODE_PRIVATE).edit();
        editor.putString("data", ticketData);
        editor.putBoolean("canceled", false);
        editor.apply();
    }

    /**
     * Any earlier round-list call is cancelled first, so only the newest reply updates the list.
     */
    private void update() {
        if (request != null) request.cancel();

        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put("us", String.valueOf(Globals.userInfo.Id));
        request = Globals.netServices.getRaw(NetServices.GET_FUTURE_ROUNDS, queryParams, volleyResponse -> {
            request = null;
            if (volleyResponse.Success && volleyResponse.ResponseData != null) {//Server exists
                String sData = (String) volleyResponse.ResponseData;
                if (sData.startsWith("NOK")) {//generic error message
                    Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_SHORT).show();
                } else {
                    ArrayList<RoundInfo> rounds = null;
                    try {
                        // If parsing fails, rounds stays null and the current list and display are
                        // left as they were.
                        rounds = RoundInfo.arrayFromRaw(sData);
                    } catch (IndexedObjectException x) {
                        x.printStackTrace();
                    }

                    if (rounds != null) {
                        // The adapter reads futureRounds on every call, so replacing the list and
                        // notifying is enough to refresh it.
                        futureRounds = rounds;
                        adapter.notifyDataSetChanged();
                        // Refreshes the labels for selectedRoundInfo, which still points to the
                        // round object chosen before the reload.
                        updateDisplay();
                    }

                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Does nothing once the view or activity is gone. With no selection it clears the labels and
     * inputs and disables input; otherwise it enables input and shows the round id, card price and
     * third prize.
     */
    private void updateDisplay() {
        if (mView == null) return;
        if (getActivity() == null) return;

        if (selectedRoundInfo == null) {
            lbRoundId.setText(R.string.nenhuma_rodada_selecionada);
            lbCardPrice.setText("");
            lbPrize3Value.setText("");
            tvStatus.setText("");
            etName.setText("");
            etPhone.setText("");
            etQtty.setText("");
            btConf.setEnabled(false);
            llRoot.setEnabled(false);
        } else {
            btConf.setEnabled(true);
            llRoot.setEnabled(true);
            lbRoundId.setText(String.format(Locale.US, "%s: %d", getString(R.string.rodada), selectedRoundInfo.Id));
            lbCardPrice.setText(Globals.floatToCurrencyString(selectedRoundInfo.CardPrice, true));
            String sPrize3Value;
            // A non-empty AltPrize3 text is shown in place of the formatted Prize3Value amount.
            if (!selectedRoundInfo.AltPrize3.isEmpty())
                sPrize3Value = selectedRoundInfo.AltPrize3;
            else
                sPrize3Value = Globals.floatToCurrencyString(selectedRoundInfo.Prize3Value, true);
            lbPrize3Value.setText(sPrize3Value);
        }
    }

    public boolean onBackPressed() {
        return (cardsRequest != null);//If purchase is running, should ignore back press
    }

    @Override
    public void onResume() {
        super.onResume();
        // Input stays disabled until a round is chosen, and the list is fetched again on every
        // resume.
        llRoot.setEnabled(false);
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the round-list call is cancelled here; a purchase or verification already sent
        // keeps running.
        if (request != null) request.cancel();
        request = null;

        // Clears only what is queued on this handler field; the retry and verification posts use
        // their own Handler instances.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Reads futureRounds on every call, so it always reflects whatever list the field currently
     * holds.
     */
    class RoundsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return futureRounds.size();
        }

        @Override
        public Object getItem(int i) {
            return futureRounds.get(i);
        }

        @Override
        public long getItemId(int i) {
            return futureRounds.get(i).Id;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // i % 2 passes 0 for even rows and 1 for odd rows, so row 3 gets 1.
            return futureRounds.get(i).getView(getActivity(), view, i % 2);
        }
    }
}
